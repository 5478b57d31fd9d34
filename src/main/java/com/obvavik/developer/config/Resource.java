package com.obvavik.developer.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;

import java.io.File;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A representation of a resource file.
 *
 *
 */
public final class Resource implements XMLWritable, UniversallyPrintable {

  /**
   * Prefixes use the platform separator because they are matched against a raw File path.
   */
  private static final String[] LOCATION_PREFIXES = {File.separatorChar+"WEB-INF", File.separatorChar+"weborganic", File.separatorChar+"woconfig"};

  /**
   * The file itself.
   */
  private final File file;

  /**
   * Whether this file is editable.
   */
  private final boolean editable;

  /**
   * Resource type.
   */
  private final ResourceType type;

  /**
   * Create a new File Resource.
   *
   * @param file  The corresponding file (cannot be <code>null</code>).
   *
   * @throws NullPointerException If the file is <code>null</code>.
   */
  public Resource(File file, boolean editable) throws IllegalArgumentException {
    // The type is taken from the file name once, so renaming the file later does not change it.
    this.file = Objects.requireNonNull(file, "Cannot create a new resource with a null file!");
    this.editable = editable;
    this. type = ResourceType.getType(file);
  }

  /**
   * @return The corresponding file.
   */
  public File getFile() {
    return this.file;
  }

  /**
   * @return <code>true</code> if the resource is editable;
   *         <code>false</code> otherwise.
   */
  public boolean isEditable() {
    return this.editable;
  }

  /**
   * @return the type of resource.
   */
  public ResourceType getType() {
    return type;
  }

  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("resource");
    out.field("exists", this.file.exists());
    out.field("editable", this.editable);
    String location = toLocation(this.file);
    if (location != null)
      out.field("location", location, OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("file", this.file.getName(), OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("type", this.type.toString(), OutputPrinter.FieldOption.XML_ELEMENT);
    out.endObject();
  }

  /**
   * Returns the location of the resource's folder starting from the first known prefix
   * ('/WEB-INF', '/weborganic' or '/woconfig').
   *
   * @param f The resource for which to determine the location.
   *
   * @return the relative location of the specified file from the web application folder.
   */
  static @Nullable String toLocation(File f) {
    // Throws if the file has no parent. The first prefix in array order that is found wins, even
    // if another prefix occurs earlier in the path.
    String path = f.getParentFile().getPath();
    for (String prefix : LOCATION_PREFIXES) {
      int x = path.indexOf(prefix);
      // Separators are turned into "/" so the location reads the same on every platform.
      if (x >= 0)
        return path.substring(x).replace("\\", "/");
    }
    return null;
  }

}

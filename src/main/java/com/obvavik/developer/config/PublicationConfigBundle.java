package com.obvavik.developer.config;

import com.obvavik.base.publication.Publications;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateFiles.Zone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * This class represents a bundle of configuration files for exporting
 * documents to Word or PDF format.
 *
 *
 */
@SuppressWarnings({"RedundantIfStatement"})
public final class PublicationConfigBundle extends BundleBase implements Bundle {

  /**
   * Common file fields for files listed in bundles.
   */
  private static final UniversalPrinter.FileFields ROLES = (out, f, location) -> {
    // Every file in this bundle gets the same role.
    out.field("role", "Publication Config");
    // Check if editable or not
    boolean isDefaultTemplate = location.startsWith(Zone.TEMPLATE.folder(Template.DEFAULT));
    boolean isDefaultWeb = location.startsWith(Zone.WEB.folder(Template.DEFAULT));
    out.field("editable", Boolean.toString(!(isDefaultTemplate || isDefaultWeb)));
    // Check if defined by a higher template
    if (isDefaultTemplate || isDefaultWeb)
      out.field("definedby", "default");
    else if (location.startsWith(Zone.TEMPLATE.folder())) {
      // Takes the first folder after the template zone root as the kit that defines the file.
      out.field("definedby", location.substring(Zone.TEMPLATE.folder().length() + 1).split("/")[0]);
    }
  };

  /**
   * @param name Name of this bundle
   */
  protected PublicationConfigBundle(String name) {
    super(name);
  }

  @Override
  public void load(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    // The four files are added whether they exist or not, in a fixed order.
    add(resources.get(Zone.TEMPLATE, "/publication/" +name()+"/publication-config.xml"));
    add(resources.get(Zone.TEMPLATE, "/publication/" +name()+"/word-export-config.xml"));
    add(resources.get(Zone.TEMPLATE, "/publication/" +name()+"/word-export-template.docx"));
    add(resources.get(Zone.TEMPLATE, "/publication/" +name()+"/pdf-export-config.xml"));
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("bundle");
    xml.attribute("name", name());
    xml.attribute("type", "publication");
    for (File f : files()) {
      try (UniversalPrinter p = UniversalPrinter.newWriter(OutputType.XML)) {
        p.writeFile(f, 0, false, ROLES);
        xml.writeXML(p.toString());
      }
    }
    xml.closeElement();
  }

  /**
   * Return the publication config bundle that is related to the specified location if it is valid.
   *
   * <p>If the bundle is not valid, return <code>null</code>.
   *
   * @param location  The relative path of a file within the WEB-INF folder;
   *                  must not be <code>null</code>.
   *
   * @return the bundle if the location of a file in the bundle, a <code>null</code> if no such bundle exists.
   */
  public static @Nullable PublicationConfigBundle forLocation(String location) {
    Template template = TemplateFactory.forLocation(location);
    if (template == null) return null;
    String prefix = Zone.TEMPLATE.folder(template);
    if (location.startsWith(prefix))
      return forTemplateLocation(location.substring(prefix.length()));
    return null;
  }

  /**
   * Return a list of all the bundles in the template kit of the specified webapp.
   *
   * @param template   The template kit (may be <code>null</code>).
   * @param webapp     The webapp folder (in most cases, the context path).
   *
   * @return the list of bundles in the specified template kit.
   */
  public static List<String> list(Template template, File webapp) {
    TemplateFiles resources = new TemplateFiles(template, webapp);
    List<String> names = new ArrayList<>();
    // Check who defines these document types
    File documents = resources.get(Zone.TEMPLATE, "/publication/");
    assert documents != null;
    if (documents.exists() && documents.listFiles() != null) {
      for (File f : documents.listFiles()) {
        String name = f.getName();
        // Folder names are checked with the publication rules instead of a local pattern.
        if (f.isDirectory() && !f.isHidden() && Publications.isValidPublicationType(name))
          names.add(name);
      }
    }
    return names;
  }

  /**
   * Return the bundle that is related to the specified location if it is valid.
   *
   * <p>If the bundle is not valid, return <code>null</code>.
   *
   * @param location  The relative path of a file within the config folder;
   *                  must not be <code>null</code>.
   *
   * @return the bundle if the location of a file in the bundle, a <code>null</code> if no such bundle exists.
   */
  private static @Nullable PublicationConfigBundle forTemplateLocation(String location) {
    // Names may hold letters, digits, underscore and hyphen, and only one folder level is
    // captured.
    Pattern pattern = Pattern.compile("/publication/([a-zA-Z0-9_\\-]+)/.*");
    Matcher m = pattern.matcher(location);
    if (m.matches())
      return new PublicationConfigBundle(m.group(1));
    return null;
  }
}

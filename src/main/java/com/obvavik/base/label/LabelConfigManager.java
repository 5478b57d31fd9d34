package com.obvavik.base.label;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;


import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and saves the label configuration of templates: the file "config/label-config.xml" of
 * the template folder, in this form:
 * <pre>{@code
 * <label-config>
 *   <labels type="document">
 *     <label name="draft" description="Not ready" color="#cc0000"/>
 *   </labels>
 * </label-config>
 * }</pre>
 * A template without the file uses that of the global template, else that of the default template.
 */
public final class LabelConfigManager {

  /** The path of the file in the template folder. */
  static final String FILE = "config/label-config.xml";

  private LabelConfigManager() {
  }

  /**
   * @param group a group
   * @return the label configuration file of the group's template (which may not exist)
   */
  public static File getConfigFile(Group group) {
    String owner = group.getOwnerDirectory();
    // Unlike getLabelConfig, this never falls back on the global or default template. It names the
    // file in the group's own template folder, which is where save would create it.
    return new File(TemplateFiles.getTemplateDirectory(new Template(owner), new File(Settings.getContextPath())), FILE);
  }

  /**
   * @param owner a template name, null for the default
   * @return the label configuration of the template (empty if none is defined)
   * @throws SAXException if the file is not valid
   */
  public static LabelConfig getLabelConfig(@Nullable String owner) throws SAXException {
    // A null owner is read as "default", and the returned configuration carries that name.
    String name = owner == null ? "default" : owner;
    File f = TemplateFiles.findFile(new Template(name), new File(Settings.getContextPath()), FILE);
    // When no template has the file, the result is an empty configuration, not an error.
    if (f == null) return new LabelConfig(name);
    try {
      return read(f, name);
    } catch (IOException ex) {
      // I/O failures are wrapped so that callers handle a single exception type; only the file
      // name goes into the message.
      throw new SAXException("Unable to read " + f.getName() + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * @param file  a label configuration file
   * @param owner the template it belongs to
   * @return its label configuration
   * @throws SAXException if it is not valid
   * @throws IOException  if it cannot be read
   */
  static LabelConfig read(File file, String owner) throws SAXException, IOException {
    LabelConfig config = new LabelConfig(owner);
    // Lists are collected here and handed to the configuration only after the whole parse
    // succeeds, so a parse error leaves no partial configuration. The EnumMap keeps the types in
    // enum order.
    Map<LabelType, List<LabelInfo>> labels = new EnumMap<>(LabelType.class);
    try (InputStream in = new FileInputStream(file)) {
      XMLReader reader = XMLHelpers.safeXMLReader();
      reader.setContentHandler(new DefaultHandler() {
        private @Nullable LabelType current;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
          if ("labels".equals(localName)) {
            String type = atts.getValue("type");
            // A missing type and an unknown type both fail the whole read; a missing type is
            // reported as "null".
            this.current = type == null ? null : LabelType.forKey(type);
            if (this.current == null) throw new SAXException("Unknown label type: " + type);
            // Repeated <labels> of the same type append to one list. An empty <labels> element
            // still sets an empty list.
            labels.computeIfAbsent(this.current, t -> new ArrayList<>());
          } else if ("label".equals(localName) && this.current != null) {
            String name = atts.getValue("name");
            // The name is required, while a missing description is kept as null.
            if (name == null || name.isEmpty()) throw new SAXException("A label has no name");
            LabelInfo label = new LabelInfo(name, atts.getValue("description"));
            label.setColor(atts.getValue("color"));
            labels.get(this.current).add(label);
          }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
          // Resetting here makes any label after the closing tag count as outside a list.
          if ("labels".equals(localName)) this.current = null;
        }
      });
      reader.parse(new InputSource(in));
    }
    for (Map.Entry<LabelType, List<LabelInfo>> e : labels.entrySet()) config.set(e.getKey(), e.getValue());
    return config;
  }

  /**
   * Saves a label configuration (replacing the file).
   *
   * @param file   the file
   * @param config the configuration
   * @throws IOException if it cannot be written
   */
  public static void save(File file, LabelConfig config) throws IOException {
    // The whole document is built in memory before the disk is touched.
    StringWriter xml = new StringWriter();
    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<label-config>\n");
    for (LabelType type : LabelType.values()) {
      List<LabelInfo> labels = config.get(type);
      // Types without labels are left out, so an empty configuration writes only the root element.
      if (labels.isEmpty()) continue;
      xml.append("  <labels type=\"").append(type.key()).append("\">\n");
      for (LabelInfo label : labels) {
        xml.append("    <label name=\"").append(escape(label.name())).append('"');
        if (label.description() != null) xml.append(" description=\"").append(escape(label.description())).append('"');
        if (label.color() != null) xml.append(" color=\"").append(escape(label.color())).append('"');
        xml.append("/>\n");
      }
      xml.append("  </labels>\n");
    }
    xml.append("</label-config>\n");
    // The absolute form gives a bare file name a parent folder.
    File parent = file.getAbsoluteFile().getParentFile();
    Files.createDirectories(parent.toPath());
    // The temporary file is created in the same folder, so the move stays on one file system and
    // the target is replaced only once it is fully written.
    File tmp = File.createTempFile("label-config", ".xml", parent);
    Files.writeString(tmp.toPath(), xml.toString(), StandardCharsets.UTF_8);
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private static String escape(String s) {
    // "&" must go first, or the entities added after it would be escaped again: "a<b" gives
    // "a&lt;b", not "a&amp;lt;b". Apostrophes are kept because every value is written inside
    // double quotes.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace(">", "&gt;");
  }
}

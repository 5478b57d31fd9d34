package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.io.TemplateFiles.Zone;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Role;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.template.DocumentTemplate;
import org.obvavik.psml.template.TemplateException;
import org.obvavik.psml.template.TemplateFactory;
import org.obvavik.xmlwriter.XML;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds the PSML configuration files of a template. Files are looked up in the template, then in
 * the global template, then in the default template ("/WEB-INF/template/default"), under:
 * <ul>
 *   <li>"psml/{type}/": document-template.psml, document-config.xml, document.css (web zone);</li>
 *   <li>"document/{extension}/": media-template.psml;</li>
 *   <li>"publish/publish-config.xml": the group publishing actions, as
 *   {@code <publish-config><action type="export" source="document" target="pdf" roles="manager"
 *   extensions="psml" document-types="default"/></publish-config>}.</li>
 * </ul>
 */
public final class PSMLFiles {

  private PSMLFiles() {
  }

  /**
   * @param template the template name (owner directory), null for the default
   * @param doctype  the document type, null for "default"
   * @return the document template of the type, else the default one, or null
   */
  public static @Nullable File findDocumentTemplate(@Nullable String template, @Nullable String doctype) {
    TemplateFiles files = new TemplateFiles(template);
    File file = files.findFile("psml/" + type(doctype) + "/document-template.psml");
    return file != null ? file : files.findFile("psml/default/document-template.psml");
  }

  /**
   * @param template  the template name
   * @param extension the file extension, without dot
   * @return the media template for files of that extension, or null
   */
  public static @Nullable File findExtensionMediaTemplate(@Nullable String template, @Nullable String extension) {
    if (extension == null || extension.isEmpty()) return null;
    return new TemplateFiles(template).findFile("document/" + extension.toLowerCase() + "/media-template.psml");
  }

  /**
   * @param template the template name
   * @param doctype  the document type
   * @param type     the fragment type
   * @return the template of fragments of that type from the document template, else the default
   *         fragment template, or null
   * @throws IOException       if the document template cannot be read
   * @throws TemplateException if it is not a valid template
   */
  public static org.obvavik.psml.template.@Nullable Template findFragmentTemplate(@Nullable String template,
      @Nullable String doctype, @Nullable String type) throws IOException, TemplateException {
    File file = findDocumentTemplate(template, doctype);
    if (file == null) return null;
    TemplateFactory factory = new TemplateFactory(StandardCharsets.UTF_8);
    DocumentTemplate document = (DocumentTemplate) factory.parse(new InputSource(file.toURI().toASCIIString()));
    return document.getFragmentTemplate(type == null ? org.obvavik.psml.template.Template.DEFAULT : type);
  }

  /**
   * @param template the template name
   * @param doctype  the document type
   * @return the document configuration, which holds the creation rules, or an empty string
   * @throws FoundationException if it cannot be read or is not well-formed
   */
  public static String findCreationConfig(@Nullable String template, @Nullable String doctype) throws FoundationException {
    String config = findDocumentConfig(template, doctype);
    return config == null ? "" : config;
  }

  /**
   * @param template the template name
   * @param type     the document type
   * @param labels   the label configuration of the template
   * @param role     the role of the member
   * @return the document configuration, with the publishing actions for that role, or null
   * @throws FoundationException if it cannot be read or is not well-formed
   */
  public static @Nullable String findDocumentConfig(@Nullable String template, @Nullable String type,
      @Nullable LabelConfig labels, Role role) throws FoundationException {
    String config = findDocumentConfig(template, type);
    if (config == null) return null;
    // actions for other roles are removed
    DocumentConfigHandler handler = new DocumentConfigHandler(role, type);
    parse(config, handler);
    return config.replaceAll("(?s)<publishing[ >].*?</publishing>|<publishing[^>]*/>", handler.getPublishingXML());
  }

  /**
   * @param template the template name
   * @param type     the document type
   * @return the location of the CSS of documents of that type in the web zone, or null
   */
  public static @Nullable String findCSS(@Nullable String template, @Nullable String type) {
    File webapp = new File(Settings.getContextPath());
    for (Template t : lookupOrder(template)) {
      String location = Zone.WEB.folder(t) + "/psml/" + type(type) + "/document.css";
      if (new File(webapp, location).isFile()) return location;
    }
    return null;
  }

  /**
   * @param template the template name
   * @param folder   a folder of the template zone, for example "psml/default"
   * @return the names of the templates that hold that folder, in lookup order
   */
  public static String[] listDefinedBy(@Nullable String template, String folder) {
    File webapp = new File(Settings.getContextPath());
    List<String> names = new ArrayList<>();
    for (Template t : lookupOrder(template)) {
      if (new File(webapp, Zone.TEMPLATE.folder(t) + '/' + folder.replace(File.separatorChar, '/')).isDirectory()) names.add(t.name());
    }
    return names.toArray(new String[0]);
  }

  /**
   * @param template the template name
   * @param folder   the folder of the types, for example "psml"
   * @return the names of the types (sub-folders) in that folder over all templates, sorted
   */
  public static List<String> listAvailableTypes(@Nullable String template, String folder) {
    File webapp = new File(Settings.getContextPath());
    Set<String> types = new java.util.TreeSet<>();
    for (Template t : lookupOrder(template)) {
      File[] dirs = new File(webapp, Zone.TEMPLATE.folder(t) + '/' + folder).listFiles(File::isDirectory);
      if (dirs != null) Arrays.stream(dirs).map(File::getName).forEach(types::add);
    }
    return new ArrayList<>(types);
  }

  /**
   * @param template    the template name
   * @param doctype     the document type
   * @param actiontypes the action types wanted, comma-separated, null for all
   * @param sourcetypes the source types wanted, comma-separated, null for all
   * @param forURI      whether the config is for one document: then an empty string is returned
   *                    when it has no publishing, otherwise an empty publishing element
   * @param role        the role of the member
   * @param handler     the handler that reads the configuration, which then tells the targets
   * @return the publishing element of the document configuration
   * @throws FoundationException if the configuration is not well-formed
   */
  public static String findDocumentPublishConfig(@Nullable String template, @Nullable String doctype, @Nullable String actiontypes,
      @Nullable String sourcetypes, boolean forURI, Role role, DocumentConfigHandler handler) throws FoundationException {
    String config = findDocumentConfig(template, doctype);
    if (config != null) parse(config, handler);
    String xml = filterActions(handler.getPublishingXML(), actiontypes, sourcetypes);
    if (xml.isEmpty() && !forURI) return "<publishing override=\"false\" document-type=\"" + XML.escapeAttr(type(doctype)) + "\"/>";
    return xml;
  }

  /**
   * @param template        the template name
   * @param actiontypes     the action types wanted, comma-separated, null for all
   * @param sourcetypes     the source types wanted, comma-separated, null for all
   * @param extension       the file extension of the document, if any
   * @param doctype         the document type, if any
   * @param role            the role of the member
   * @param overrideTargets the targets defined by the document configuration, left out here
   * @return a "group-publishing" element with the matching actions
   * @throws FoundationException if the configuration is not well-formed
   */
  public static String findGroupPublishConfig(@Nullable String template, @Nullable String actiontypes, @Nullable String sourcetypes,
      @Nullable String extension, @Nullable String doctype, Role role, @Nullable Set<String> overrideTargets) throws FoundationException {
    File file = new TemplateFiles(template).findFile("publish/publish-config.xml");
    StringBuilder actions = new StringBuilder();
    if (file != null) {
      String config = read(file);
      parse(config, new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          if (!"action".equals(qName) || !allowedForRole(atts.getValue("roles"), role)) return;
          if (!matches(atts.getValue("extensions"), extension) || !matches(atts.getValue("document-types"), doctype)) return;
          if (overrideTargets != null && atts.getValue("target") != null && overrideTargets.contains(atts.getValue("target"))) return;
          actions.append(emptyElement(qName, atts));
        }
      });
    }
    return "<group-publishing>" + filterActions(actions.toString(), actiontypes, sourcetypes) + "</group-publishing>";
  }

  /**
   * Document configurations carry no label overrides: the label configuration of the template
   * applies to every document type.
   *
   * @param template the template name
   * @param doctype  the document type
   * @param config   the label configuration of the template
   * @return null, as there is no override
   * @throws FoundationException if the document configuration is not well-formed
   */
  public static @Nullable LabelConfig findLabelingConfig(@Nullable String template, @Nullable String doctype, LabelConfig config) throws FoundationException {
    String documentConfig = findDocumentConfig(template, doctype);
    if (documentConfig != null) parse(documentConfig, new DefaultHandler());
    return null;
  }

  /** @return whether a "roles" attribute allows a role (no attribute or no role: allowed) */
  static boolean allowedForRole(@Nullable String roles, @Nullable Role role) {
    return roles == null || role == null || matches(roles, role.attribute());
  }

  /** @return an empty element with the same attributes */
  static String emptyElement(String name, Attributes atts) {
    StringBuilder xml = new StringBuilder("<").append(name);
    for (int i = 0; i < atts.getLength(); i++) {
      xml.append(' ').append(atts.getQName(i)).append("=\"").append(XML.escapeAttr(atts.getValue(i))).append('"');
    }
    return xml.append("/>").toString();
  }

  private static boolean matches(@Nullable String list, @Nullable String value) {
    if (list == null || list.isEmpty() || "*".equals(list) || value == null) return true;
    for (String s : list.split(",")) {
      if (s.trim().equalsIgnoreCase(value)) return true;
    }
    return false;
  }

  /** Removes the actions whose type or source is not among those wanted. */
  private static String filterActions(String xml, @Nullable String actiontypes, @Nullable String sourcetypes) {
    if (xml.isEmpty()) return xml;
    StringBuilder out = new StringBuilder();
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("<action\\s[^>]*/>|<[^>]+>").matcher(xml);
    while (m.find()) {
      String tag = m.group();
      if (tag.startsWith("<action ") && !(anyMatches(attr(tag, "type"), actiontypes) && anyMatches(attr(tag, "source"), sourcetypes))) continue;
      out.append(tag);
    }
    return out.toString();
  }

  private static boolean anyMatches(@Nullable String values, @Nullable String wanted) {
    if (values == null || wanted == null) return true;
    for (String v : values.split(",")) {
      if (matches(wanted, v.trim())) return true;
    }
    return false;
  }

  private static @Nullable String attr(String tag, String name) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
    return m.find() ? m.group(1) : null;
  }

  private static @Nullable String findDocumentConfig(@Nullable String template, @Nullable String doctype) throws FoundationException {
    File file = new TemplateFiles(template).findFile("psml/" + type(doctype) + "/document-config.xml");
    return file == null ? null : read(file);
  }

  private static String read(File file) throws FoundationException {
    try {
      return Files.readString(file.toPath(), StandardCharsets.UTF_8).replaceFirst("^\\s*<\\?xml[^>]*\\?>\\s*", "");
    } catch (IOException ex) {
      throw new FoundationException("Unable to read " + file.getName() + ": " + ex.getMessage(), ex);
    }
  }

  private static void parse(String xml, DefaultHandler handler) throws FoundationException {
    try (InputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
      SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(in, handler);
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new FoundationException("Invalid configuration: " + ex.getMessage(), ex);
    }
  }

  private static String type(@Nullable String doctype) {
    return doctype == null || doctype.isEmpty() || "null".equals(doctype) ? "default" : doctype;
  }

  private static List<Template> lookupOrder(@Nullable String template) {
    Set<Template> order = new LinkedHashSet<>();
    order.add(new Template(template));
    String global = GlobalSettings.getGlobalTemplate();
    if (global != null && !global.isEmpty()) order.add(new Template(global));
    order.add(Template.DEFAULT);
    return new ArrayList<>(order);
  }
}

package com.obvavik.base.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The files of the URL types, in the folder "url/{type}" of the templates: "url-config.xml" and
 * "url-template.psml". The types are those of the template, of the global template and of the
 * default template.
 *
 * <p>The configuration has this form:
 * <pre>{@code
 * <url-config>
 *   <domain name="*.example.org"/>
 *   <mediatype name="text/html"/>
 *   <publishing><action name="..." roles="manager,approver"/></publishing>
 * </url-config>
 * }</pre>
 */
public final class URLFiles {

  private static final String FOLDER = "url";

  private URLFiles() {
  }

  private static File webapp() {
    return new File(Settings.getContextPath());
  }

  /**
   * @param template a template, null for the global (or default) template
   * @return the URL types it defines or inherits, sorted
   */
  public static Set<String> listAvailableTypes(@Nullable String template) {
    Set<String> types = new TreeSet<>();
    List<String> templates = new ArrayList<>();
    if (template != null) templates.add(template);
    String global = GlobalSettings.getGlobalTemplate();
    if (global != null) templates.add(global);
    // Templates are searched in this order. The sorted set merges names, so a type defined in
    // several templates appears once.
    templates.add(Template.DEFAULT.name());
    for (String t : templates) {
      // listFiles returns null when the folder is missing or unreadable; such a template adds no
      // types.
      File[] folders = new File(TemplateFiles.getTemplateDirectory(new Template(t), webapp()), FOLDER).listFiles(File::isDirectory);
      if (folders != null) Arrays.stream(folders).forEach(f -> types.add(f.getName()));
    }
    return types;
  }

  /**
   * @param type a URL type
   * @return its URL template, null if none
   */
  public static @Nullable File findURLTemplate(@Nullable String type) {
    // Limiting the type to letters, digits, underscores and hyphens keeps it from adding path
    // separators or ".." to the file path.
    if (type == null || !type.matches("[A-Za-z0-9_\\-]+")) return null;
    String global = GlobalSettings.getGlobalTemplate();
    // The lookup starts from the global template; no template is taken from the caller.
    return TemplateFiles.findFile(new Template(global), webapp(), FOLDER + "/" + type + "/url-template.psml");
  }

  /**
   * @param type   a URL type
   * @param labels the label configuration of the template, null for none
   * @return the configuration of the type, null if it has none
   * @throws FoundationException if it is invalid
   */
  public static @Nullable URLConfig loadURLConfig(@Nullable String type, @Nullable LabelConfig labels) throws FoundationException {
    if (type == null || !type.matches("[A-Za-z0-9_\\-]+")) return null;
    File f = TemplateFiles.findFile(new Template(GlobalSettings.getGlobalTemplate()), webapp(), FOLDER + "/" + type + "/url-config.xml");
    if (f == null) return null;
    return parse(type, f, labels);
  }

  static URLConfig parse(String type, File f, @Nullable LabelConfig labels) throws FoundationException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Needed for getLocalName() below, which returns null for elements parsed without namespace
      // support.
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // Any DOCTYPE makes the parse fail, so entity declarations are never processed.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = factory.newDocumentBuilder().parse(f);
      Element root = doc.getDocumentElement();
      if (!"url-config".equals(root.getLocalName())) throw new FoundationException("Not a URL configuration: " + f.getName());
      List<String> domains = new ArrayList<>();
      List<String> mediatypes = new ArrayList<>();
      List<URLConfig.Action> actions = new ArrayList<>();
      NodeList d = root.getElementsByTagName("domain");
      // getElementsByTagName searches at any depth. A missing name attribute reads as an empty
      // string and is removed later.
      for (int i = 0; i < d.getLength(); i++) domains.add(((Element) d.item(i)).getAttribute("name").trim());
      NodeList m = root.getElementsByTagName("mediatype");
      for (int i = 0; i < m.getLength(); i++) mediatypes.add(((Element) m.item(i)).getAttribute("name").trim());
      NodeList a = root.getElementsByTagName("action");
      Transformer t = TransformerFactory.newInstance().newTransformer();
      // Without the declaration each action serializes to a bare element, so several can be joined
      // inside one publishing element.
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      for (int i = 0; i < a.getLength(); i++) {
        Element action = (Element) a.item(i);
        StringWriter xml = new StringWriter();
        t.transform(new DOMSource(action), new StreamResult(xml));
        List<String> roles = new ArrayList<>();
        // Blank entries are skipped, so "manager, ,approver" gives two roles. No roles attribute
        // gives none, which means any role.
        for (String r : action.getAttribute("roles").split(",")) if (!r.isBlank()) roles.add(r.trim());
        actions.add(new URLConfig.Action(xml.toString(), roles));
      }
      // Empty names are removed here so that an empty entry never counts as a pattern.
      domains.removeIf(String::isEmpty);
      mediatypes.removeIf(String::isEmpty);
      return new URLConfig(type, domains, mediatypes, labels, actions);
    } catch (SAXException | IOException | ParserConfigurationException | TransformerException ex) {
      // All parse and transform errors are reported as a FoundationException naming the type.
      throw new FoundationException("Invalid URL configuration " + type + ": " + ex.getMessage(), ex);
    }
  }
}

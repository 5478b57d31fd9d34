package com.obvavik.base.organization;

import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The organization's configuration, read from the folder "organization" of the global template
 * (of the default template when no global template is set, the organization settings being then
 * disabled):
 * <ul>
 *   <li>"security-config.xml": sign-in groups and projects, token expirations, member email domains;</li>
 *   <li>"ui-config.xml": theme, logo and icon, legal documents, account home;</li>
 *   <li>"email-config.xml": in the "organization" folder of each template, the email settings of its projects.</li>
 * </ul>
 * A missing file gives the defaults; an invalid one is logged and reported by {@link #hasError()}.
 */
public final class OrganizationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationManager.class);

  /** The folder of the organization files in a template. */
  static final String FOLDER = "organization";

  /**
   * Volatile so that threads see the configuration swapped in by load(); a configuration is never
   * changed after it is published.
   */
  private static volatile OrganizationManager instance = new OrganizationManager();

  private boolean error;

  private SecurityConfig security = SecurityConfig.defaults();

  private UIConfig ui = UIConfig.defaults();

  private final Map<String, EmailConfig> emails = new TreeMap<>();

  private OrganizationManager() {
  }

  /**
   * @return the current configuration (the defaults until {@link #load()} is called)
   */
  public static OrganizationManager instance() {
    return instance;
  }

  /**
   * Reads the configuration again from the files of the web application and makes it current.
   *
   * @return the configuration read
   */
  public OrganizationManager load() {
    // A new configuration is read in full before it replaces the current one, so readers never see
    // one half loaded.
    OrganizationManager loaded = read(new File(Settings.getContextPath()), GlobalSettings.getGlobalTemplate());
    instance = loaded;
    return loaded;
  }

  /**
   * @param webapp the web application folder
   * @param global the global template, null for none
   * @return the configuration read from the files
   */
  static OrganizationManager read(File webapp, @Nullable String global) {
    OrganizationManager m = new OrganizationManager();
    // With no global template set, the default template's folder is read.
    Template template = new Template(global == null ? Template.DEFAULT.name() : global);
    File folder = new File(TemplateFiles.getTemplateDirectory(template, webapp), FOLDER);
    try {
      Document security = parse(new File(folder, "security-config.xml"));
      // A missing file leaves the defaults in place.
      if (security != null) m.security = toSecurityConfig(security.getDocumentElement());
      Document ui = parse(new File(folder, "ui-config.xml"));
      if (ui != null) m.ui = toUIConfig(ui.getDocumentElement());
      // email configurations of each template, then of the default template
      File[] templates = new File(webapp, TemplateFiles.Zone.TEMPLATE.folder()).listFiles(File::isDirectory);
      if (templates != null) {
        for (File t : templates) {
          Document email = parse(new File(t, FOLDER + "/email-config.xml"));
          if (email != null) m.emails.put(t.getName(), toEmailConfig(email.getDocumentElement()));
        }
      }
      Document email = parse(new File(TemplateFiles.getTemplateDirectory(Template.DEFAULT, webapp), FOLDER + "/email-config.xml"));
      // putIfAbsent keeps an entry already read under the same name in the loop above.
      if (email != null) m.emails.putIfAbsent(Template.DEFAULT.name(), toEmailConfig(email.getDocumentElement()));
    } catch (IOException | SAXException | IllegalArgumentException ex) {
      LOGGER.error("Unable to load the organization configuration: {}", ex.getMessage(), ex);
      m.error = true;
    }
    return m;
  }

  /**
   * @return whether no global template is set, so that the organization files are not used
   */
  public boolean isDisabled() {
    return GlobalSettings.getGlobalTemplate() == null;
  }

  /**
   * @return whether the last load failed
   */
  public boolean hasError() {
    return this.error;
  }

  /**
   * @return the security settings
   */
  public SecurityConfig getSecurityConfig() {
    return this.security;
  }

  /**
   * @return the user interface settings
   */
  public UIConfig getUIConfig() {
    return this.ui;
  }

  /**
   * @param template a template (project) name
   * @return its email settings, null if it has none
   */
  public @Nullable EmailConfig getEmailConfig(@Nullable String template) {
    return template == null ? null : this.emails.get(template);
  }

  /**
   * @return the templates that have email settings
   */
  public Set<String> getEmailConfigTemplates() {
    return Collections.unmodifiableSet(this.emails.keySet());
  }

  // Reading
  // ----------------------------------------------------------------------------------------------

  private static @Nullable Document parse(File f) throws IOException, SAXException {
    // A missing file is not an error: null makes the caller keep the defaults.
    if (!f.isFile()) return null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // A document with a DOCTYPE is rejected with a SAXException, so the files cannot declare or
      // pull in entities.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(null);
      return builder.parse(f);
    } catch (ParserConfigurationException ex) {
      // Wrapped so that the caller handles it like any other parse failure.
      throw new SAXException(ex);
    }
  }

  static SecurityConfig toSecurityConfig(Element root) {
    List<String> groups = new ArrayList<>();
    List<String> projects = new ArrayList<>();
    List<String> domains = new ArrayList<>();
    Map<SecurityConfig.TokenType, Duration> tokens = new EnumMap<>(SecurityConfig.TokenType.class);
    // Several login elements add up; their lists are merged.
    for (Element login : children(root, "login")) {
      split(login.getAttribute("groups"), groups);
      split(login.getAttribute("projects"), projects);
    }
    for (Element token : children(root, "token")) {
      // A later token element of the same type replaces an earlier one.
      SecurityConfig.TokenType type = SecurityConfig.TokenType.forName(token.getAttribute("type"));
      // An unknown token type fails the whole load, not only this element.
      if (type == null) throw new IllegalArgumentException("Unknown token type: " + token.getAttribute("type"));
      try {
        // ISO-8601 durations, e.g. "PT2H" or "P7D".
        tokens.put(type, Duration.parse(token.getAttribute("expiration")));
      } catch (DateTimeParseException ex) {
        throw new IllegalArgumentException("Invalid token expiration: " + token.getAttribute("expiration"), ex);
      }
    }
    for (Element members : children(root, "members")) {
      for (Element email : children(members, "email")) split(email.getAttribute("domain"), domains);
    }
    return new SecurityConfig(groups, projects, domains, tokens);
  }

  static UIConfig toUIConfig(Element root) {
    UIConfig.Theme theme = UIConfig.Theme.ANY;
    String logo = null;
    String icon = null;
    List<UIConfig.LegalDocument> docs = new ArrayList<>();
    String home = null;
    // The last style element wins; an unknown or empty theme becomes ANY.
    for (Element style : children(root, "style")) theme = UIConfig.Theme.forName(style.getAttribute("theme"));
    for (Element images : children(root, "images")) {
      // The last images element wins; an absent attribute reads as "" and becomes null.
      logo = emptyToNull(images.getAttribute("logo"));
      icon = emptyToNull(images.getAttribute("icon"));
    }
    for (Element legal : children(root, "legal")) {
      for (Element doc : children(legal, "document")) {
        docs.add(new UIConfig.LegalDocument(emptyToNull(doc.getAttribute("name")), emptyToNull(doc.getAttribute("title")),
            emptyToNull(doc.getAttribute("agree-on"))));
      }
    }
    // Only the last account-home element is kept.
    for (Element h : children(root, "account-home")) home = innerXML(h);
    return new UIConfig(theme, logo, icon, docs, home);
  }

  static EmailConfig toEmailConfig(Element root) {
    String domain = null;
    String selector = null;
    Boolean disabled = null;
    String emailDomain = null;
    StringBuilder notification = new StringBuilder();
    for (Element dkim : children(root, "dkim")) {
      domain = emptyToNull(dkim.getAttribute("domain"));
      selector = emptyToNull(dkim.getAttribute("selector"));
      // Set only when the attribute is present; "true" in any case gives true, and any other value
      // gives false.
      if (dkim.hasAttribute("disabled")) disabled = Boolean.valueOf(dkim.getAttribute("disabled"));
    }
    for (Element emails : children(root, "emails")) emailDomain = emptyToNull(emails.getAttribute("domain"));
    // Every notification element is kept whole, tags included, one after another.
    for (Element n : children(root, "notification")) notification.append(outerXML(n));
    return new EmailConfig(domain, selector, disabled, emailDomain, notification.toString());
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> found = new ArrayList<>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      // Only direct children are matched, by local name, so a namespace prefix is ignored; the
      // node name is the fallback when there is no local name.
      if (nodes.item(i) instanceof Element e && name.equals(e.getLocalName() == null ? e.getNodeName() : e.getLocalName())) found.add(e);
    }
    return found;
  }

  private static void split(String value, List<String> into) {
    // "a, ,b" gives "a" and "b"; an empty attribute adds nothing.
    for (String v : value.split(",")) {
      if (!v.isBlank()) into.add(v.trim());
    }
  }

  private static @Nullable String emptyToNull(String value) {
    // getAttribute returns "" for an absent attribute, so absent and empty are both null.
    return value == null || value.isEmpty() ? null : value;
  }

  private static String innerXML(Element e) {
    StringBuilder xml = new StringBuilder();
    NodeList nodes = e.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) xml.append(outerXML(nodes.item(i)));
    // Trimming drops the whitespace text nodes around the content.
    return xml.toString().trim();
  }

  private static String outerXML(Node node) {
    try {
      Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
      // No XML declaration, so that fragments can be concatenated.
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(node), new StreamResult(out));
      return out.toString();
    } catch (TransformerException ex) {
      throw new IllegalArgumentException("Unable to copy XML: " + ex.getMessage(), ex);
    }
  }
}

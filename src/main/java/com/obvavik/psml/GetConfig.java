package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.url.URLFiles;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIErrorID;
import com.obvavik.url.URLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Generator that retrieves the configuration files for a PSML document.
 *
 *
 * This generator loads all the configuration files for a document including:
 * <ul>
 *   <li>The labels
 *   <li>The document types
 *   <li>The document extensions
 *   <li>The editor config
 * </ul>
 *
 * <p>This generator only returns one of:
 * <ul>
 *   <li>The document type config
 *   <li>The URL type config
 *   <li>The document extension config
 * </ul>
 *
 */
@Requires(group=true)
public final class GetConfig implements Generator, SingleCheck {

  private final static Logger LOGGER = LoggerFactory.getLogger(GetConfig.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  @SuppressWarnings("resource")
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, GeneratorException {

    Database db = req.getDatabase();
    URI uri = req.getURI();
    Group group = req.getGroup();

    // What type of template (for lookup))
    String template = GroupRule.getTemplate(group);

    // Check parameters to use to load the type
    String ext       = req.getParameter(StandardParameters.extension, "");
    String type      = req.getParameter(StandardParameters.documenttype, "");
    String urltype   = req.getParameter(StandardParameters.urltype, "");
    String mediatype = req.getParameter(StandardParameters.mediatype, "");
    String urlString = req.getParameter(StandardParameters.url, "");

    // URL
    URL url = null;
    // The URL is parsed only when one is given. A malformed URL ends the request with a bad
    // request error before anything is written.
    if (!urlString.isEmpty()) {
      try {
        url = RuleUtils.urlEncodeNormalize(urlString);
      } catch (MalformedURLException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL);
        return;
      }
    }

    // Load XRef config file
    File xrefConfigs = findProjectXRefConfig(template);

    // Only one of three elements is written: url-type for external URIs or URI-less requests with
    // a URL type or media type plus URL, document-type for PSML, and document-extension for
    // everything else.
    XMLWriter xml = res.getXMLWriter();
    // Comma-separated list from PSMLFiles.listDefinedBy for the chosen config folder.
    String definedBy;

    // Work out what resource we are using to get the config for
    // use URI only if not given URL type or given URI explicitly
    if (URIs.isExternal(uri) || (uri == null && (!urltype.isEmpty() || !mediatype.isEmpty() && url != null))) {
      // Use the URL type
      if (uri != null) {
        // For an external URI, its own style config replaces any urltype parameter.
        urltype = URIRule.getStyleConfig(uri);
      } else if (urltype.isEmpty()) {
        try {
          // The URL config is looked up from the URL and media type only when no URL type was
          // given. A null result leaves urltype empty, so it falls back to default.
          URLConfig config = URLUtils.findURLConfig(url, null, mediatype);
          if (config != null) urltype = config.getURLType();
        } catch (FoundationException e) {
          res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE, "Failed to load URL config file for mediatype "+mediatype);
          return;
        }
      }
      // Folder example: urltype "web" gives "url" + separator + "web".
      if (Strings.isEmpty(urltype)) urltype = "default";
      String folder = "url"+File.separator+urltype;
      definedBy = String.join(",", PSMLFiles.listDefinedBy(template, folder));
      xml.openElement("url-type");
      xml.attribute("definedby", definedBy);
      xml.attribute("name", urltype);

      // Include XRef config
      if (xrefConfigs != null && xrefConfigs.exists()) {
        includeFile(xml, xrefConfigs, "xref-config.xml");
      }

      // Custom label config?
      try {
        // URL label configs are resolved against the global default template, not the group's
        // template.
        String owner = GlobalSettings.getGlobalTemplate("default");
        LabelConfig labels = LabelConfigManager.getLabelConfig(owner);
        URLConfig config = URLFiles.loadURLConfig(urltype, labels);
        if (config != null) {
          XMLOutputPrinter out = new XMLOutputPrinter(xml);
          config.print(out);
          out.flush();
        }
      } catch (SAXException | FoundationException ex) {
        // A label config failure is only logged, and the url-type element is still completed.
        LOGGER.error("Failed to load label config", ex);
      }

      // Include URL template
      includeFile(xml, template, folder, "url-template.psml");

      // Include editor config
      includeFile(xml, template, folder, "editor-config.xml");

      // Finalise
      xml.closeElement();

    } else if (uri != null && URIRule.isPSML(uri) || uri == null && ext.isEmpty()) {
      // This is a PSML document
      if (uri != null) {
        // If we have a URI we can use it's type
        type = URIRule.getStyleConfig(uri);
      }
      // A URI with no style config, or a request with no documenttype, uses the default document
      // type.
      if (Strings.isEmpty(type)) {
        type = "default";
      }

      // Load the label config
      LabelConfig label_config = null;
      try {
        label_config = LabelConfigManager.getLabelConfig(template);
      } catch (SAXException e) {
        throw new GeneratorException("Unable to load project labels", e);
      }

      // Calculate user role (for type config filtering)
      UserDetailsManager user_manager = new UserDetailsManager();
      UserDetails userdetails = user_manager.get(db, req.getMember().getId());
      Role role;
      // Roles are checked from approver down to contributor, so the first match wins. Anyone
      // matching none of them is filtered as a reviewer.
      if (MemberRule.isApproverForGroup(userdetails, group.getName())) {
        role = Role.APPROVER;
      } else if (MemberRule.isManagerForGroup(userdetails, group.getName())) {
        role = Role.MANAGER;
      } else if (MemberRule.isContributorForGroup(userdetails, group.getName())) {
        role = Role.CONTRIBUTOR;
      } else {
        role = Role.REVIEWER;
      }

      // Find document config
      String config;
      try {
        // The document config is filtered by the role computed above, so users with different
        // roles may receive different configs.
        config = PSMLFiles.findDocumentConfig(template, type, label_config, role);
      } catch (FoundationException ex) {
        // A broken document config fails the request before the document-type element is opened,
        // so no partial element is written.
        res.setError(GeneratorStatus.SERVER_ERROR, "Invalid document config file: "+ex.getMessage());
        return;
      }

      // Calculate template
      String folder = "psml"+File.separator+type;
      definedBy = String.join(",", PSMLFiles.listDefinedBy(template, folder));

      // Include document config
      xml.openElement("document-type");
      xml.attribute("definedby", definedBy);
      xml.attribute("name", type);
      String css = PSMLFiles.findCSS(template, type);
      if (css != null) {
        xml.attribute("css", css);
      }
      if (config != null) {
        // The config string is written as raw XML inside document-type.
        xml.writeXML(config);
      }

      // Include XRef config
      if (xrefConfigs != null && xrefConfigs.exists()) {
        includeFile(xml, xrefConfigs, "xref-config.xml");
      }

      // Include document template
      includeFile(xml, template, folder, "document-template.psml");

      // Include editor config
      includeFile(xml, template, folder, "editor-config.xml");

      // Finalise
      xml.closeElement();

    } else {
      // This is a file extension
      if (uri != null) {
        // When a URI is present, its file extension replaces the extension parameter. Without a
        // URI, this branch runs only if the extension parameter is non-empty.
        ext = URIRule.getFileExtension(uri);
      }
      String folder = "document"+File.separator+ext;
      definedBy = String.join(",", PSMLFiles.listDefinedBy(template, folder));

      // Include document config
      xml.openElement("document-extension");
      xml.attribute("definedby", definedBy);
      xml.attribute("name", ext);

      // Include XRef config
      if (xrefConfigs != null && xrefConfigs.exists()) {
        includeFile(xml, xrefConfigs, "xref-config.xml");
      }

      // Include media config
      includeFile(xml, template, folder, "media-template.psml");

      // Include editor config
      includeFile(xml, template, folder, "editor-config.xml");

      // Load the label config
      try {
        LabelConfig labels = LabelConfigManager.getLabelConfig(template);
        XMLOutputPrinter out = new XMLOutputPrinter(xml);
        // Unlike the other branches, the extension branch appends the template's label config. A
        // failure is only logged.
        labels.print(out);
        out.flush();
      } catch (SAXException ex) {
        LOGGER.error("Failed to load label config", ex);
      }

      // Finalise
      xml.closeElement();
    }
  }

  /**
   * Includes the specified file.
   *
   * @param xml      The XML writer to print the results to.
   * @param template The site template.
   * @param folder   The folder where the file is located in the template directory.
   * @param filename The name of the file to include.
   *
   * @throws IOException Should a problem occur.
   */
  public static void includeFile(XMLWriter xml, String template, String folder, String filename) throws IOException {
    // When the template has no such file, nothing is written at all. The File overload instead
    // writes an unspecified element.
    TemplateFiles resources = new TemplateFiles(template);
    File config = resources.findFile(folder + File.separator + filename);
    if (config != null) {
      includeFile(xml, config, filename);
    }
  }

  /**
   * Includes the specified PSML file.
   *
   * <p>This creates the node to wrap the file, taking into account the type of the file.
   *
   * <p>If applicable, this also strips the XML declaration from the content.
   *
   * @param xml      The XML writer to print the results to.
   * @param file     The file to include.
   * @param filename The name of the file to include.
   *
   * @throws IOException Should a problem occur.
   */
  public static void includeFile(XMLWriter xml, File file, String filename) throws IOException {
    // Calculate node
    String nodename = filename.substring(0, filename.lastIndexOf('.')).toLowerCase();
    // The filename must contain a dot. For example, "Editor-Config.xml" gives node "editor-config"
    // and type "xml". A filename ending in a dot gives an empty type.
    String nodetype = filename.substring(nodename.length()+1);

    // If there is no file, then we either don't care and will just assume it's OK
    // or we want to show that it's missing. in this case we create a simple node
    // with the appropriate type but no content
    boolean exists = file.exists() && file.length() > 0;

    // Unless it's an XML file, we need to wrap it in a node
    if (!"xml".equals(nodetype) || !exists) {
      // An existing .xml file is copied without a wrapper because it brings its own root element.
      // Missing or empty files always get a wrapper so the unspecified flag has somewhere to go.
      xml.openElement(nodename);
      if (nodetype != null)
        xml.attribute("type", nodetype);
    }

    // Copy the file content
    if (exists) {
      try {
        String xmlContent = toXMLWithDeclaration(file);

        // Write the XML content if required
        if (nodetype == null || "xml".equals(nodetype) || "sch".equals(nodetype) || "psml".equals(nodetype)) {
          // XML, Schematron and PSML content is inlined as markup. Any other type is wrapped in
          // CDATA so it is not parsed as XML.
          xml.writeXML(xmlContent);
        } else {
          xml.writeXML("<![CDATA[");
          xml.writeXML(xmlContent);
          xml.writeXML("]]>");
        }
      } catch (IOException ex) {
        // Log the error!
        LOGGER.error("Unable to add config file", ex);
      }
    } else
      xml.attribute("unspecified", "true");

    // Unless it's an "xml" node we need to terminate the node
    if (!"xml".equals(nodetype) || !exists) xml.closeElement();
  }

  /**
   * Finds the <code>xref-config.xml</code> file for the given template.
   *
   * <p>If template is a default template, returns <code>null</code>.
   *
   * @param template The template.
   *
   * @return The file in that template or <code>null</code>.
   */
  protected static @Nullable File findProjectXRefConfig(String template) {
    // Default templates have no project xref-config, so callers skip it when null is returned.
    if (Template.isDefault(template)) return null;
    return TemplateFiles.findFile(new Template(template), new File(Settings.getContextPath()), "config/xref-config.xml");
  }

  /**
   * Reads the whole file as UTF-8, trims it, and removes a leading XML declaration so the content
   * can be embedded in another document.
   */
  private static String toXMLWithDeclaration(File file) throws IOException {
    // Read the file and copy it's content
    final int bufferSize = 8192;
    StringWriter xmlWriter = new StringWriter();
    InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
    try {
      char[] buffer = new char[bufferSize];
      for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
        // write the buffered content to the stream
        xmlWriter.write(buffer, 0, read);
      }
    } finally {
      in.close();
    }
    xmlWriter.close();
    String xmlContent = xmlWriter.toString().trim();
    if (xmlContent.startsWith("<?xml ")) {
      // Everything up to the first '>' is dropped. For example, '<?xml version="1.0"?><a/>'
      // becomes "<a/>". A declaration is recognised only when it starts with "<?xml " followed by
      // a space.
      xmlContent = xmlContent.substring(xmlContent.indexOf('>')+1);
    }
    return xmlContent;
  }

}

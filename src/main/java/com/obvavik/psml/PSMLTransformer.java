package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.publishapi.ObvavikException;
import com.obvavik.validation.SchematronURIResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * A class to help process fragments through xslt transformation.

 */
public class PSMLTransformer {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLTransformer.class);

  /**
   * The database connection.
   */
  private final Database db;

  /**
   * The URI containing the fragments to be processed.
   */
  private final URI uri;

  /**
   * The group the URI belongs to.
   */
  private final Group group;

  /**
   * A caching mechanism for transformation.
   */
  private static final Map<String, CachedTemplate> TEMPLATES_CACHE = new ConcurrentHashMap<>();

  private static final TransformerFactory FACTORY = XMLHelpers.safeTransformerFactory();

  /**
   * URI resolver for transformation.
   */
  private final SchematronURIResolver uriResolver;

  /**
   * Create a {@link PSMLTransformer}.
   *
   * @param uri    The URI containing the fragment.
   * @param group  The group for the URI.
   * @param member The member requesting the transformation.
   * @param db     The database connection.
   */
  PSMLTransformer(URI uri, Group group, Member member, Database db) {
    this.uri = uri;
    this.group = group;
    this.db = db;
    this.uriResolver = new SchematronURIResolver(group, uri, member, db);
    this.uriResolver.setServerFromURI(uri);
  }

  /**
   * Transform fragment.
   *
   * @param content The content to transform.
   * @param script  the script to apply to the content.
   * @param parameters the parameters to be used during the transformation if any.
   * @return the result of the transformation
   * @throws ObvavikException if the transformation fails
   */
  String transformFragmentContent(String content, File script, @Nullable Map<String, String> parameters) throws ObvavikException {
    return transformFragmentContent(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), script, parameters);
  }

  /**
   * Transform fragment.
   *
   * @param fragment The fragment to extract
   * @param script   the script to apply to the content.
   * @param parameters the parameters to be used during the transformation if any.
   * @return the result of the transformation
   * @throws ObvavikException if the transformation fails
   */
  String transformFragment(String fragment, File script, @Nullable Map<String, String> parameters) throws ObvavikException {
    DocumentContentResolver resolver = new DocumentContentResolver(this.uri.getId(), this.group.getName());
    resolver.setFragment(fragment);
    resolver.setFragmentInfo(false);
    resolver.setPSMLFormat(true);
    try {
      return transformFragmentContent(resolver.getContent(this.db), script, parameters);
    } catch (URIException ex) {
      throw new ObvavikException("Failed to load document's content: " + ex.getMessage());
    }
  }

  /**
   * Transforms fragment content
   *
   * @param fragmentContent The fragment content
   * @param script          the script to apply to the content.
   * @param parameters the parameters to be used during the transformation if any.
   * @return the transformed fragment content
   * @throws ObvavikException if issue with transformation
   */
  private String transformFragmentContent(InputStream fragmentContent, File script, @Nullable Map<String, String> parameters) throws ObvavikException {
    Transformer transformer;
    try {
      transformer = loadTransformer(script);
    } catch (TransformerConfigurationException ex) {
      throw new ObvavikException("Failed to create transformer from script " + script.getName(), ex);
    }

    if (parameters != null) {
      // Parameters are set before the transform runs. A null map sets none.
      parameters.keySet().forEach(p -> transformer.setParameter(p, parameters.get(p)));
    }

    StringWriter out = new StringWriter();
    try {
      transformer.setURIResolver(this.uriResolver);
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      // The result is embedded into other XML, so no XML declaration is written.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.transform(new SAXSource(new InputSource(fragmentContent)), new StreamResult(out));
    } catch (TransformerException ex) {
      throw new ObvavikException("Failed to run transformation: " + ex.getMessage(), ex);
    }

    return out.toString();
  }

  /**
   * Find the XSLT script by name
   *
   * @param group      The group to search for the script
   * @param scriptName The name of the script.
   * @return Return the file reference for the script if found
   */
  static @Nullable File getTransformationScript(Group group, String scriptName) {
    TemplateFiles resources = new TemplateFiles(group.getOwnerDirectory());
    // Scripts are looked up under the quickfix folder of the group owner's templates with an .xsl
    // extension. For example, the name "fix" becomes quickfix/fix.xsl.
    return resources.findFile("quickfix" + File.separator + scriptName + ".xsl");
  }

  /**
   * Clear the cache for quickfix transformations
   */
  public static void clearCache() {
    TEMPLATES_CACHE.clear();
  }

  /**
   * Return the cached transformer for the template is possible. If the cache is older than the template file
   * modification time it is discarded.
   *
   * @param templates The template file
   * @return A transformer
   * @throws TransformerConfigurationException If there is an issue creating the transformer an instance.
   */
  private static Transformer loadTransformer(File templates) throws TransformerConfigurationException {
    CachedTemplate t = TEMPLATES_CACHE.get(templates.getAbsolutePath());
    // The cache is compared by exact modification time, not by order, so restoring an older file
    // also causes a reload.
    if (t == null || t.lastModified != templates.lastModified()) {
      t = new CachedTemplate(FACTORY.newTemplates(new StreamSource(templates)), templates.lastModified());
      TEMPLATES_CACHE.put(templates.getAbsolutePath(), t);
      LOGGER.debug("Putting XSLT into cache: {}", templates.getAbsolutePath());
    }
    // Each call gets a new Transformer, so parameters and resolvers set on it stay with that call
    // and do not leak into the shared Templates.
    return t.templates.newTransformer();
  }

  /**
   * Private class to hold the templates and their lastModified modification time.
   */
  private static class CachedTemplate {

    /**
     * The cached template
     */
    private Templates templates;

    /**
     * The last modified time for the cached template
     */
    private long lastModified;

    /**
     * @param template the template
     * @param modified the time it was last modified
     */
    CachedTemplate(Templates template, long modified) {
      this.templates = template;
      this.lastModified = modified;
    }
  }

}

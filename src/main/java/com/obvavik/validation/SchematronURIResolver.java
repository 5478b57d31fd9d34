package com.obvavik.validation;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.member.SelfMember;
import com.obvavik.publication.ListPublicationsForURI;
import com.obvavik.search.Search;
import com.obvavik.uri.FetchExternalURIMetadata;
import com.obvavik.uri.FetchURLMetadata;
import com.obvavik.uri.GetURIWorkflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves URIs accessed by Schematron
 */
public final class SchematronURIResolver implements URIResolver {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SchematronURIResolver.class);

  /**
   * Maximum number of cached responses
   */
  private static final int RESPONSE_CACHE_SIZE = 30;
  
  /**
   * The group of the URI currently being validated.
   */
  private final Group group;

  /**
   * The URI of the document being validated.
   */
  private final URI uri;

  /**
   * The user accessing the schematron URI.
   */
  private final Member member;

  /**
   * The database to run context.
   */
  private final Database db;

  /**
   * The server name.
   */
  private @Nullable String server = null;

  /**
   * Indicates if the URL metadata was requested (implying it changed over time)
   */
  private boolean urlMetadataRequested = false;

  /**
   * The user details.
   */
  private @Nullable UserDetails userdetails = null;

  /**
   * Cache for responses
   */
  private @Nullable Map<String, String> responseCache = null;

  /**
   * Creates the URI Resolver for the URI being validated.
   *
   * @param group  The group of the URI being validated
   * @param uri    The URI being validated
   * @param member The user accessing the schematron URI
   * @param db     The associated database
   */
  public SchematronURIResolver(Group group, URI uri, Member member, Database db) {
    this.group = Objects.requireNonNull(group);
    this.uri = Objects.requireNonNull(uri);
    this.member = Objects.requireNonNull(member);
    this.db = Objects.requireNonNull(db);
  }

  /**
   * @return {@code true} if the user details were used
   */
  boolean wasUsed() {
    // User details are loaded lazily on the first resolve, so a non-null value means the schema
    // fetched something external and the result depends on the user.
    return this.userdetails != null;
  }

  /**
   * @return {@code true} if the URL metadata was requested at least once
   */
  boolean urlMetadataRequested() {
    return this.urlMetadataRequested;
  }

  /**
   * The map is shared with the caller and may be null, which turns caching off. Callers can reuse
   * one map across several validations.
   */
  void setResponseCache(Map<String, String> cache) {
    this.responseCache = cache;
  }

  /**
   * Sets the base URL for the server from the specified URI.
   *
   * @param uri The URI to the resource.
   */
  public void setServerFromURI(URI uri) {
    Host host = uri.getHost();
    StringBuilder baseurl = new StringBuilder();
    baseurl.append(uri.getScheme()).append(':');
    // A mailto URI has no authority, so it gets "mailto:" without "//".
    if (!"mailto".equals(uri.getScheme()))
      baseurl.append("//");
    if (host != null) {
      baseurl.append(host.getName());
    }
    if (uri.getPort() != null) {
      if (Rules.getDefaultPort(uri.getScheme()) != uri.getPort())
        baseurl.append(':').append(uri.getPort());
    }
    this.server = baseurl.toString();
  }

  @Override
  public Source resolve(String href, String base) throws TransformerException {
    LOGGER.debug("Resolving ({},{})", href, base);
    // Loads user details before any branch because both the access checks and wasUsed() depend on
    // them.
    this.lazyInit();
    // Special 'ps' schemes
    if (href.startsWith("ps:publications")) {
      return this.resolvePublications(href);
    } else if (href.startsWith("ps:resource")) {
      return this.resolveResource(href);
    } else if (href.startsWith("ps:search")) {
      return this.resolveSearch(href);
    } else if (href.startsWith("ps:self")) {
      return this.resolveSelf(href);
    } else if (href.startsWith("ps:source-metadata")) {
      return this.resolveSourceMetadata(href);
    } else if (href.startsWith("ps:workflow")) {
      return this.resolveWorkflow(href);
    }
    // Regular URI
    URL url = buildURL(href, base);
    if (url != null) {
      URI uri = fetchURI(this.db, url);
      if (uri != null) {
        // lazyInit has already run, so userdetails is set unless the manager returned null.
        assert this.userdetails != null;
        Group group = identifyGroup(this.db, uri, this.userdetails);
        if (group != null) {
          // The group from identifyGroup may be one the user cannot access; in that case
          // resolution fails rather than returning content.
          if (!GroupRule.userHasAccess(group, this.userdetails))
            throw new TransformerException("Access denied for document: " + href);
          return resolveDocument(uri, group);
        }
      }
    }
    // Otherwise create empty content
    Source source = new StreamSource(new StringReader("<not-found/>"));
    source.setSystemId(href);
    return source;
  }

  // Private helpers
  // ---------------------------------------------------------------------------------------------

  private void lazyInit() {
    if (this.userdetails == null) {
      this.userdetails = new UserDetailsManager().get(this.db, this.member.getId(), false);
    }
  }

  /**
   * Build a valid URL to resolve the URI from.
   *
   * @param href The href.
   * @param base The base URI of the context.
   *
   * @return The full URL for the specified URI.
   */
  private @Nullable URL buildURL(String href, String base) {
    try {
      // First trim off the query string
      int question = href.indexOf('?');
      if (question != -1) {
        // The query is dropped before matching, so for example "/a/b.psml?x=1" resolves the same
        // as "/a/b.psml".
        href = href.substring(0, question);
      }
      if (href.startsWith("file://")) {
        // Local file URLs are never resolved and end up as the not-found placeholder.
        return null;
      } else if (href.startsWith("http://") || href.startsWith("https://")) {
        return new URL(href);
      } else if (href.startsWith("/") && this.server != null) {
        // A root-relative href needs setServerFromURI to have been called; otherwise it falls
        // through to the base-relative handling.
        return new URL(this.server + href);
      }
      int slash = base.indexOf('/');
      if (slash != -1) return new URL(base.substring(0, base.lastIndexOf('/') + 1) + href);
      return new URL(base + href);
    } catch (MalformedURLException ex) {
      LOGGER.debug("Unable to construct URL to resolve due to", ex);
      return null;
    }
  }

  /**
   * @param db  The database to use.
   * @param url The URL to fetch.
   *
   * @return The associated URI or {@code null}.
   *
   * @throws TransformerException If thrown by {@link URIRule#getURIByURL(Database, URL)}.
   */
  private static @Nullable URI fetchURI(Database db, URL url) throws TransformerException {
    try {
      return URIRule.getURIByURL(db, url);
    } catch (DatabaseException ex) {
      throw new TransformerException("Unable fetch URI for Schematron from " + url, ex);
    }
  }

  /**
   * Identify the group the user is accessing
   *
   * @param db      The database to use.
   * @param uri     The URI.
   * @param details The user details.
   *
   * @return The group to access.
   *
   * @throws TransformerException If the group could not be loaded from the database.
   */
  private static @Nullable Group identifyGroup(Database db, URI uri, UserDetails details) throws TransformerException {
    // Use the default group of the URI, or another group the user can access
    try {
      Group group = URIRule.getDefaultGroupForURI(uri);
      // If there is no default group or the user cannot access it, some other group the user can
      // access is looked up instead.
      if (group == null || !GroupRule.userHasAccess(group, details))
        group = URIRule.getGroupForURI(db, uri.getId(), details);
      return group;
    } catch (DatabaseException ex) {
      throw new TransformerException("Unable to load group for URI: " + ex.getMessage());
    }
  }

  /**
   * @param uri    The URI.
   * @param group  The group to access.
   *
   * @return The source.
   *
   * @throws TransformerException If thrown by {@link DocumentContentResolver#getContent(Database)}.
   */
  private Source resolveDocument(URI uri, Group group) throws TransformerException {
    try {
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      // Request the content in PSML format
      resolver.setPSMLFormat(true);
      Source source = new StreamSource(resolver.getContent(this.db));
      source.setSystemId(URIRule.getURIString(uri));
      return source;
    } catch (URIException ex) {
      throw new TransformerException("Unable to resolve document " + uri, ex);
    }
  }

  /**
   * @param href The href.
   *
   * @return The source.
   *
   * @throws TransformerException If resolving failed.
   */
  private Source resolveResource(String href) throws TransformerException {
    String error = null;
    Map<String, String> params = getParameters(href);
    String location = params.get("location");
    try {
      // Any ".." makes the location invalid, which keeps the path inside the template folder.
      if (location != null && location.contains(".."))
        error = "Resource location parameter is invalid: " + location;
      assert this.userdetails != null;
      // Reading template resources needs configure-project permission on the group being
      // validated.
      if (error == null && !PermissionManager.check(this.member.getId(),
              this.userdetails, this.db, new Permissions(), new ConfigureProjectCheck(this.group)))
        error = "Access denied for resource: " + location;
      String template = this.group.getOwnerDirectory();
      String path = "/WEB-INF/config/template/" + template + "/" + location;
      // The file is resolved before the errors are checked, so a missing location still goes
      // through this call; each later check first tests error == null.
      File file = Files.descendantFile(new File(Settings.getContextPath()), path);
      String type = Medias.getMediaType(file);
      // Only text media types may be returned to the schema.
      if (error == null && !Medias.isText(type))
        error =  "Resource is not a text file: " + location;
      if (error == null && file.exists() && file.isFile())
        return new StreamSource(new FileInputStream(file));
      else if (error == null) {
        Source source = new StreamSource(new StringReader("<not-found/>"));
        source.setSystemId(href);
        return source;
      }
    } catch (Exception ex) {
      error = "Unable to resolve resource: " + location + ": " + ex.getMessage();
    }
    // This is reached only when one of the checks set an error or an exception was caught.
    LOGGER.error(error);
    throw new TransformerException(error);
  }

  /**
   * @param href The HREF.
   *
   * @return The source.
   *
   * @throws TransformerException If resolving failed.
   */
  private Source resolveSearch(String href) throws TransformerException {
    try {

      // Check for cache
      String result = this.getCache(href);
      if (result == null) {

        // Proceed with request
        Group grp = this.group;
        Map<String, String> params = getParameters(href);
        // Searching another project needs access to that group, and the group must be a project;
        // the parameter is removed so it is not passed on to the search.
        if (params.containsKey("project")) {
          String project = params.get("project");
          grp = DatabaseQuery.getGroupByName(this.db, project);
          assert this.userdetails != null;
          if (grp == null || !GroupRule.userHasAccess(grp, this.userdetails) || !GroupRule.isProject(grp))
            throw new TransformerException("Access denied for project " + project);
          params.remove("project");
        }
        // This overwrites any type given in the href.
        params.put("type", "question");
        ValidatorGeneratorRequest req = new ValidatorGeneratorRequest(this.member);
        req.setDatabase(this.db);
        req.setGroup(grp);
        req.setMember(this.member);
        req.putParameters(params);
        Writer writer = new StringWriter();
        UniversalPrinter uni = UniversalPrinter.newWriter(writer, OutputType.XML);
        ValidatorGeneratorResponse res = new ValidatorGeneratorResponse(uni);
        new Search().process(req, res);
        result = writer.toString();

        if (res.getStatus() != GeneratorStatus.OK)
          handleError(href, res);

        // Save in cache
        this.putCache(href, result);

      }

      return new StreamSource(new StringReader(result));
    } catch (Exception ex) {
      throw new TransformerException(ex.getMessage(), ex);
    }
  }

  /**
   * @param href The HREF.
   *
   * @return The source.
   *
   * @throws TransformerException If resolving failed.
   */
  private Source resolveSourceMetadata(String href) throws TransformerException {
    try {
      Map<String, String> params = getParameters(href);
      ValidatorGeneratorRequest req = new ValidatorGeneratorRequest(this.member);
      req.setDatabase(this.db);
      req.putParameters(params);
      Writer writer = new StringWriter();
      UniversalPrinter uni = UniversalPrinter.newWriter(writer, OutputType.XML);
      ValidatorGeneratorResponse res = new ValidatorGeneratorResponse(uni);
      // With no url parameter, the metadata of the document being validated is fetched and marked
      // as time-dependent, which callers can read through urlMetadataRequested().
      if (!params.containsKey("url")) {
        req.setURI(this.uri);
        // This is added after putParameters, so it only reaches the request if the request holds
        // on to this map.
        params.put("reload","true");
        this.urlMetadataRequested = true;
        new FetchExternalURIMetadata().process(req, res);
      } else
        new FetchURLMetadata().process(req, res);
      if (res.getStatus() != GeneratorStatus.OK)
        handleError(href, res);
      return new StreamSource(new StringReader(writer.toString()));
    } catch (Exception ex) {
      throw new TransformerException(ex.getMessage(), ex);
    }

  }

  /**
   * @param href The HREF.
   *
   * @return The source.
   *
   * @throws TransformerException If resolving failed.
   */
  private Source resolveSelf(String href) throws TransformerException {
    try {

      // Check for cache
      String result = this.getCache(href);
      if (result == null) {

        // Proceed with request
        ValidatorGeneratorRequest req = new ValidatorGeneratorRequest(this.member);
        req.setDatabase(this.db);
        Writer writer = new StringWriter();
        UniversalPrinter uni = UniversalPrinter.newWriter(writer, OutputType.XML);
        ValidatorGeneratorResponse res = new ValidatorGeneratorResponse(uni);
        new SelfMember().process(req, res);
        result = writer.toString();

        if (res.getStatus() != GeneratorStatus.OK)
          handleError(href, res);

        // Save in cache
        this.putCache(href, result);
      }

      return new StreamSource(new StringReader(result));
    } catch (Exception ex) {
      throw new TransformerException(ex.getMessage(), ex);
    }
  }

  /**
   * @param href The HREF.
   *
   * @return The source.
   *
   * @throws TransformerException If resolving failed.
   */
  private Source resolveWorkflow(String href) throws TransformerException {
    try {
      ValidatorGeneratorRequest req = new ValidatorGeneratorRequest(this.member);
      req.setDatabase(this.db);
      req.setGroup(this.group);
      req.setURI(this.uri);
      Writer writer = new StringWriter();
      UniversalPrinter uni = UniversalPrinter.newWriter(writer, OutputType.XML);
      ValidatorGeneratorResponse res = new ValidatorGeneratorResponse(uni);
      new GetURIWorkflow().process(req, res);
      if (res.getStatus() != GeneratorStatus.OK)
        handleError(href, res);
      return new StreamSource(new StringReader(writer.toString()));
    } catch (Exception ex) {
      throw new TransformerException(ex.getMessage(), ex);
    }
  }

  /**
   * @param href The HREF.
   *
   * @return The source.
   *
   * @throws TransformerException If resolving failed.
   */
  private Source resolvePublications(String href) throws TransformerException {
    try {
      ValidatorGeneratorRequest req = new ValidatorGeneratorRequest(this.member);
      req.setDatabase(this.db);
      req.setGroup(this.group);
      req.setURI(this.uri);
      req.setMember(this.member);
      Writer writer = new StringWriter();
      UniversalPrinter uni = UniversalPrinter.newWriter(writer, OutputType.XML);
      ValidatorGeneratorResponse res = new ValidatorGeneratorResponse(uni);
      new ListPublicationsForURI().process(req, res);
      if (res.getStatus() != GeneratorStatus.OK)
        handleError(href, res);
      return new StreamSource(new StringReader(writer.toString()));
    } catch (Exception ex) {
      throw new TransformerException(ex.getMessage(), ex);
    }
  }

  /**
   * Returns the parameter from the URL of the form: 'ps:scheme?param1=val1&param2=val2'.
   *
   * @param href The HREF.
   *
   * @return The list of parameters
   */
  private static Map<String, String> getParameters(String href) {
    int q = href.indexOf('?');
    String query = q == - 1? "" : href.substring(q + 1);
    // An href with no query gives one empty item with no '=', so the result is an empty map.
    List<String> pl = new ArrayList<>(Arrays.asList(query.split("&")));
    Map<String, String> params = new HashMap<>();
    for (String param : pl) {
      int i = param.indexOf('=');
      // Items with no '=' are skipped; a repeated name keeps its last value.
      if (i != -1) {
        String name = param.substring(0, i);
        String value = param.substring(i + 1);
        params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
            URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  // Very simple cache for responses to 'ps:' requests

  private @Nullable String getCache(String href) {
    if (this.responseCache == null)
      return null;
    return this.responseCache.get(href);
  }

  private void putCache(String href, String content) {
    if (this.responseCache == null)
      return;
    // When the cache is full, new entries are dropped and existing ones are kept; nothing is
    // evicted.
    if (this.responseCache.size() >= RESPONSE_CACHE_SIZE)
      return;
    LOGGER.debug("Caching URI response for: {}", href);
    this.responseCache.put(href, content);
  }

  private static void handleError(String href, ValidatorGeneratorResponse res) throws TransformerException {
    ErrorID errorID = res.getErrorID();
    // A null error id leaves an empty slot, giving "Error  <message> resolving: <href>".
    String error = "Error "+(errorID != null ? errorID.id() : "")+ " " + res.getMessage() + " resolving: " + href;
    LOGGER.error(error);
    throw new TransformerException(error);
  }

}

package com.obvavik.service;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.Parameter;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.common.util.TokenResolver;
import com.obvavik.common.util.TokenValues;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;
import org.obvavik.furi.URIPattern;
import org.obvavik.furi.URIResolveResult;
import org.obvavik.furi.VariableBinder;
import org.obvavik.furi.VariableResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generator request built from an HTTP request once its service pattern has been resolved;
 * instances come only from make.
 */
public final class HttpGeneratorRequest implements GeneratorRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpGeneratorRequest.class);

  /**
   * The parameters.
   */
  private final Map<String, String> parameters = new HashMap<>();

  /**
   * The ETag from the If-None-Match header.
   */
  private @Nullable String etag = null;

  /**
   * The database connection.
   */
  private @Nullable Database db = null;

  /**
   * The transaction for this request.
   */
  private @Nullable Transaction tr = null;

  /**
   * The group being accessed if any.
   */
  private @Nullable Group group = null;

  /**
   * The member making the request if any.
   */
  private @Nullable Member member = null;

  /**
   * The authenticated member, never <code>null</code> if set.
   */
  private @Nullable Member authenticatedMember = null;

  /**
   * The URI (document) being accessed if any.
   */
  private @Nullable URI uri = null;

  /**
   * The hostname accessed.
   */
  private @Nullable String hostname = null;

  /**
   * The content.
   */
  private @Nullable String content = null;

  /**
   * The content as bytes.
   */
  private byte @Nullable [] data = null;

  /**
   * Whether the body of the request has already been read.
   */
  private boolean contentRetrieved = false;

  /**
   * The cookies.
   */
  private Cookie @Nullable [] cookies = null;

  /**
   * The HTTP request.
   */
  private @Nullable HttpServletRequest httpRequest = null;

  /**
   * Used to resolve the URI.
   */
  private @Nullable URIResolveResult result = null;

  /**
   * Instances are only created by make, which sets the database, transaction, host name and HTTP
   * request that the getters below assert.
   */
  private HttpGeneratorRequest() {
  }

  // -----------------------------------------------------------------------------------------

  public @Nullable String getETag() {
    return this.etag;
  }

  @Override
  public Database getDatabase() {
    assert this.db != null;
    return this.db;
  }

  @Override
  public Transaction getTransaction() {
    assert this.tr != null;
    return this.tr;
  }

  @Override
  public @Nullable Group getGroup() {
    return this.group;
  }

  @Override
  public String getHostName() {
    assert this.hostname != null;
    return this.hostname;
  }

  @Override
  public @Nullable Member getMember() {
    return this.member;
  }

  @Override
  public @Nullable Member getAuthenticatedMember() {
    // The lookup is repeated on every call until it finds a member; a failed query is logged and
    // yields null.
    if (this.authenticatedMember == null) {
      assert this.httpRequest != null;
      Long memid = SecurityUtils.getAuthenticatedMemberId(this.httpRequest);
      if (memid != null) {
        try {
          assert this.db != null;
          this.authenticatedMember = DatabaseQuery.getMemberById(this.db, memid);
        } catch (QueryFailedException ex) {
          LOGGER.error("Unable to get member with ID:{}", memid, ex);
        }
      }
    }
    return this.authenticatedMember;
  }

  @Override
  public @Nullable URI getURI() {
    return this.uri;
  }

  @Override
  public HttpServletRequest getHttpServletRequest() {
    assert this.httpRequest != null;
    return this.httpRequest;
  }

  @Override
  public String getParameter(String name) {
    return this.parameters.get(name);
  }

  /**
   * Returns the default when the value is missing, empty or not a valid long, for example "12a" or
   * a number beyond the long range.
   */
  @Override
  public long getParameter(String name, long def) {
    String v = this.parameters.get(name);
    if (v == null || v.isEmpty())
      return def;
    try {
      return Long.parseLong(this.parameters.get(name));
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  @Override
  public String getParameter(String name, String def) {
    String v = this.parameters.get(name);
    return v != null && !v.isEmpty() ? v : def;
  }

  @Override
  public boolean getParameter(String name, boolean def) {
    String v = this.parameters.get(name);
    if (v == null || v.isEmpty())
      return def;
    // With a true default, anything other than exactly "false" counts as true, so "FALSE" gives
    // true. With a false default, only exactly "true" counts as true.
    if (def)
      return !"false".equals(v);
    else
      return "true".equals(v);
  }

  @Override
  public String getParameter(Parameter parameter) {
    return getParameter(parameter.getName());
  }

  /** Returns the parameter value, or <code>null</code> if it is missing or empty. */
  @Override
  public @Nullable String getNonEmptyParameter(Parameter parameter) {
    String v = this.parameters.get(parameter.getName());
    return (v == null || v.isEmpty()) ? null : v;
  }

  @Override
  public long getParameter(Parameter parameter, long def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public String getParameter(Parameter parameter, String def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public boolean getParameter(Parameter parameter, boolean def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public Map<String, String> getParameters() {
    return Collections.unmodifiableMap(this.parameters);
  }

  @Override
  public Logger getLogger(@Nullable Object o) {
    // Falls back to the Service logger when no object is given.
    return LoggerFactory.getLogger(o != null ? o.getClass() : Service.class);
  }

  @Override
  public @Nullable String getContent() throws IOException {
    // Content and data share one flag because the body can be read only once. After getData, this
    // returns null, and the same holds the other way round.
    if (!this.contentRetrieved) {
      assert this.httpRequest != null;
      try (Reader r = this.httpRequest.getReader()) {
        this.content = IOUtils.toString(r);
      } finally {
        // Set even when reading fails, so a second call returns null rather than reading the body
        // again.
        this.contentRetrieved = true;
      }
    }
    return this.content;
  }

  @Override
  public byte @Nullable [] getData() throws IOException {
    if (!this.contentRetrieved) {
      assert this.httpRequest != null;
      try (InputStream in = this.httpRequest.getInputStream()) {
        this.data = IOUtils.toByteArray(in);
      } finally {
        this.contentRetrieved = true;
      }
    }
    return this.data;
  }

  public OutputType getOutputType() {
    assert this.httpRequest != null;
    return WebUtilities.toOutputType(this.httpRequest);
  }

  @Override
  public @Nullable String getHeader(String name) {
    assert this.httpRequest != null;
    return this.httpRequest.getHeader(name);
  }

  // -----------------------------------------------------------------------------------------

  public @Nullable URIResolveResult getResult() {
    return this.result;
  }

  // -----------------------------------------------------------------------------------------

  /**
   * Creates a new HTTP generator request optimised for JDBC operations.
   * 
   * <h3>Simplified steps for creating the request</h3>
   * <ol>
   * <li>Get the {@link DefaultPlatform} object.
   * <li>Get a {@link com.obvavik.db.Connector} by calling {@link DefaultPlatform#getConnector()}.
   * <li>Open a connection {@link com.obvavik.db.Database} calling {@link
   * Connector#openConnection()}.
   * <li>Open a read-only transaction by calling {@link Database#openReadOnlyTransaction()}.
   * <li>Open an HTTP generator request by calling
   * {@link #make(Service, HttpServletRequest, Database, Transaction)}.
   * <li>Use the request in a service or generator.
   * <li>Make sure the transaction and connection are always closed.
   * </ol>
   * 
   * @param service The service to use.
   * @param req The request.
   * @param db The database connection.
   * @param tr The transaction.
   * 
   * @return the corresponding request.
   */
  public static HttpGeneratorRequest make(Service service, HttpServletRequest req, Database db, Transaction tr) {
    // Order matters: the URI is resolved first so that parameter tokens can refer to path
    // variables.
    HttpGeneratorRequest request = new HttpGeneratorRequest();
    // Pick up resolved elements

    URIPattern p = service.pattern();

    // Extract from the path
    URIResolveResult result = resolve(p, toPathInfoEnc(req), db);

    // Make accessible
    request.result = result;

    // Pick up some specific elements that must be non-null
    for (String variable : result.names()) {
      // Only the first Group, URI and Member found among the resolved variables is kept. Later
      // matches of the same type are ignored.
      Object o = result.get(variable);
      if (o instanceof Group g && request.group == null) {
          request.group = g;
      }
      if (o instanceof URI u && request.uri == null) {
        request.uri = u;
      }
      if (o instanceof Member m && request.member == null) {
          request.member = m;
      }
    }

    // Tokens in the service parameter values are resolved against request parameters and string
    // path variables.
    LocalEnvironment localEnv = new LocalEnvironment(req, result);

    // Decode list of parameters relevant to the service: permitted HTTP method is already checked!
    Map<String, String> parameters = service.parameters();
    // Parameter names
    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      String value = TokenResolver.resolve(localEnv, entry.getValue());
      request.parameters.put(entry.getKey(), value);
    }

    // Parameter tunnels?
    List<String> parameterTunnels = service.parameterTunnels();
    // Every request parameter whose name starts with a tunnel prefix is copied as is, replacing
    // any service parameter with the same name.
    for (String prefix : parameterTunnels) {
      for (String paramName : req.getParameterMap().keySet()) {
        if (paramName == null)
          continue;
        if (paramName.startsWith(prefix)) {
          request.parameters.put(paramName, req.getParameter(paramName));
        }
      }
    }

    // Any payload?
    // PATCH calls will not feed request parameters because they are not included in the body of
    // the request.
    if ("PATCH".equalsIgnoreCase(req.getMethod())) {
      String contentType = req.getContentType();
      if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
        String encoding = req.getCharacterEncoding();
        if (encoding == null) {
          encoding = StandardCharsets.UTF_8.name();
        }
        // Pairs are split on '&'. A pair without '=' keeps its name undecoded and gets an empty
        // value, and a later duplicate name replaces the earlier one.
        try (Scanner scanner = new Scanner(req.getInputStream(), encoding).useDelimiter("&")) {
          while (scanner.hasNext()) {
            String parameter = scanner.next();
            int eq = parameter.indexOf('=');
            String name = (eq == -1) ? parameter : URLDecoder.decode(parameter.substring(0, eq), encoding);
            String value = (eq == -1) ? "" : URLDecoder.decode(parameter.substring(eq + 1), encoding);
            request.parameters.put(name, value);
          }
        } catch (IOException | IllegalArgumentException ex) {
          LOGGER.warn("Ignoring URL-encoded body from PATCH request: {}", ex.getMessage());
        }
      }
    }

    request.db = db;
    request.tr = tr;

    String ifNoneMatch = req.getHeader("If-None-Match");
    // The If-None-Match value is stored in its uncompressed form so it can be compared with the
    // ETag of the uncompressed output.
    request.etag = HttpRequests.getETagForUncompressed(ifNoneMatch);

    request.hostname = req.getServerName();
    request.cookies = req.getCookies();
    request.httpRequest = req;
    return request;
  }

  /**
   * Returns the path of the request.
   * 
   * <p>You should use this function to specify the Path during a servlet Forward.
   * 
   * <p>Note:
   * <ul>
   * <li>This function simply ignores the prefix for the request.
   * <li>It will strip the jsessionid parameter.
   * <li>It will strip any <code>.xml</code>, <code>.json</code> or <code>.csv</code> extension.
   * </ul>
   * 
   * @param req The HTTP request
   * 
   * @return The path after the context and servlet path.
   */
  static String toPathInfoEnc(HttpServletRequest req) {
    // With context "/ps", servlet "/service" and URI "/ps/service/groups/12.json;jsessionid=ab",
    // the result is "/groups/12".
    String prefix = req.getContextPath() + req.getServletPath();
    String path = req.getRequestURI();
    // The session suffix is removed first, so the extension check below still sees the real end of
    // the path.
    int index = path.indexOf(";jsessionid=");
    if (index != -1) {
      path = path.substring(0, index);
    }
    // The request URI is not decoded, so percent escapes pass through to the pattern resolver
    // unchanged.
    return path.substring(prefix.length()).replaceAll("(\\.xml|\\.json|\\.csv)$", "");
  }

  /**
   * Resolve the URI in this servlet context.
   * 
   * @param p the URI pattern of the service.
   * @param uri the path to resolve.
   * @param db the database.
   * @return the result.
   */
  private static URIResolveResult resolve(URIPattern p, String uri, Database db) {
    // Specify variable constraints
    VariableBinder bindings = new VariableBinder();
    // Variables typed group, uri and member are looked up in the database. The name variable is
    // only normalised.
    bindings.bindType("group", new GroupResolver(db));
    bindings.bindType("uri", new URIResolver(db));
    bindings.bindType("member", new MemberResolver(db));
    bindings.bindName("name", new NameResolver());

    // Resolve pattern
    org.obvavik.furi.URIResolver resolver = new org.obvavik.furi.URIResolver(uri);
    return resolver.resolve(p, bindings);
  }

  /**
   * @param value The value.
   * 
   * @return If the value can be an identifier.
   */
  private static boolean isMaybeID(String value) {
    // A value counts as an ID only if it is all digits without a leading zero. For example, "42"
    // is looked up by ID, while "042" is looked up by name.
    return Strings.isDigits(value) && value.charAt(0) != '0';
  }

  /**
   * For resolving tokens from the request.
   */
  private static final class LocalEnvironment implements TokenValues {
    /** The request. */
    private final HttpServletRequest request;
    /** The result of the URI patten resolution. */
    private final URIResolveResult result;

    public LocalEnvironment(HttpServletRequest req, URIResolveResult res) {
      this.request = req;
      this.result = res;
    }

    public String getParameter(String name) {
      return request.getParameter(name);
    }

    public String[] getParameterValues(String name) {
      return request.getParameterValues(name);
    }

    public @Nullable String getProperty(String name) {
      // No properties are exposed to token resolution.
      return null;
    }

    public @Nullable String getVariable(String name) {
      Object o = this.result.get(name);
      // Only string variables are exposed. Resolved objects such as groups give null.
      if (o instanceof String s) {
          return s;
      }
      return null;
    }
  }

  // -----------------------------------------------------------------------------------------

  /**
   * A resolver for groups.
   */
  private static final class GroupResolver extends DBResolverBase<Group> {
    public GroupResolver(Database db) {
      super(db);
    }

    @Override
    protected @Nullable Group get(Database db, @Nullable String value) {
      Group group = null;
      if (value != null && !value.isEmpty()) {
        try {
          // "~123" fails the ID test, and normalisation then turns it into the name "123". This
          // way, names made only of digits can still be resolved.
          if (HttpGeneratorRequest.isMaybeID(value)) {
            Long id = Long.parseLong(value);
            group = DatabaseQuery.getGroupById(db, id);
          } else {
            String name = normalizeValue(value);
            group = DatabaseQuery.getGroupByName(db, name);
          }
        } catch (NumberFormatException ex) {
          LOGGER.warn("Assumed '{}' was a Group ID but it was not: {}", value, ex.getMessage());
        } catch (QueryFailedException ex) {
          LOGGER.warn("Error while looking for Group '{}' in database: {}", value, ex.getMessage());
        }
        // This shouldn't really happen, but just in case ignore the public group
        if (group != null && "public".equals(group.getName())) {
          return null;
        }
        return group;
      }
      return null;
    }
  }

  /**
   * A resolver for URIs.
   */
  private static final class URIResolver extends DBResolverBase<URI> {
    public URIResolver(Database db) {
      super(db);
    }

    @Override
    protected @Nullable URI get(Database db, String value) {
      URI uri = null;
      try {
        if (HttpGeneratorRequest.isMaybeID(value)) {
          Long id = Long.parseLong(value);
          uri = DatabaseQuery.getURIById(db, id);
        } else {
          String docid = normalizeValue(value);
          // Document IDs are looked up on the configured website address, not on the host of the
          // request.
          String host = GlobalSettings.getWebsiteAddress();
          uri = DatabaseQuery.getUriByHostDocumentID(db, host, docid);
        }
      } catch (QueryFailedException ex) {
        LOGGER.warn("Error while looking for URI '{}' in database: {}", value, ex.getMessage());
      }
      return uri;
    }
  }

  /**
   * A resolver for members.
   */
  private static final class MemberResolver extends DBResolverBase<Member> {
    public MemberResolver(Database db) {
      super(db);
    }

    @Override
    protected @Nullable Member get(Database db, String value) {
      Member member = null;
      try {
        if (HttpGeneratorRequest.isMaybeID(value)) {
          Long id = Long.parseLong(value);
          member = DatabaseQuery.getMemberById(db, id);
        } else {
          String usernameOrEmail = normalizeValue(value);
          // The value is treated as an email address only when '@' comes after the first
          // character. Otherwise it is looked up as a username.
          if (usernameOrEmail.indexOf('@') > 0) {
            member = DatabaseQuery.getMemberByEmail(db, usernameOrEmail);
          } else {
            member = DatabaseQuery.getMemberByUsername(db, usernameOrEmail);
          }
        }
      } catch (QueryFailedException ex) {
        LOGGER.warn("Error while looking for Member '{}' in database: {}", value, ex.getMessage());
      }
      return member;
    }
  }

  /**
   * A resolver for names.
   */
  private static final class NameResolver implements VariableResolver {

    /**
     * Any value is accepted for a name variable.
     */
    public boolean exists(String value) {
      return true;
    }

    @Override
    public String resolve(String value) {
      return normalizeValue(value);
    }
  }

  /**
   * Normalise a value resolved from the URL.
   * 
   * @param value The value to normalise.
   * @return The normalised value.
   */
  private static String normalizeValue(String value) {
    // Only one leading '~' is removed, so "~~a" becomes "~a".
    return value.indexOf('~') == 0 ? value.substring(1) : value;
  }

}

package com.obvavik.service;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.furi.URIResolveResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The servlet that serves the API: it finds the service of each request in the
 * {@link ServiceRegistry} and runs its generator.
 *
 * <p>Mapped at <code>/service/*</code>. At start it loads the services configuration, given by the
 * init parameter <code>config</code> (default <code>/WEB-INF/config/services.xml</code>, in the
 * form {@link ServiceConfig} reads). For each request it:
 * <ol>
 *   <li>finds the service by path and HTTP method (404, or 405 when only other methods match);</li>
 *   <li>chooses the output: the ".xml", ".json" or ".csv" extension or the Accept header, else the
 *   XML, or the generator's first {@link com.obvavik.base.generator.Output} type when it prints no XML
 *   (406 if the type asked for is not supported);</li>
 *   <li>opens a database and a transaction, and makes the {@link HttpGeneratorRequest};</li>
 *   <li>answers 404 when a group, URI or member that the path names does not exist;</li>
 *   <li>enforces {@link Requires}: the group, URI or member must be given (404) and the
 *   parameters must be given (400);</li>
 *   <li>runs the generator's permission checks (401 when not signed in, else 403);</li>
 *   <li>answers 304 to a client whose ETag matches a {@link Cacheable} generator's;</li>
 *   <li>runs the generator and commits, or aborts when it reports an error or fails.</li>
 * </ol>
 * Errors are sent with <code>sendError</code>, the error ID in the request attribute
 * <code>com.obvavik.error.id</code>, for <code>error/ErrorHandlerServlet</code> to print.
 */
public final class ServiceServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceServlet.class);

  /** Where the services configuration is, unless the init parameter "config" says otherwise. */
  static final String DEFAULT_CONFIG = "/WEB-INF/config/services.xml";

  private final transient ServiceRegistry registry = new ServiceRegistry();

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Without the init parameter, the default location is used.
    String location = Objects.toString(config.getInitParameter("config"), DEFAULT_CONFIG);
    // A missing or unreadable configuration fails init. A bad single service only leaves that
    // service out.
    try (InputStream in = config.getServletContext().getResourceAsStream(location)) {
      if (in == null) throw new ServletException("Services configuration not found: " + location);
      int count = ServiceConfig.load(in, this.registry);
      LOGGER.info("Loaded {} services from {}", count, location);
    } catch (IOException ex) {
      throw new ServletException("Unable to load services configuration " + location, ex);
    }
  }

  /**
   * @return the services served
   */
  ServiceRegistry registry() {
    return this.registry;
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // The method is checked first: an unsupported one gets 405 without any lookup. HEAD is served
    // as GET.
    Service.HttpMethod method = toMethod(req.getMethod());
    String path = HttpGeneratorRequest.toPathInfoEnc(req);
    if (method == null) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_METHOD_NOT_ALLOWED, FrameworkErrorID.SERVICE_NOT_FOUND,
          "Method " + req.getMethod() + " not allowed");
      return;
    }
    Service service = this.registry.find(path, method);
    if (service == null) {
      // Answers 405 if the path exists under another method, 404 otherwise.
      boolean other = matchesOtherMethod(this.registry, path, method);
      WebRequest.sendError(req, res, other ? HttpServletResponse.SC_METHOD_NOT_ALLOWED : HttpServletResponse.SC_NOT_FOUND,
          FrameworkErrorID.SERVICE_NOT_FOUND, "No service for " + method + " " + path);
      return;
    }
    OutputType type = chooseOutput(service, WebUtilities.requestedOutputType(req));
    if (type == null) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_NOT_ACCEPTABLE, FrameworkErrorID.UNSUPPORTED_OUTPUT,
          "This service answers in " + service.outputTypes());
      return;
    }
    Database db;
    try {
      // If the database cannot be opened, the answer is 502 and no transaction is started.
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database for {} {}", method, path, ex);
      WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_GATEWAY, FrameworkErrorID.DATABASE_ERROR, "Unable to connect to database");
      return;
    }
    // The database is closed after the commit or abort, whatever happens.
    try (db) {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        // run returns false once it has sent an error, so anything the request wrote is rolled
        // back. A 304 returns true and commits.
        if (run(service, type, req, res, db, tr)) tr.commit();
        else tr.abort();
      } catch (DatabaseException ex) {
        // The abort comes before logging and sending the error, so the transaction is always
        // ended.
        tr.abort();
        LOGGER.error("Database error in service {} {}", method, path, ex);
        req.setAttribute(WebRequest.ERROR_EXCEPTION_ATTRIBUTE, ex);
        WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_GATEWAY, FrameworkErrorID.DATABASE_ERROR,
            Objects.toString(ex.getMessage(), FrameworkErrorID.DATABASE_ERROR.message()));
      } catch (GeneratorException | IOException | RuntimeException ex) {
        tr.abort();
        LOGGER.error("Error in service {} {}", method, path, ex);
        req.setAttribute(WebRequest.ERROR_EXCEPTION_ATTRIBUTE, ex);
        WebRequest.sendError(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, FrameworkErrorID.GENERATOR_ERROR,
            Objects.toString(ex.getMessage(), ex.toString()));
      }
    }
  }

  /**
   * Runs the service within the open transaction.
   *
   * @return true to commit; false once an error has been sent
   */
  private boolean run(Service service, OutputType type, HttpServletRequest req, HttpServletResponse res,
      Database db, Transaction tr) throws DatabaseException, GeneratorException, IOException {
    Generator generator = service.generator();
    HttpGeneratorRequest request = HttpGeneratorRequest.make(service, req, db, tr);

    // What the path names must exist, whether the generator requires it or not
    FrameworkErrorID unknown = unknownObject(request.getResult());
    // What the path names is checked before Requires, so a group, URI or member that does not
    // exist gives 404 even to a generator that does not require it.
    if (unknown != null) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_NOT_FOUND, unknown, unknown.message());
      return false;
    }

    // What the generator requires
    Requires requires = generator.getClass().getAnnotation(Requires.class);
    if (requires != null) {
      // Only the first missing object is reported, in the order group, URI, member.
      FrameworkErrorID missing = missingObject(requires, request.getGroup() != null, request.getURI() != null,
          request.getMember() != null);
      if (missing != null) {
        WebRequest.sendError(req, res, HttpServletResponse.SC_NOT_FOUND, missing, missing.message());
        return false;
      }
      // An empty parameter counts as missing.
      String parameter = missingParameter(requires, request.getParameters());
      if (parameter != null) {
        WebRequest.sendError(req, res, HttpServletResponse.SC_BAD_REQUEST, FrameworkErrorID.MISSING_PARAMETER,
            "Missing parameter " + parameter);
        return false;
      }
    }

    // Permissions
    Permissions perm = new Permissions();
    for (PermissionCheck check : permissionChecks(generator, request)) {
      if (!PermissionManager.check(req, db, perm, check)) {
        WebRequest.sendError(req, res, perm.isLoggedIn() ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED,
            FrameworkErrorID.FAILED_PERMISSION_CHECK, perm.isLoggedIn() ? "Access forbidden" : "Login required");
        return false;
      }
    }

    // Caching
    String etag = null;
    if (generator instanceof Cacheable cacheable) {
      String tag = cacheable.getETag(request);
      if (tag != null) {
        // The tag is quoted as HTTP requires and compared exactly with the one the client sent.
        etag = '"' + tag + '"';
        if (etag.equals(request.getETag())) {
          res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          res.setHeader("ETag", etag);
          // A 304 carries the tag and no body.
          return true;
        }
      }
    }

    // Headers are set before the generator writes, because they cannot change once the response is
    // committed.
    String contentType = contentType(type);
    if (contentType != null) res.setContentType(contentType);
    res.setHeader("Cache-Control", service.getCacheControl());
    if (etag != null) res.setHeader("ETag", etag);
    // Output is compressed only when the client accepts gzip.
    HttpGeneratorResponse response = new HttpGeneratorResponse(res, type, HttpRequests.acceptsGZipCompression(req));
    generator.process(request, response);
    GeneratorStatus status = response.getStatus();
    if (status.isError()) {
      ErrorID id = response.getErrorID();
      String message = Objects.toString(response.getMessage(), id != null ? id.message() : "Error");
      if (id != null) WebRequest.sendError(req, res, status.code(), id, message);
      else new WebRequest(req, res).sendError(status.code(), message);
      return false;
    }
    // The status is set before flushing, for the same reason.
    res.setStatus(status.code());
    flush(response);
    // the compressed output has its own entity tag
    if (etag != null && response.isCompressed() && !res.isCommitted()) {
      res.setHeader("ETag", HttpRequests.getETagForGZip(etag));
    }
    response.close();
    return true;
  }

  /**
   * Sends on what the generator's writer still holds, whichever writer it used.
   */
  private static void flush(HttpGeneratorResponse response) throws IOException {
    try {
      // If the universal writer cannot be had, the XML writer is flushed instead.
      response.getUniversalWriter().close();
    } catch (IllegalStateException ex) {
      response.getXMLWriter().flush();
    }
    response.isEmpty();
  }

  // Rules (no database needed)
  // ----------------------------------------------------------------------------------------------

  /**
   * @param method the HTTP method of the request (HEAD is served as GET)
   *
   * @return the method of the services, or null if the API has none
   */
  static Service.@Nullable HttpMethod toMethod(String method) {
    String m = method.toUpperCase(Locale.ROOT);
    // HEAD is answered by the GET service.
    if ("HEAD".equals(m)) return Service.HttpMethod.GET;
    for (Service.HttpMethod hm : Service.HttpMethod.values()) {
      if (hm.name().equals(m)) return hm;
    }
    return null;
  }

  /**
   * @return true if a service of another method has this path
   */
  static boolean matchesOtherMethod(ServiceRegistry registry, String path, Service.HttpMethod method) {
    for (Service.HttpMethod other : Service.HttpMethod.values()) {
      if (other != method && registry.find(path, other) != null) return true;
    }
    return false;
  }

  /**
   * @param service   the service
   * @param requested the output type the request names, if any
   *
   * @return the output type to answer in (when none is named: XML if the service prints it, else
   *         its first type), or null if the service does not print the one named
   */
  static @Nullable OutputType chooseOutput(Service service, @Nullable OutputType requested) {
    List<OutputType> types = service.outputTypes();
    // With no type asked for: XML if the service prints it or lists no types, else its first type;
    // for example, [JSON, CSV] gives JSON.
    if (requested == null) return types.isEmpty() || types.contains(OutputType.XML) ? OutputType.XML : types.getFirst();
    return types.contains(requested) ? requested : null;
  }

  /**
   * @return the error for the first object that the generator requires and the path does not
   *         name, or null if none is missing
   */
  static @Nullable FrameworkErrorID missingObject(Requires requires, boolean group, boolean uri, boolean member) {
    if (requires.group() && !group) return FrameworkErrorID.GROUP_NOT_FOUND;
    if (requires.uri() && !uri) return FrameworkErrorID.URI_NOT_FOUND;
    if (requires.member() && !member) return FrameworkErrorID.MEMBER_NOT_FOUND;
    return null;
  }

  /**
   * @return the error of the first group, URI or member that the path names and the database does
   *         not hold, or null
   */
  static @Nullable FrameworkErrorID unknownObject(@Nullable URIResolveResult result) {
    if (result == null) return null;
    // The order of result.names() decides which error is reported. Names other than group, uri and
    // member are ignored.
    for (String name : result.names()) {
      if (result.get(name) != null) continue;
      if ("group".equals(name)) return FrameworkErrorID.GROUP_NOT_FOUND;
      if ("uri".equals(name)) return FrameworkErrorID.URI_NOT_FOUND;
      if ("member".equals(name)) return FrameworkErrorID.MEMBER_NOT_FOUND;
    }
    return null;
  }

  /**
   * @return the first parameter that the generator requires and is missing or empty, or null
   */
  static @Nullable String missingParameter(Requires requires, Map<String, String> parameters) {
    for (String name : requires.parameters()) {
      String value = parameters.get(name);
      if (value == null || value.isEmpty()) return name;
    }
    return null;
  }

  /**
   * @return the checks of the generator; none if it declares none
   */
  static List<PermissionCheck> permissionChecks(Generator generator, HttpGeneratorRequest request)
      throws DatabaseException {
    // MultipleCheck takes precedence when a generator implements both. With no checks, anyone may
    // run the generator.
    if (generator instanceof MultipleCheck multiple) return multiple.getPermissionChecks(request);
    if (generator instanceof SingleCheck single) return List.of(single.getPermissionCheck(request));
    return List.of();
  }

  /**
   * @param type the output type
   *
   * @return the content type of the response, null for an image of a type the generator sets
   */
  static @Nullable String contentType(OutputType type) {
    // The switch covers every OutputType, so a new constant will not compile until it is added
    // here.
    return switch (type) {
      case XML, JSON, CSV, TEXT -> type.mediaType() + ";charset=utf-8";
      case PNG -> type.mediaType();
      // For IMAGE, the generator sets the content type itself.
      case IMAGE -> null;
    };
  }

}

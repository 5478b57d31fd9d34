/*
 * Renders error responses for requests the container dispatches here after an exception or an
 * error status. Every supported HTTP method funnels into handle, which first classifies the path.
 * Non-API paths are forwarded to a UI error page. API paths, and UI paths whose forward fails, get
 * a body built from the standard servlet error attributes. guessResponseType picks the format from
 * the path suffix and the Accept header, getErrorData snapshots the attributes into an ErrorData,
 * and the matching renderer produces the string that is written with no-cache headers. The build
 * number is loaded in init and shared by every rendering.
 */
package com.obvavik.error;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.obvavik.base.generator.GeneratorErrors;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The servlet that will be dispatched (forward) when exceptions of all types.
 *
 * <p>This servlet will typically be used if you configure it in your <code>web.xml</code>
 * descriptor file as follows:
 *
 * <pre><code>
 *   &lt;servlet&gt;
 *     &lt;servlet-name&gt;handler&lt;/servlet-name&gt;
 *     &lt;servlet-class&gt;com.obvavik.error.ErrorHandlerServlet&lt;/servlet-class&gt;
 *   &lt;/servlet&gt;
 *
 *   &lt;!-- Global error handler --&gt;
 *   &lt;error-page&gt;
 *      &lt;exception-type&gt;java.lang.Throwable&lt;/exception-type&gt;
 *      &lt;location&gt;/handler&lt;/location&gt;
 *   &lt;/error-page&gt;
 *   &lt;error-page&gt;
 *     &lt;error-code&gt;400&lt;/error-code&gt;
 *     &lt;location&gt;/handler&lt;/location&gt;
 *   &lt;/error-page&gt;
 *   &lt;error-page&gt;
 *     &lt;error-code&gt;401&lt;/error-code&gt;
 *     &lt;location&gt;/handler&lt;/location&gt;
 *   &lt;/error-page&gt;
 *   &lt;error-page&gt;
 *     &lt;error-code&gt;403&lt;/error-code&gt;
 *     &lt;location&gt;/handler&lt;/location&gt;
 *   &lt;/error-page&gt;
 *   &lt;error-page&gt;
 *     &lt;error-code&gt;404&lt;/error-code&gt;
 *     &lt;location&gt;/handler&lt;/location&gt;
 *   &lt;/error-page&gt;
 *   &lt;error-page&gt;&lt;error-code&gt;500&lt;/error-code&gt;&lt;location&gt;/handler&lt;/location&gt;&lt;/error-page&gt;
 * </code></pre>
 *
 * <p>The HTTP headers of the error response are set as follows:
 * <ul>
 *  <li> <code>Cache-control</code> forced to <code>no-cache</code>
 *  <li> <code>Expires</code> forced to <code>0</code>
 * </ul>
 *
 * <p>The response may be XML, JSON, TEXT or HTML depending on the extension and <code>Accept</code> header.
 * If the URI ends with <code>.json</code> or <code>Accept</code> header is <code>application/json</code>, then
 * the response is JSON.<br/>
 * If the URI ends with <code>.xml</code> or <code>Accept</code> header is <code>application/xml</code>, then
 * the response is XML.<br/>
 * If the URI ends with <code>.html</code>, then the response is HTML.<br/>
 * If the URI ends with one of the following (<code>.png</code>, <code>.jpg</code>, <code>.webp</code>), then the response is TEXT.<br/>
 * Otherwise the response is XML.
 *
 */
public final class ErrorHandlerServlet extends HttpServlet {

  private static final long serialVersionUID = 8538005834794095150L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ErrorHandlerServlet.class);

  /**
   * AUTO marks a request whose format could not be inferred. It is rendered and labelled as XML,
   * but for UI forwards it leads to the HTML page.
   */
  private enum ResponseType {
    JSON, XML, HTML, TEXT, AUTO;
  }

  /**
   * Used to include the version number in the error message.
   */
  private static volatile @Nullable String buildNumber = null;

  /**
   * Loads the build number before any request is handled so every rendering can include it.
   */
  @Override
  public void init(ServletConfig config) {
    loadBuildNumber();
  }

  /**
   * Being synchronized with the null check means concurrent init calls load the value at most once
   * after it succeeds. If Settings returns null, the next init tries again. The volatile field
   * lets request threads read it without locking.
   */
  private static synchronized void loadBuildNumber() {
    if (buildNumber == null) {
      buildNumber = Settings.getObvaVikVersion();
    }
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) {
    handle(request, response);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) {
    handle(request, response);
  }

  @Override
  protected void doPut(HttpServletRequest request, HttpServletResponse response) {
    handle(request, response);
  }

  @Override
  protected void doDelete(HttpServletRequest request, HttpServletResponse response) {
    handle(request, response);
  }

  /**
   * Non-API requests go to /ui/error.xml when XML was inferred and to /ui/error.html otherwise,
   * including for AUTO. If that forward throws, the error is only logged and control falls
   * through, so the client still gets a generated body in the inferred format.
   */
  private void handle(HttpServletRequest request, HttpServletResponse response) {
    // Get information
    ResponseType type = guessResponseType(request);

    // First for UI requests, forward to UI error page
    if (!isAPIRequest(request)) {
      try {
        String path = "/ui/error." + (type == ResponseType.XML ? "xml" : "html");
        request.getServletContext().getRequestDispatcher(path).forward(request, response);
        return;
      } catch (Exception ex) {
        LOGGER.error("Unable to dispatch to user interface error page.", ex);
      }
    }
    // Print stack trace
    Throwable error = (Throwable) request.getAttribute("javax.servlet.error.exception");
    // The container's standard exception attribute takes precedence, and the application-specific
    // attribute is the fallback. Logging uses whichever is present and is skipped when neither is
    // set.
    if (error == null) error = (Throwable) request.getAttribute("com.obvavik.error.exception");
    if (error != null) {
      LOGGER.error("Error caught by handler", error);
    }
    // Get the error response content (JSON, XML, HTML, plain text)
    String content = getErrorResponseContent(request, type);
    // Content-Length must count UTF-8 bytes, not characters: a message containing é has one char
    // there but two bytes.
    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
    // Set the response content
    response.resetBuffer();
    response.setContentLength(bytes.length);
    response.setCharacterEncoding("utf-8");
    response.setHeader("Cache-Control"  , "no-cache");
    response.setHeader("Expires"        , "0");
    String contentType = switch (type) {
      case JSON -> "application/json";
      case HTML -> "text/html";
      case TEXT -> "text/plain";
      // AUTO shares XML's content type, matching getErrorResponseContent, which renders AUTO with
      // toXml.
      case AUTO, XML -> "application/xml";
    };
    response.setHeader("Content-Type", contentType);
    // Write the content
    try {
      ServletOutputStream out = response.getOutputStream();
      out.write(bytes);
      out.flush();
    } catch (IOException ex) {
      // Wrapped because the doX overrides declare no checked exceptions.
      throw new UncheckedIOException("Unable to write the response", ex);
    }
  }

  private static boolean isAPIRequest(HttpServletRequest req) {
    return isAPIRequest(toRequestPath(req));
  }

  /**
   * Prefixes are matched after the site prefix has been stripped, so they are relative to the
   * application root.
   */
  private static boolean isAPIRequest(String path) {
    return path.startsWith("/api/")               || path.startsWith("/ui/api/")
        || path.startsWith("/servlet/")           || path.startsWith("/uri/")
        || path.startsWith("/docid/")             || path.startsWith("/publish/")
        || path.startsWith("/member-resource/")   || path.startsWith("/validation-report/")
        || path.startsWith("/publish-file/")      || path.startsWith("/oauth/")
        || path.startsWith("/service/");
  }

  /**
   * Uses the original request URI that the container recorded when dispatching to this error page,
   * falling back to this request's own URI. For example, with a site prefix of /app,
   * /app/api/doc.json becomes /api/doc.json. A path that does not start with the prefix is
   * returned unchanged.
   */
  private static String toRequestPath(HttpServletRequest req) {
    String path = Objects.toString(getErrorRequestUri(req), req.getRequestURI());
    String prefix = GlobalSettings.getSitePrefix();
    if (path.startsWith(prefix))
      path = path.substring(prefix.length());
    return path;
  }

  private String getErrorResponseContent(HttpServletRequest req, ResponseType type) {
    ErrorData data = getErrorData(req);
    if (type == ResponseType.JSON)
      return data.toJson();
    else if (type == ResponseType.TEXT)
      return data.toText();
    else if (type == ResponseType.HTML)
      return data.toHtml();
    return data.toXml();
  }

  /**
   * Order matters: /oauth/ forces JSON before any suffix check, and suffixes beat the Accept
   * header. The path is lowercased, so /x.JSON counts as JSON. The Accept header must equal the
   * media type exactly, so a list such as application/json, text/plain yields AUTO.
   */
  private static ResponseType guessResponseType(HttpServletRequest req) {
    String path = toRequestPath(req).toLowerCase();
    if (path.startsWith("/oauth/"))
      return ResponseType.JSON;
    if (path.endsWith(".json"))
      return ResponseType.JSON;
    else if (path.endsWith(".xml"))
      return ResponseType.XML;
    else if (path.endsWith(".html"))
      return ResponseType.HTML;
    else if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".webp"))
      return ResponseType.TEXT;
    String accept = req.getHeader("Accept");
    if ("application/xml".equals(accept)) {
      return ResponseType.XML;
    } else if ("application/json".equals(accept)) {
      return ResponseType.JSON;
    }
    // Default is the most basic since we don't know
    return ResponseType.AUTO;
  }

  private static String getErrorRequestUri(HttpServletRequest request) {
    return (String) request.getAttribute("javax.servlet.error.request_uri");
  }

  /**
   * Missing or non-Integer attributes get defaults: status 200, error id -1 meaning no id, message
   * No information, and the current request URI. With status 404 and no id attribute, the
   * renderers show 404 and leave the id out.
   */
  private static ErrorData getErrorData(HttpServletRequest request) {
    Object status  = request.getAttribute("javax.servlet.error.status_code");
    Object id      = request.getAttribute("com.obvavik.error.id");
    int    statusCode = status instanceof Integer statusInteger ? statusInteger : 200;
    int    errorId    = id     instanceof Integer idInteger     ? idInteger  :   -1;
    String message    = Objects.toString(request.getAttribute("javax.servlet.error.message"),     "No information");
    String requestUri = Objects.toString(request.getAttribute("javax.servlet.error.request_uri"), request.getRequestURI());
    return new ErrorData(statusCode, errorId, message, requestUri);
  }

  /**
   * Snapshot of one error, stamped with the time it was constructed. Every renderer reads the same
   * fields, and an errorId below zero means the id is left out of every format.
   */
  private static class ErrorData {
    private final int errorId;
    private final int statusCode;
    private final String message;
    private final String datetime;
    private final String requestUri;

    ErrorData(int statusCode, int errorId, String message, String requestUri) {
      this.statusCode = statusCode;
      this.errorId    = errorId;
      this.message    = message;
      this.datetime   = ISO8601.now();
      this.requestUri = requestUri;
    }

    /**
     * Builds the JSON into a string with Jackson's streaming generator. On IOException it logs and
     * returns whatever was written so far, which may be partial.
     */
    String toJson() {
      StringWriter out = new StringWriter();
      JsonFactory factory = new JsonFactory();
      try (JsonGenerator json = factory.createGenerator(out)) {
        json.writeStartObject();
        if (this.errorId >= 0) {
          json.writeStringField("id"      , GeneratorErrors.format(this.errorId));
        }
        json.writeNumberField(  "httpCode", this.statusCode);
        json.writeStringField(  "request" , this.requestUri);
        json.writeStringField(  "message" , this.message);
        json.writeStringField(  "datetime", this.datetime);
        json.writeStringField(  "build"   , buildNumber);
        json.writeEndObject();
        json.flush();
      } catch (IOException ex) {
        LOGGER.error("Failed to writing json", ex);
      }
      return out.toString();
    }

    /**
     * Produces an XML declaration, then an error root element carrying the id as an attribute and
     * one child element per field.
     */
    String toXml() {
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No, true);
      xml.xmlDecl();
      xml.openElement("error", true);
      if (this.errorId >= 0) {
        xml.attribute("id", GeneratorErrors.format(this.errorId));
      }
      xml.element("http-code", Integer.toString(this.statusCode));
      xml.element("request"  , this.requestUri);
      xml.element("message"  , this.message);
      xml.element("datetime" , this.datetime);
      xml.element("build"    , buildNumber);
      xml.closeElement();
      return xml.toString();
    }

    /**
     * A status of 200 means none was recorded, so the text is the message alone. Otherwise it
     * reads, for example, 404 - Not Found.
     */
    String toText() {
      return this.statusCode != 200 ? this.statusCode + " - " + this.message : this.message;
    }

    /**
     * The message and request URI come from the request and pass through makeXMLSafe before being
     * placed in markup. The id, status, timestamp and build number are inserted as they are.
     */
    String toHtml() {
      StringBuilder html = new StringBuilder();
      html.append("<!DOCTYPE html>");
      html.append("<html lang=\"en\">");
      html.append("<head>");
      html.append("  <title>").append(RuleUtils.makeXMLSafe(this.message)).append("</title>");
      html.append("  <meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" />");
      html.append("</head>");
      html.append("<body>");
      html.append("  <h1>").append(RuleUtils.makeXMLSafe(this.message)).append("</h1>\n");
      html.append("  <p>Please copy the contents of this page and send it to the system administrator");
      html.append(" of this web site, together with a description of what you where doing including");
      html.append(" anything unusual which may have caused the error.</b></p> <p><b>Thank you.</b></p>\n");
      if (this.errorId >= 0) {
        html.append("  <p><b>Error ID</b>: ").append(GeneratorErrors.format(this.errorId)).append("</p>\n");
      }
      html.append("  <p><b>HTTP Code</b>: ").append(this.statusCode).append("</p>\n");
      html.append("  <p><b>Request URI</b>: ").append(RuleUtils.makeXMLSafe(this.requestUri)).append("</p>\n");
      html.append("  <p><b>Date</b>: ").append(this.datetime).append("</p>\n");
      html.append("  <p><b>Build</b>: ").append(buildNumber).append("</p>\n");
      html.append("</body>\n");
      html.append("</html>\n");
      return html.toString();
    }

  }

}

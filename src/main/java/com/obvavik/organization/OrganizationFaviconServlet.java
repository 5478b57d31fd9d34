/*
 * Serves the organization's favicon as an SVG image. The icon is built once and kept in a single
 * in-memory cache until a client sends Cache-Control: no-cache. A GET asks getFavicon for the
 * cached icon. On a miss or reload, loadFavicon tries a custom icon from the configured global
 * template, run through an XSL stylesheet with a theme background color, and otherwise reads the
 * theme's default SVG from the web application. The response then honors If-Modified-Since, sets
 * caching headers and gzips the body when the client accepts it.
 */
package com.obvavik.organization;

import com.obvavik.base.generator.Output;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.UIConfig;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.properties.GlobalSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for generating and retrieving your organization's favicon.
 */
@Output(types = OutputType.IMAGE)
@PublicAPI(PublicAPI.Support.UNSUPPORTED)
public final class OrganizationFaviconServlet extends HttpServlet {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationFaviconServlet.class);

  /**
   * The cached favicon.
   */
  private @Nullable Favicon cache = null;

  /**
   * The HTTP Cache Control.
   */
  private static final String CACHE_CONTROL = "public max-age=604800";

  /**
   * Any failure to build the icon ends in a redirect rather than an error status, and a matching
   * If-Modified-Since date answers 304 with no body.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    // Only the exact header value no-cache forces a rebuild; a value such as "no-cache, no-store"
    // leaves the cached icon in place.
    boolean reload = "no-cache".equals(req.getHeader("Cache-Control"));

    // Get the cache
    Favicon favicon;
    try {
      favicon = getFavicon(req.getServletContext(), reload);
    } catch (Exception ex) {
      LOGGER.error("Unable to load favicon!", ex);
      // The redirect target is the same blue default SVG that getDefaultFavicon reads for the ANY
      // theme.
      wr.sendRedirect("/weborganic/ui/favicons/blue/favicon.svg");
      return;
    }

    // Check HTTP If-Modified-Since date (HTTP dates have a precision of one second)
    long since = req.getDateHeader("If-Modified-Since");
    // getDateHeader returns -1 when the header is absent, so the since > 0 test skips the check.
    // Comparison is in whole seconds: since 12345000 and lastModified 12345678 both give 12345, so
    // the reply is 304 Not Modified.
    if (since > 0 && since / 1000 == favicon.getLastModified() / 1000) {
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      res.setDateHeader("Last-Modified", favicon.lastModified);
      res.setHeader("Cache-Control", CACHE_CONTROL);
      return;
    }

    byte[] bytes = favicon.getBytes();

    // Set the HTTP HEADERS
    res.setCharacterEncoding("utf-8");
    res.setContentType("image/svg+xml");
    // Shared caches are told the body differs by Accept-Encoding, because the same URL can return
    // plain or gzip bytes.
    res.setHeader("Vary", "Accept-Encoding");
    res.setDateHeader("Last-Modified", favicon.lastModified);
    res.setHeader("Cache-Control", CACHE_CONTROL);

    // Compress the favicon if the browser accepts it
    if (HttpRequests.acceptsGZipCompression(req)) {
      // The uncompressed icon is compressed here and bytes now holds the gzip form, so the length
      // set below is the compressed size.
      bytes = ResourceCompressor.compress(favicon.getBytes());
      res.setHeader("Content-Encoding", "gzip");
    }

    // Send the data to the browser
    try {
      OutputStream out = res.getOutputStream();
      out.write(bytes);
      res.setContentLength(bytes.length);
      // Flushing commits the status, headers and body written above.
      res.flushBuffer();
    } catch (IOException ex) {
      LOGGER.error("Unable to write favicon!", ex);
      wr.sendError(ex);
    }
  }

  /**
   * @return The favicon for the organization.
   */
  private Favicon getFavicon(ServletContext context, boolean reload) throws IOException {
    // The field is read once into a local, so the null and reload checks and the final return all
    // use the same value.
    Favicon favicon = this.cache;
    if (favicon == null || reload) {
      // Load the current config to a new buffer
      Favicon latest = loadFavicon(context);

      // Update the cache only if it was modified
      if (favicon == null || !favicon.equals(latest)) {
        // Reached on first use, or when a reload produced bytes that differ from the cached icon.
        LOGGER.info("Updating favicon cache");
        this.cache = latest;
        return latest;
      }
    }
    // Returned when no reload was asked, or when the reload produced identical bytes. Keeping the
    // old object keeps its original lastModified, so Last-Modified headers and 304 answers stay
    // stable across reloads.
    return favicon;
  }

  /**
   * Theme starts at ANY and changes only when a global template is set and the organization
   * manager reports no error; in every other case the result is the blue default icon.
   */
  private static Favicon loadFavicon(ServletContext context) throws IOException {
    String globalTemplate = GlobalSettings.getGlobalTemplate("");
    UIConfig.Theme theme = UIConfig.Theme.ANY;

    // Load the custom favicon, if possible
    byte[] bytes = null;
    if (!globalTemplate.isEmpty()) {
      OrganizationManager manager = OrganizationManager.instance();
      if (!manager.hasError()) {
        UIConfig config = manager.getUIConfig();
        theme = config.getTheme();
        // A null result, from no icon configured, a missing file or a failed transform, falls
        // through to the default icon of the organization's theme.
        bytes = getCustomFavicon(context, globalTemplate, config);
      }
    }

    // Use the default favicon
    if (bytes == null) {
      bytes = getDefaultFavicon(context, theme);
    }

    return new Favicon(bytes);
  }

  private static byte[] getDefaultFavicon(ServletContext context, UIConfig.Theme theme) throws IOException {
    // ANY maps to blue; any other theme uses its lowercased enum name, so GREEN reads
    // /weborganic/ui/favicons/green/favicon.svg.
    String themeColor = theme == UIConfig.Theme.ANY ? "blue" : theme.name().toLowerCase();
    String path = "/weborganic/ui/favicons/" + themeColor + "/favicon.svg";
    LOGGER.info("Loading default favicon from {}", path);
    File iconFile = new File(context.getRealPath(path));
    // Unlike the custom path, the file's existence is not checked here; an IOException propagates
    // up to doGet, which redirects.
    return Files.readAllBytes(iconFile.toPath());
  }

  private static byte @Nullable [] getCustomFavicon(ServletContext context, String globalTemplate, UIConfig config) {
    String iconFilename = config.getIcon();
    if (iconFilename != null && !iconFilename.isEmpty()) {
      // With template "default" and icon "logo.svg" the path is
      // /WEB-INF/config/template/default/organization/style/logo.svg.
      String path = "/WEB-INF/config/template/" + globalTemplate + "/organization/style/" + iconFilename;
      LOGGER.info("Loading custom favicon from {}", path);
      File iconFile = new File(context.getRealPath(path));
      // A configured but missing file yields null instead of an error.
      if (iconFile.exists()) {
        return processFavicon(iconFile, config.getTheme());
      }
    }
    return null;
  }

  /**
   * The icon file is the XML source of the transform, so it must parse as XML, as SVG does. A
   * TransformerException is logged and turned into null, so the default icon is used instead.
   */
  private static byte @Nullable [] processFavicon(File iconFile, UIConfig.Theme theme) {
    try {
      String background = getBackground(theme);
      Transformer transformer = getFaviconTransformer();
      // The theme's color string reaches the stylesheet as its background-color parameter.
      transformer.setParameter("background-color", background);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      transformer.transform(new StreamSource(iconFile), new StreamResult(buffer));
      return buffer.toByteArray();
    } catch (TransformerException ex) {
      LOGGER.error("Unable to generate custom favicon due to {}", ex.getMessage());
    }
    return null;
  }

  /**
   * Each listed theme maps to a fixed HSL color string; ANY and any theme not listed get the
   * default string.
   */
  private static String getBackground(UIConfig.Theme theme) {
    return switch (theme) {
      case CONTRAST -> "hsl(211, 25%, 16.7%)";
      case GREEN -> "hsl(152, 73.9%, 31.6%)";
      case PURPLE -> "hsl(273, 45%, 40%)";
      case RED -> "hsl(10, 100%, 35.9%)";
      case STEEL -> "hsl(211, 28%, 37.1%)";
      case TEAL -> "hsl(180, 50%, 32%)";
      case YELLOW -> "hsl(45, 85%, 35%)";
      default -> "hsl(205, 98.9%, 37.1%)";
    };
  }

  /**
   * @return The favicon transform needed to generate the custom favicon.
   */
  private static Transformer getFaviconTransformer() throws TransformerException {
    // The stylesheet is loaded from the classpath next to this class, not from the web
    // application.
    String filepath = "/com/obvavik/organization/favicon.xsl";
    TransformerFactory factory = XMLHelpers.safeTransformerFactory();
    // If reading the stylesheet raises an IOException, including on closing the stream, the
    // factory's identity transformer is returned. That transformer copies the icon unchanged and
    // ignores the background parameter.
    try (InputStream is = OrganizationFaviconServlet.class.getResourceAsStream(filepath)) {
      return factory.newTemplates(new StreamSource(is)).newTransformer();
    } catch (IOException ex) {
      // Falling back to the standard transform implementation
      return factory.newTransformer();
    }
  }

  /**
   * A favicon and the moment it was cached.
   */
  private static final class Favicon {

    private final byte[] bytes;

    /**
     * Set at construction, so it records when the bytes were built, not when the source file
     * changed.
     */
    private final long lastModified;

    Favicon(byte[] favicon) {
      this.bytes = favicon;
      this.lastModified = System.currentTimeMillis();
    }

    public byte[] getBytes() {
      return this.bytes;
    }

    public long getLastModified() {
      return this.lastModified;
    }

    /**
     * Compares content only and ignores lastModified; this is what lets getFavicon keep the older
     * instance when a reload yields identical bytes. hashCode follows the same bytes.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Favicon favicon = (Favicon) o;
      return Arrays.equals(getBytes(), favicon.getBytes());
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(getBytes());
    }
  }
}

/*
 * Serves a favicon for the host named in a request parameter, answering from a persistent per-host
 * cache when possible and otherwise fetching the icon from that host. On a miss, the host must
 * first resolve only to public addresses. Page metadata is then read over https, falling back to
 * http, and the icon address it reports, or /favicon.ico at the root, is fetched with redirects
 * followed by hand so that each hop's host is checked again. A fetched icon must come from a 200
 * response with an image media type, be at most 128 KB and start with a recognised byte signature;
 * it may be gzip-compressed before it is cached and written. Failure paths write a generated SVG
 * fallback instead of an error, some of them cached under the host, and the fallback's shape and
 * colour separate an unreachable host from one that answered without a usable icon.
 */
package com.obvavik.url;

import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.MD5;
import com.obvavik.display.WebImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serial;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves and serves favicons (with caching and fallback behavior).
 *
 */
public class ExternalFaviconServlet extends HttpServlet {
  private static final Logger LOGGER = LoggerFactory.getLogger(ExternalFaviconServlet.class);
  /**
   * Upper bound in bytes on a downloaded icon, 131072; getBytes reads one byte past it so an
   * oversized body is detected even when no Content-Length is sent.
   */
  private static final int MAX_FAVICON_SIZE = 128 * 1024; // 128KB max

  /**
   * SVG path data drawn by FallbackImage when the host was not marked unreachable; it fits the 512
   * by 512 viewBox written there.
   */
  private static final String URL_SVG_PATH = "M 256.315 0 C 399.625 0 512 113.637 512 255.053 C 512 397.731 399.625 511.368 256.315 511.368 C 114.269 511.368 0 397.731 0 255.053 C 0 113.637 114.269 0 256.315 0 Z M 270.836 463.387 C 311.872 463.387 333.969 392.049 344.068 356.696 C 319.447 359.221 295.457 360.483 270.836 361.115 L 270.836 463.387 Z M 189.396 411.619 C 201.39 440.03 219.699 463.387 240.532 463.387 L 240.532 361.115 C 216.543 360.483 191.921 359.221 167.931 356.696 C 172.981 376.898 179.926 395.206 189.396 411.619 Z M 49.243 284.094 C 59.343 296.088 85.228 311.872 132.577 320.079 C 129.42 300.507 128.159 278.412 128.159 256.947 C 128.159 241.164 128.788 228.537 130.051 214.018 C 94.067 206.442 72.602 201.39 56.187 193.815 C 50.506 212.755 47.349 234.22 47.349 255.053 C 47.349 265.154 47.349 275.255 49.243 284.094 Z M 156.567 256.947 C 156.567 280.306 157.829 304.296 160.986 325.761 C 188.134 330.812 214.018 332.705 240.532 333.969 L 240.532 222.223 C 212.123 221.593 183.713 220.331 157.199 217.174 C 157.199 231.063 156.567 243.058 156.567 256.947 Z M 239.27 47.981 C 203.915 62.5 173.613 117.426 160.986 190.027 C 186.87 192.553 214.018 193.815 240.532 195.078 L 240.532 47.981 L 239.27 47.981 Z M 291.039 59.343 C 284.094 54.294 276.517 47.981 270.836 47.981 L 270.836 195.078 C 298.614 193.815 324.498 192.553 351.014 190.027 C 340.912 133.208 318.184 83.334 291.039 59.343 Z M 270.836 333.969 C 298.614 332.705 324.498 330.812 350.382 326.392 C 354.169 305.558 355.433 280.937 355.433 256.947 C 355.433 243.058 355.433 231.063 354.169 217.805 C 327.655 220.331 299.877 221.593 270.836 222.223 L 270.836 333.969 Z M 381.948 214.018 C 383.842 228.537 383.842 241.164 383.842 256.947 C 383.842 278.412 381.948 301.139 379.423 321.341 C 461.494 307.453 464.651 288.513 464.651 255.053 C 464.651 234.85 461.494 214.018 455.181 195.078 C 440.66 201.39 413.514 210.861 381.948 214.018 Z M 444.449 167.3 C 422.352 118.056 380.685 78.916 331.442 61.237 C 355.433 92.173 369.952 135.734 378.16 186.87 C 420.458 179.294 438.135 171.719 444.449 167.3 Z M 109.218 108.586 C 90.91 125.633 77.652 145.835 68.183 166.669 C 75.127 172.981 87.121 173.613 133.208 186.239 C 142.047 135.734 157.199 94.067 180.556 62.5 C 154.042 75.127 130.051 85.859 109.218 108.586 Z M 109.218 402.15 C 128.159 422.984 151.516 436.873 176.137 447.606 C 157.829 422.352 145.835 389.524 138.259 351.645 C 106.693 344.7 78.284 335.861 59.343 325.761 C 71.34 354.801 85.859 381.317 109.218 402.15 Z M 403.412 402.15 C 425.509 381.948 440.66 356.696 450.763 328.917 C 429.928 338.387 403.412 346.593 374.372 352.907 C 365.533 390.787 354.169 421.09 335.231 447.606 C 359.852 436.873 384.473 422.984 403.412 402.15 Z";
  /**
   * SVG path data drawn by FallbackImage for hosts marked unreachable, in the same 512 by 512
   * coordinate space.
   */
  private static final String URL_SLASH_SVG_PATH = "M 256.3 0 C 311.2 0 361.5 16.7 402.7 45.2 L 368.5 79.4 C 356.8 72 344.4 65.9 331.4 61.2 C 339.3 71.4 346.2 83 352.2 95.7 L 329.9 118 C 319.1 92.8 305.7 72.3 291 59.3 C 284.1 54.3 276.5 48 270.8 48 L 270.8 177.1 L 226 221.8 C 202.5 221.1 179.2 219.8 157.2 217.2 C 157.2 231.1 156.6 243.1 156.6 256.9 C 156.6 268 156.9 279.3 157.5 290.3 L 131.9 315.9 C 129.2 297.4 128.2 276.9 128.2 256.9 C 128.2 241.2 128.8 228.5 130.1 214 C 94.1 206.4 72.6 201.4 56.2 193.8 C 50.5 212.8 47.3 234.2 47.3 255.1 C 47.3 265.2 47.3 275.3 49.2 284.1 C 59 295.7 83.7 311 128.5 319.4 L 104.7 343.1 C 86.9 338 71.2 332.1 59.3 325.8 C 65.4 340.5 72.1 354.5 80.3 367.5 L 45.8 402 C 16.9 360.5 0 310 0 255.1 C 0 113.6 114.3 0 256.3 0 Z M 512 255.1 C 512 397.7 399.6 511.4 256.3 511.4 C 201.8 511.4 151.3 494.6 109.9 465.9 L 144.6 431.3 C 154.6 437.5 165.2 442.9 176.1 447.6 C 169.5 438.5 163.6 428.3 158.6 417.2 L 180.9 394.9 C 183.5 400.7 186.3 406.2 189.4 411.6 C 201.4 440 219.7 463.4 240.5 463.4 L 240.5 361.1 C 232.3 360.9 224 360.6 215.6 360.2 L 270.8 305 L 270.8 334 C 298.6 332.7 324.5 330.8 350.4 326.4 C 354.2 305.6 355.4 280.9 355.4 256.9 C 355.4 244.3 355.4 233.3 354.5 221.4 L 391.5 184.3 C 424.3 177.6 438.8 171.2 444.4 167.3 C 440.8 159.2 436.6 151.4 432 143.9 L 466.8 109.1 C 495.4 150.4 512 200.7 512 255.1 Z M 270.8 463.4 C 311.9 463.4 334 392 344.1 356.7 C 319.4 359.2 295.5 360.5 270.8 361.1 Z M 239.3 48 C 203.9 62.5 173.6 117.4 161 190 C 186.9 192.6 214 193.8 240.5 195.1 L 240.5 48 Z M 381.9 214 C 383.8 228.5 383.8 241.2 383.8 256.9 C 383.8 278.4 381.9 301.1 379.4 321.3 C 461.5 307.5 464.7 288.5 464.7 255.1 C 464.7 234.9 461.5 214 455.2 195.1 C 440.7 201.4 413.5 210.9 381.9 214 Z M 109.2 108.6 C 90.9 125.6 77.7 145.8 68.2 166.7 C 75.1 173 87.1 173.6 133.2 186.2 C 142 135.7 157.2 94.1 180.6 62.5 C 154 75.1 130.1 85.9 109.2 108.6 Z M 403.4 402.2 C 425.5 381.9 440.7 356.7 450.8 328.9 C 429.9 338.4 403.4 346.6 374.4 352.9 C 365.5 390.8 354.2 421.1 335.2 447.6 C 359.9 436.9 384.5 423 403.4 402.2 Z M 454.4 34.6 L 477.1 57.2 C 480.2 60.3 480.2 65.4 477.1 68.5 L 68.3 477.3 C 65.2 480.4 60.1 480.4 57 477.3 L 34.3 454.7 C 31.2 451.6 31.2 446.5 34.3 443.4 L 443.1 34.6 C 446.2 31.5 451.3 31.5 454.4 34.6 Z";

  @Serial
  private static final long serialVersionUID = 20231201L;

  /** The cache specification */
  public static final CacheSpec<String, FaviconImage> CACHE_SPEC = CacheSpec.of("external-favicons", String.class, FaviconImage.class, 1000, 48).withTimeToIdle(Duration.ofDays(30L));

  @Override
  public String getServletInfo() {
    return "Handles member profile picture.";
  }

  /**
   * Answers a favicon request. An empty or malformed hostname parameter gets an uncached
   * unreachable fallback, and a cached entry is served directly. Anything else goes to getFavicon
   * together with the cached entry, if there is one, so that the refetch can be conditional.
   * Exceptions escaping these steps are reported through WebRequest.sendError.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    String hostname = req.getParameter(StandardParameters.hostname.getName());
    try {
      URL origin = toHttpsOrigin(hostname);
      if (origin == null) {
        // Hostname invalid, return fallback
        writeFallbackNoCache(res, true);
        return;
      }

      // Start time for the Server-Timing duration reported on a cache hit.
      long start = System.currentTimeMillis();

      // Check cache (use host only as key, not full origin with scheme)
      String host = origin.getHost();
      // The cache is named external-favicons and keyed by host string, and its entries expire
      // after 30 days without access.
      PersistentCache<String, FaviconImage> cache = PersistentCache.getInstance(CACHE_SPEC);
      FaviconImage image = cache.get(host);
      // A request header of exactly no-cache bypasses the stored entry; the entry is still passed
      // on below so the upstream request can carry If-Modified-Since.
      if (image != null && !"no-cache".equals(req.getHeader("Cache-Control"))) {
        // The duration is the whole milliseconds spent on the cache lookup, for example dur=3.
        res.setHeader("Server-Timing", "cache;desc=hit;dur=" + (System.currentTimeMillis() - start));
        image.write(req, res);
        return;
      }

      // Reached on a miss, where image is null, or on a forced refresh, where it holds the stale
      // entry.
      getFavicon(req, res, hostname, image);
    } catch (Exception ex) {
      // Exceptions from cache access or from getFavicon produce an error response rather than a
      // fallback image.
      wr.sendError(ex);
    }
  }

  public void getFavicon(HttpServletRequest req, HttpServletResponse res, String host, @Nullable FaviconImage cachedImage) throws IOException {
    URL hostOrigin = toHttpsOrigin(host);
    if (hostOrigin == null || !isPublicHost(hostOrigin.getHost())) {
      writeFallbackNoCache(res, true);
      return;
    }
    // First attempt https
    String scheme = "https";
    URLMetadata metadata = URLMetadataExtractor.extractNoHostCheck(scheme + "://" + host);
    // If https does not work, try http
    if (metadata.isUnresolved()) {
      // The scheme that resolved is kept, because it is also used to build the default favicon.ico
      // address below.
      scheme = "http";
      LOGGER.debug("Downgrading to http for {}", host);
      metadata = URLMetadataExtractor.extractNoHostCheck(scheme + "://" + host);

      // If the host does not use either http or https, then do nothing
      if (metadata.isUnresolved()) {
        LOGGER.debug("Unable to connect to {}", host);
        // Cached under the host as unreachable, so later requests are answered from the cache
        // until the entry idles out or is refreshed.
        writeFallback(res, true, host);
        return;
      }

    }

    String iconUrl = metadata.getIconURL();

    if (iconUrl.isEmpty()) {
      // by default, try favicon.ico in the root folder
      iconUrl = scheme + "://" + host + "/favicon.ico";
    }

    try {
      // Any failure here, from a malformed icon address to an exception raised while fetching,
      // ends in an uncached fallback drawn as reachable, so the next request tries again.
      fetchIcon(req, res, new URI(iconUrl).toURL(), host, cachedImage);
    } catch (Exception ex) {
      writeFallbackNoCache(res, false);
    }
  }


  /**
   * Extract the favicon at the given address.
   *
   * @param req The request
   * @param iconUrl The icon address to call
   * @param host The external host
   *
   * @throws IOException If the connection can not be created
   */
  void fetchIcon(HttpServletRequest req, HttpServletResponse res, URL iconUrl, String host, @Nullable FaviconImage cachedImage) throws IOException {
    // Fetches iconUrl with redirects handled manually and writes the outcome. A 200 response with
    // an image/ media type is validated, possibly compressed, cached under host and written, and a
    // 304 with a cached entry reuses that entry. Other outcomes get a reachable fallback cached
    // under host, while an unknown host gets an unreachable fallback cached under host.
    try {
      HttpURLConnection connection;
      int httpCode;
      // Redirects are followed here, at most 5, so that the host of each one is checked too
      for (int redirects = 0; ; redirects++) {
        // Every hop, the first included, must resolve only to public addresses; a redirect toward
        // a private or local host ends the fetch with a cached fallback.
        if (!isPublicHost(iconUrl.getHost())) {
          writeFallback(res, false, host);
          return;
        }
        connection = (HttpURLConnection) iconUrl.openConnection();
        // Set the user agent and referrer
        setConnectionDefaults(connection, req);

        // Try if the image hasn't changed
        if (cachedImage != null) {
          // Conditional header built from the cached entry's timestamp; it is sent on every hop,
          // so the final server may answer 304.
          connection.addRequestProperty("If-Modified-Since", HttpRequests.toLastModified(cachedImage.getLastModified()));
        }

        // Perform the GET request
        connection.setRequestMethod("GET");
        httpCode = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        // The loop stops on a non-3xx code, on 304, on a 3xx without Location, or once redirects
        // reaches 5. For a long redirect chain, hops 0 to 4 are followed; if the sixth response is
        // still a redirect, the loop stops and that 3xx code leads to the fallback branch.
        if (httpCode < 300 || httpCode > 399 || httpCode == HttpURLConnection.HTTP_NOT_MODIFIED || location == null || redirects == 5) break;
        // The redirected connection is released before the next one is opened.
        connection.disconnect();
        iconUrl = URI.create(iconUrl.toString()).resolve(location).toURL();
      }
      String contentType = connection.getContentType();
      LOGGER.debug("Got icon {} - {}", iconUrl, httpCode);
      if (httpCode == HttpURLConnection.HTTP_OK && contentType.startsWith("image/")) {
        // An empty array means the body was over the size limit or was itself empty; both cases
        // lead to the fallback below.
        byte[] imageBytes = getBytes(connection);

        // Check if that was ok
        if (imageBytes.length == 0) {
          LOGGER.warn("Favicon too large, max={}", MAX_FAVICON_SIZE);
          writeFallback(res, false, host);
          return;
        }

        // The declared media type alone is not enough; the body's first bytes must also match a
        // known signature.
        if (!isValidImage(imageBytes)) {
          LOGGER.warn("Invalid image magic bytes for {}", iconUrl);
          writeFallback(res, false, host);
          return;
        }

        // Compression is enabled only by an Accept-Encoding header that equals exactly gzip; a
        // list such as gzip, deflate does not match.
        boolean clientSupportsGzip = "gzip".equals(req.getHeader("Accept-Encoding"));
        boolean isCompressible = contentType.contains("svg") || contentType.contains("icon") || contentType.contains("xml");

        byte[] finalBytes = imageBytes;
        boolean isGzipped = false;
        // Text-like formats over 512 bytes are compressed, while binary formats and small bodies
        // are stored as received.
        if (clientSupportsGzip && isCompressible && imageBytes.length > 512) {
          finalBytes = compress(imageBytes);
          isGzipped = true;
        }

        // HttpURLConnection reports 0 when the origin sends no Last-Modified header; this value
        // becomes the image's timestamp and drives If-Modified-Since when the entry is
        // revalidated.
        long lastModified = connection.getLastModified();
        FaviconImage image = new OriginFavicon(iconUrl, finalBytes, contentType, lastModified, isGzipped);
        // The stored entry is the same object that is written out, compressed form included.
        addToCache(host, image);
        image.write(res);
      } else if (httpCode == HttpURLConnection.HTTP_NOT_MODIFIED && cachedImage != null) {
        // Not modified, use the cached image
        cachedImage.write(res);
      } else {
        // Covers non-200 statuses, a 304 without a cached entry, a redirect left unfollowed after
        // the limit, and non-image media types.
        writeFallback(res, false, host);
      }
    } catch (UnknownHostException ex) {
      // Cache as unreachable
      writeFallback(res, true, host);
    }
  }

  /**
   * Get the image data.
   *
   * If the size is above the maximum size of the image, return an empty array
   *
   * @param connection The connection to read data from
   *
   * @return The image data
   *
   * @throws IOException When the data can not be read
   */
  private byte[] getBytes(HttpURLConnection connection) throws IOException {
    // We read the data only up to MAX_FAVICON_SIZE
    int contentLength = connection.getContentLength();
    // A declared length over the limit is rejected without reading; an absent length is reported
    // as -1 and passes on to the bounded read.
    if (contentLength > MAX_FAVICON_SIZE) {
      return new byte[0];
    }
    byte[] imageBytes;
    try (InputStream in = connection.getInputStream()) {
      // Reading at most MAX_FAVICON_SIZE + 1 bytes caps memory use and still shows whether the
      // body ran over: a 131073-byte body returns 131073 bytes and is rejected, while a
      // 131072-byte body is kept.
      imageBytes = in.readNBytes(MAX_FAVICON_SIZE + 1);
    }
    if (imageBytes.length > MAX_FAVICON_SIZE) {
      return new byte[0];
    }
    return imageBytes;
  }

  /**
   * Writes a fallback without storing it, so nothing is cached when there is no usable host key or
   * the failure may be temporary.
   */
  private void writeFallbackNoCache(HttpServletResponse res, boolean unreachable) throws IOException {
    writeFallback(res, unreachable, null);
  }

  /**
   * The unreachable flag selects the fallback's shape and colour. With a host, the fallback is
   * stored under it and replaces any earlier entry, so repeat requests get the fallback from the
   * cache.
   */
  private void writeFallback(HttpServletResponse res, boolean unreachable, @Nullable String host) throws IOException {
    // Write a fallback image rather than an error
    FaviconImage image = new FallbackImage(unreachable);
    if (host != null) {
      addToCache(host, image);
    }
    image.write(res);
  }

  /**
   * Builds an https URL from the raw hostname parameter and returns null for null or empty input,
   * or for input that does not form a valid URI or URL; no network access happens here.
   */
  private @Nullable URL toHttpsOrigin(@Nullable String hostname) {
    if (hostname == null || hostname.isEmpty())
      return null;
    try {
      return new URI("https://" + hostname).toURL();
    } catch (URISyntaxException | MalformedURLException ex) {
      LOGGER.warn("Invalid hostname {}", hostname);
      return null;
    }
  }

  /**
   * Resolves host and accepts it only if every resolved address lies outside the loopback,
   * wildcard, link-local, site-local and multicast ranges and the IPv6 unique local range
   * fc00::/7. Masking the first byte with 0xFE matches both the fc and fd prefixes. A host that
   * does not resolve is rejected.
   */
  private static boolean isPublicHost(@Nullable String host) {
    if (host == null || host.isEmpty()) return false;
    try {
      for (InetAddress address : InetAddress.getAllByName(host)) {
        if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
            || address.isSiteLocalAddress() || address.isMulticastAddress()
            || (address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC)) {
          return false;
        }
      }
      return true;
    } catch (UnknownHostException ex) {
      return false;
    }
  }

  /**
   * Redirects are switched off so that fetchIcon can check each hop itself, and both timeouts are
   * 20 seconds. The caller's User-Agent is forwarded, or a fixed browser-style string when the
   * request has none, and the Referer is this site's base URL with a trailing slash.
   */
  private static void setConnectionDefaults(HttpURLConnection connection, HttpServletRequest req) {
    connection.setInstanceFollowRedirects(false);
    connection.setDefaultUseCaches(false);
    connection.setConnectTimeout(20_000);
    connection.setReadTimeout(20_000);
    connection.addRequestProperty("Accept", "image/*");
    String userAgent = req.getHeader("User-Agent");
    if (userAgent == null) {
      userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/143.0.0.0 Safari/537.36";
    }
    connection.addRequestProperty("User-Agent", userAgent);
    connection.addRequestProperty("Referer", GlobalSettings.getBaseUrl() + "/");
  }

  /**
   * Puts the image into the shared persistent cache, overwriting any entry for the same host.
   */
  private void addToCache(String host, FaviconImage image) {
    PersistentCache<String, FaviconImage> cache = PersistentCache.getInstance(CACHE_SPEC);
    cache.put(host, image);
  }

  /**
   * Closing the GZIP stream in try-with-resources writes the gzip trailer before toByteArray is
   * read; reading any earlier would return incomplete data.
   */
  private byte[] compress(byte[] data) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(data);
    }
    return out.toByteArray();
  }

  /**
   * Checks only leading bytes, not the whole file. Bodies shorter than 4 bytes are rejected, and
   * anything beginning with < passes, so SVG and other XML are accepted without further parsing.
   */
  private boolean isValidImage(byte[] bytes) {
    if (bytes.length < 4) return false;

    // ICO: 00 00 01 00
    if (bytes[0] == 0x00 && bytes[1] == 0x00 && bytes[2] == 0x01 && bytes[3] == 0x00) return true;

    // PNG: 89 50 4E 47
    if ((bytes[0] & 0xFF) == 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E && bytes[3] == 0x47) return true;

    // GIF: 47 49 46 38
    if (bytes[0] == 0x47 && bytes[1] == 0x49 && bytes[2] == 0x46 && bytes[3] == 0x38) return true;

    // JPEG: FF D8 FF
    if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 && (bytes[2] & 0xFF) == 0xFF) return true;

    // SVG/XML: 3C (<)
    if (bytes[0] == 0x3C) return true;

    return false;
  }

  /**
   * A web image associated with a favicon
   */
  static class OriginFavicon extends FaviconImage implements WebImage, Serializable {

    @Serial
    private static final long serialVersionUID = 20231201L;

    /**
     * Body as stored (raw or gzip-compressed), the origin's media type, the final address after
     * redirects, and whether the body is compressed.
     */
    private final byte[] content;
    private final String mediaType;
    private final String url;
    private final boolean gzip;

    public OriginFavicon(URL url, byte[] content, String mediaType, long lastModified, boolean gzip) {
      // The tag passed to the superclass is the first 8 characters of the MD5 hash of the stored
      // bytes, in quotes, so identical bytes always give identical tags.
      super(lastModified, "\"" + MD5.hash(content).substring(0, 8) + "\"");
      this.url = url.toString();
      this.content = content;
      this.mediaType = mediaType;
      this.gzip = gzip;
    }

    @Override
    public void write(HttpServletResponse res) throws IOException {
      // Content-Encoding is set whenever the stored bytes are compressed, and Content-Length below
      // is the stored, possibly compressed, length.
      if (this.gzip) {
        res.setHeader("Content-Encoding", "gzip");
      }
      res.setContentType(this.mediaType);
      res.setContentLength(this.content.length);
      // The Link header names the address the icon was finally fetched from, after redirects.
      res.setHeader("Link", "<" + this.url + ">; rel=\"self\"");
      res.setDateHeader("Last-Modified", getLastModified());
      writeCommonHeaders(res);
      // default-src 'none' with sandbox stops a served SVG from loading other resources or running
      // scripts if it is opened directly.
      res.setHeader("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; sandbox");
      ServletOutputStream out = res.getOutputStream();
      out.write(this.content);
      out.flush();
    }

  }

  /**
   * A simple, fallback-svg image
   */
  static class FallbackImage extends FaviconImage implements WebImage, Serializable  {

    @Serial
    private static final long serialVersionUID = 20231201L;

    /**
     * True draws the slashed path in #ffcc00; false draws the plain path in #bfe4ff.
     */
    private final boolean unreachable;

    public FallbackImage(boolean unreachable) {
      // Both the timestamp and the tag come from the current time, so each fallback instance gets
      // its own tag even for the same flag.
      super(System.currentTimeMillis(), "\"" + MD5.hash(unreachable + Long.toString(System.currentTimeMillis())).substring(0, 8) + "\"");
      this.unreachable = unreachable;
    }

    private String getPath() {
      return this.unreachable ? URL_SLASH_SVG_PATH : URL_SVG_PATH;
    }

    private String getColor() {
      return this.unreachable ? "#ffcc00" : "#bfe4ff";
    }

    @Override
    public void write(HttpServletResponse res) throws IOException {
      res.setContentType("image/svg+xml");
      res.setDateHeader("Last-Modified", getLastModified());
      writeCommonHeaders(res);
      PrintWriter w = res.getWriter();
      w.println("<?xml version=\"1.0\"?>");
      // The viewBox matches the 512-unit coordinate space of both paths, shown as a 128 by 128
      // pixel image.
      w.println("<svg version=\"1.0\" xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 512 512\" width=\"128\" height=\"128\">");
      w.println("<path d=\"" + getPath() + "\" fill=\"" + getColor() + "\" />");
      w.println("</svg>");
      w.flush();
    }

  }

}

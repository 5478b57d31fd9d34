package com.obvavik.url;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.base.rule.HostRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;
import com.obvavik.db.util.URIs;
import com.obvavik.url.URLMetadata.URLStatus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helps in extracting metadata from URL.
 *
 */
public final class URLMetadataExtractor {

  public static final Logger LOGGER = LoggerFactory.getLogger(URLMetadataExtractor.class);
  public static final int DEFAULT_TIMEOUT_MS = 45_000;

  /**
   * Stores the last request time per lower-cased host. It holds at most 5,000 hosts, and an entry
   * unused for 10 minutes is dropped, so that host counts as never requested.
   */
  private static final Cache<String,LocalDateTime> CACHE = Caffeine.newBuilder()
      .maximumSize(5_000)
      .expireAfterAccess(10, TimeUnit.MINUTES)
      .build();

  private URLMetadataExtractor() {}

  private static void recordHostRequest(String host) {
    CACHE.put(host.toLowerCase(), LocalDateTime.now());
  }

  /**
   * Returns true when the host was requested within the last urlRequestDelay seconds. A missing or
   * non-numeric setting never delays.
   */
  public static boolean delayHostRequest(String host) {

    LocalDateTime accessed = CACHE.getIfPresent(host.toLowerCase());

    if (accessed == null) return false;

    try {
      long delay = Long.parseLong(GlobalSettings.get("urlRequestDelay"));
      LocalDateTime now = LocalDateTime.now();
      // A recorded time in the future, for example after a clock change, does not delay.
      if (now.isBefore(accessed)) return false;
      // The bound is inclusive. With a delay of 5, a request exactly 5 seconds after the last one
      // is still delayed.
      return ChronoUnit.SECONDS.between(accessed, now) <= delay;

    } catch (NumberFormatException ex) {
      LOGGER.error("Global property urlRequestDelay must be a number");

    }
    return false;
  }

  public static URLMetadata extract(String url, Database db, boolean statusOnly) {
    return statusOnly ?
        URLMetadata.status(url, checkStatus(url, db)) :
        extract(url, db);
  }

  /**
   * Check URL status without extracting metadata
   * @param url The url to check
   * @return The status
   */
  public static URLStatus checkStatus(String url, @Nullable Database db) {

    // Verify scheme (skip obvious malformed)
    if (!url.startsWith("http://") && !url.startsWith("https://"))
      return URLStatus.UNSUPPORTED_SCHEME;

    try {
      URL instance = URI.create(url).toURL();
      HttpURLConnection connection;

      URLStatus status = checkHost(instance, db);
      if (status != null) return status;

      // Open connection (caution: connectTimeout != readTimeout)
      connection = (HttpURLConnection) instance.openConnection();
      setConnectionDefaults(connection, DEFAULT_TIMEOUT_MS);
      // HEAD avoids downloading the body. Any non-200 answer is retried with GET on a fresh
      // connection, because the request method cannot be changed once a connection has been used.
      connection.setRequestMethod("HEAD");
      int httpCode = connection.getResponseCode();

      if (httpCode != 200) {
        connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        setConnectionDefaults(connection, DEFAULT_TIMEOUT_MS);
        connection.setRequestMethod("GET");
        httpCode = connection.getResponseCode();
      }

      try {

        if (httpCode == 200)              return URLStatus.OK;
        if (httpCode == 404)              return URLStatus.NOT_FOUND;
        if (httpCode == 403 || httpCode == 401) return URLStatus.REQUIRES_AUTHENTICATION;
        // 3xx only arrives here when a redirect was not followed automatically, such as one that
        // switches between http and https.
        if (httpCode >= 300 && httpCode < 400)  return URLStatus.REDIRECT;

        return URLStatus.HAS_ERROR;

      } finally {

        connection.disconnect();

      }

    } catch (MalformedURLException | IllegalArgumentException ex) {
      return URLStatus.MALFORMED;
    } catch (SSLException ex) {
      // SSLException is an IOException, so it has to be caught before IOException to be reported
      // as HAS_ERROR rather than UNREACHABLE.
      return URLStatus.HAS_ERROR;
    } catch (DatabaseException ex) {
      LOGGER.error(ex.getMessage(), ex);
      return URLStatus.HAS_ERROR;
    } catch (IOException ex) {
      return URLStatus.UNREACHABLE;
    } catch (Exception ex) {
      return URLStatus.HAS_ERROR;
    }
  }

  public static URLMetadata extract(String url, @Nullable Database db) {
    return extract(url, db, DEFAULT_TIMEOUT_MS);
  }

  public static URLMetadata extract(String url, @Nullable Database db, int timeout) {

    // Verify scheme (skip obvious malformed)
    if (!url.startsWith("http://") && !url.startsWith("https://"))
      return URLMetadata.unsupportedScheme(url);

    try {
      URL instance = URI.create(url).toURL();
      HttpURLConnection connection;

      URLStatus status = checkHost(instance, db);
      if (status != null) return URLMetadata.status(url, status);

      // Open connection (caution: connectTimeout != readTimeout)
      connection = (HttpURLConnection) instance.openConnection();
      setConnectionDefaults(connection, timeout);
      connection.setRequestMethod("GET");

      // Fetch the metadata from the response
      return fetchMetadata(connection);

    } catch (MalformedURLException | IllegalArgumentException ex) {
      return URLMetadata.malformed(url);
    } catch (UnknownHostException | SocketTimeoutException | SocketException ex) {
      return URLMetadata.unreachable(url);
    } catch (SSLException ex) {
      return URLMetadata.status(url, URLStatus.HAS_ERROR, ex.getMessage());
    } catch (DatabaseException ex) {
      LOGGER.error(ex.getMessage(), ex);
      return URLMetadata.status(url, URLStatus.HAS_ERROR, ex.getMessage());
    } catch (IOException ex) {
      return URLMetadata.status(url, URLStatus.UNREACHABLE, ex.getMessage());
    } catch (Exception ex) {
      return URLMetadata.status(url, URLStatus.HAS_ERROR, ex.getMessage());
    }
  }

  /**
   * Retrieves metadata for a given URL without the option of checking whether
   * the URL is internal. Use this method only if you know the URL is not internal.
   *
   * @param url The URL to parse
   * @return URLMetadata
   */
  public static URLMetadata extractNoHostCheck(String url) {
    // Without a database, checkHost only validates the host name and skips the virtual and
    // internal checks.
    return extract(url, null);
  }

  /**
   * Verify if we should skip the request based on host and record host request.
   *
   * @param url      The url to check
   * @return The status if the url should not be requested, or null otherwise.
   * @throws QueryFailedException If a query error occurs.
   */
  private static @Nullable URLStatus checkHost(URL url, @Nullable Database db) throws QueryFailedException {

    if (!Rules.isValidHost(url.getHost())) return URLStatus.INVALID_HOST;

    Host host = null;
    String hostname = url.getHost();

    // If database is not provided, don't try to resolve the host
    if (db != null) {
      host = HostRule.resolveHost(db, hostname);
      if (host != null) {
        if (host.isVirtual()) {
          return URLStatus.VIRTUAL;
        } else if (!host.isExternal() && url.getPath().startsWith(GlobalSettings.getSitePrefix())) {
          if (URIs.matchesPSSourcePath(url.getPath()))
            return URLStatus.PS_SOURCE;
          else
            return URLStatus.INTERNAL;
        }
      }
    }

    // When a host was resolved, its name rather than the requested hostname is the throttling key.
    // Hosts rejected above are never recorded.
    recordHostRequest(host != null ? host.getName() : hostname);
    return null;
  }

  /**
   * Set defaults for all connections
   *
   * @param connection The connection object
   */
  private static void setConnectionDefaults(HttpURLConnection connection, int timeout) {
    connection.setInstanceFollowRedirects(true);
    connection.setDefaultUseCaches(false);
    connection.setConnectTimeout(timeout);
    // The same timeout, in milliseconds, applies separately to connecting and to each read.
    connection.setReadTimeout(timeout);
    connection.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
    connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");
    // The Referer is the base URL with a trailing slash.
    connection.addRequestProperty("Referer", GlobalSettings.getBaseUrl() + "/");
  }

  /**
   * Extract metadata from the HTML page.
   *
   * @param connection HTTP connection
   * @return URLMetadata object populated with the metadata
   *
   * @throws IOException Any I/O error occurs when reading stream.
   */
  private static URLMetadata fetchMetadata(HttpURLConnection connection) throws IOException {

    Map<String, String> metadata = new HashMap<>();
    String url         = connection.getURL().toString();
    // getResponseCode sends the request, so headers, content type and length are available from
    // here on.
    int    httpCode    = connection.getResponseCode();
    String contentType = connection.getContentType();

    LOGGER.debug("Fetching metadata for {} - {}", url, httpCode);

    // Add the basic info we have so far
    metadata.put("http-code", Integer.toString(httpCode));
    // "text/html; charset=ISO-8859-1" gives media type "text/html" and charset "ISO-8859-1".
    // Without a charset parameter, utf-8 is used.
    String mediaType = toMediaType(contentType);
    String charset   = toCharset(contentType);
    if (mediaType != null) {
      metadata.put("media-type", mediaType);
    }
    // Get content length
    int size = connection.getContentLength();
    if (size >= 0) {
      // Both keys carry the same value. An unknown length (-1) is left out.
      metadata.put("size", String.valueOf(size));
      metadata.put("content-length", String.valueOf(size));
    }

    List<String> warnings = Collections.emptyList();

    // Only a 200 response has its body read. Other codes produce a status without metadata.
    if (httpCode == 200) {

      if (isHtml(contentType)) {
        // Parse html if text/html || application/xhtml+xml
        try (Reader in = new InputStreamReader(connection.getInputStream(), charset)) {
          warnings = parseHtmlContent(in, metadata, url);
        } catch (Exception ex) {
          // A parse failure keeps the metadata gathered so far and turns into a warning instead of
          // an error.
          warnings = Collections.singletonList(ex.getMessage());
        }
      }
      // Done!
      connection.disconnect();
      if (!warnings.isEmpty()) {
        return URLMetadata.warning(url, metadata, String.join(",", warnings));
      } else {
        return new URLMetadata(url, metadata);
      }

    } else if (httpCode == 404) {
      return URLMetadata.notFound(url);
    } else if (httpCode == 403 || httpCode == 401) {
      return URLMetadata.requiresAuthentication(url);
    } else if (httpCode >= 300 && httpCode < 400) {
      // This is null when the response has no Location header.
      String location = connection.getHeaderField("Location");
      return URLMetadata.redirect(url, location);
    }

    return URLMetadata.status(url, URLStatus.HAS_ERROR, "HTTP code: "+httpCode);

  }

  /**
   * @param contentType The content type
   * @return True if the content type is one we want to parse as html.
   */
  private static boolean isHtml(@Nullable String contentType) {
    if (contentType == null) return false;
    // Parse html if text/html || application/xhtml+xml
    return contentType.startsWith("text/html") || contentType.startsWith("application/xhtml+xml");
  }

  /**
   * Parse HTML or XHTML content.
   *
   * We will extract the following meta:
   *  - The title
   *  - The lang attribute of the html element as content-language
   *  - meta: attribute content for meta with an accepted name or property
   *  - link where rel is one of:
   *    + apple-touch-icon
   *    + icon
   *    + shortcut icon
   *    + fluid-icon
   *    + shortlink
   *    + canonical
   *    + license
   *
   * Duplicate meta values are merged with a comma, and values are truncated to the maximum length.
   *
   * @param reader   The reader of the input stream
   * @param metadata The metadata to add to
   * @param url      The url, used to resolve relative link references
   * @return The list of warnings
   * @throws SAXException Error while parsing the HTML
   * @throws IOException  Any I/O error occurs when reading the stream
   */
  private static List<String> parseHtmlContent(Reader reader, Map<String, String> metadata, String url) throws SAXException, IOException {
    Parser parser = new Parser();
    HTMLSchema schema = new HTMLSchema();
    HtmlHandler handler = new HtmlHandler(url, metadata);
    parser.setProperty(Parser.schemaProperty, schema);
    parser.setFeature(Parser.ignoreBogonsFeature, true);
    parser.setContentHandler(handler);
    parser.parse(new InputSource(reader));
    return handler.warnings;
  }

  /**
   * SAX Handler used to extract metadata from the HTML page.
   */
  private static class HtmlHandler extends DefaultHandler {

    private final String url;
    private final Map<String, String> metadata;
    private @Nullable StringBuilder title = null;
    private final List<String> warnings = new ArrayList<>();
    private static final int MAX_LENGTH = 1024;

    HtmlHandler(String url, Map<String, String> metadata) {
      this.url = url;
      this.metadata = metadata;
    }

    /**
     * Only the first title element is used, and only if no meta named or with property "title"
     * came before it.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      if ("html".equalsIgnoreCase(localName)) {

        // lang
        if (atts.getValue("lang") != null) {
          String lang = atts.getValue("lang");
          // For example, "en-GB" is accepted, while "en_GB" is ignored with a warning.
          if (lang.matches("^([a-zA-Z0-9\\s,-])*$") && lang.length() < MAX_LENGTH)
            metadata.put("content-language", atts.getValue("lang"));
          else {
            warnings.add("Ignored invalid lang value");
          }
        }

      } else if ("title".equalsIgnoreCase(localName) && metadata.get("title") == null) {

        // use title element only if no title was specified yet
        this.title = new StringBuilder();

      } else if ("meta".equalsIgnoreCase(localName)) {

        // A meta tag with both name and property stores its content under both lower-cased keys.
        String value = atts.getValue("content");
        // don't make sense to have anything if no content
        if (value == null || value.isEmpty()) return;

        String name = atts.getValue("name");
        if (acceptMeta(name)) {
          putOrMerge(name.toLowerCase(), value.trim());
        }

        String property = atts.getValue("property");
        if (acceptMeta(property)) {
          putOrMerge(property.toLowerCase(), value.trim());
        }

      } else if ("link".equalsIgnoreCase(localName)) {
        String rel = atts.getValue("rel");
        String href = atts.getValue("href");
        String sizes = atts.getValue("sizes");
        // acceptLink is false for a null rel, so rel is non-null below.
        if (acceptLink(rel) && href != null && !href.isEmpty()) {
          try {
            href = fixHref(href, url); // resolve relative and protocol-relative references
            if (sizes != null && !sizes.isEmpty()) {
              // For rel="icon" sizes="16x16 32x32", this stores icon-16x16 and icon-32x32 with the
              // same href. Plain "icon" is set only if it is absent, while an unsized link always
              // overwrites it.
              for (String size : sizes.toLowerCase().split("\\s+")) {
                metadata.put(rel.toLowerCase() + "-" + size, href);
              }
              // only non-sized version if we don't have it yet
              if (!metadata.containsKey(rel.toLowerCase())) {
                metadata.put(rel.toLowerCase(), href);
              }
            } else {
              metadata.put(rel.toLowerCase(), href);
            }
          } catch (IllegalArgumentException ex) {
            // URI.create and resolve in fixHref throw IllegalArgumentException for malformed
            // references.
            warnings.add("Ignoring invalid href '"+href+"' in link metadata.");
          }
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("title".equalsIgnoreCase(localName) && title != null) {
        // Whitespace is collapsed, so "  A\n  B " becomes "A B".
        String actualTitle = title.toString().trim().replaceAll("\\s+", " ");
        if (actualTitle.length() > MAX_LENGTH) {
          warnings.add("The title was truncated");
          metadata.put("title", actualTitle.substring(0, MAX_LENGTH));
        } else {
          metadata.put("title", actualTitle);
        }
        // Cleared so text outside the title is no longer collected.
        title = null;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (title != null) {
        // The parser may deliver the title text in several chunks.
        title.append(ch, start, length);
      }
    }

    private void putOrMerge(String key, String value) {
      // A new key is refused once the map holds more than 1024 entries. The check also blocks
      // merging into keys that already exist.
      if (metadata.size() > MAX_LENGTH) {
        warnings.add("Ignored additional metadata, reached max allowed keys");
      } else if (key.length() > MAX_LENGTH) {
        warnings.add("Ignored metadata key (too long)");
      } else {
        String val = value;
        if (value.length() > MAX_LENGTH) {
          val = value.substring(0, MAX_LENGTH);
          warnings.add("Value for '"+key+"' was truncated.");
        }
        // Repeated keys are joined. "a" followed by "b" gives "a,b", and a result longer than 1024
        // is cut to 1024 with one warning per key.
        metadata.merge(key, val, (oldValue, newValue) -> {
          if (oldValue.length() + newValue.length() + 1 > MAX_LENGTH) {
            String warning = "Value for '"+key+"' was truncated.";
            // this could occur repetitively, so prevents that.
            if (!warnings.contains(warning)) {
              warnings.add(warning);
            }
            return (oldValue+","+newValue).substring(0, MAX_LENGTH);
          }
          return oldValue + "," + newValue;
        });
      }
    }

    /**
     * Exact names are compared ignoring case, while the csrf- and msapplication- prefixes are
     * case-sensitive.
     */
    private static boolean acceptMeta(@Nullable String name) {
      if (name == null) return false;

      if ("google-site-verification".equalsIgnoreCase(name)) return false;
      if ("baidu-site-verification".equalsIgnoreCase(name))  return false;
      // Bing
      if ("msvalidate.01".equalsIgnoreCase(name))            return false;
      // Pinterest
      if ("p:domain_verify".equalsIgnoreCase(name))          return false;
      if ("viewport".equalsIgnoreCase(name))                 return false;
      if ("referrer".equalsIgnoreCase(name))                 return false;
      if ("robots".equalsIgnoreCase(name))                   return false;

      // Anything else should be accepted. But then there's just way too much/useless metadata.
      if (name.startsWith("csrf-"))                          return false;
      if (name.startsWith("msapplication-"))                 return false;

      return true;
    }

    private static boolean acceptLink(String rel) {
      return "apple-touch-icon".equalsIgnoreCase(rel)
          || "icon".equalsIgnoreCase(rel)
          || "shortcut icon".equalsIgnoreCase(rel)
          || "fluid-icon".equalsIgnoreCase(rel)
          || "shortlink".equalsIgnoreCase(rel)
          || "canonical".equalsIgnoreCase(rel)
          || "license".equalsIgnoreCase(rel);
    }

    private static String fixHref(String href, String url) {
      if (!href.startsWith("http://") && !href.startsWith("https://")) {
        if (href.startsWith("//")) {
          String scheme = url.substring(0, url.indexOf(':')+1);
          return scheme + href;
        }
        // Resolve relative references against the page URL
        return URI.create(url).resolve(href).toString();
      }
      return href;
    }

  }

  private static @Nullable String toMediaType(@Nullable String contentType) {
    // "text/html; charset=utf-8" gives "text/html". A value without a semicolon is returned whole,
    // and null stays null.
    if (contentType != null && contentType.indexOf(';') != -1) return contentType.substring(0, contentType.indexOf(';'));
    return contentType;
  }

  private static String toCharset(@Nullable String contentType) {
    if (contentType != null) {
      // Accepts a bare token or a double-quoted token, and strips the quotes from the result.
      Matcher matcher = Pattern.compile("charset=(([^()<>@,;:\"/\\[\\]?.=\\s]+)|(\"[^()<>@,;:\"/\\[\\]?.=\\s]+\"))",Pattern.CASE_INSENSITIVE).matcher(contentType);
      if (matcher.find()) {
        return matcher.group(1).replace("\"", "");
      }
    }
    return "utf-8";
  }

}

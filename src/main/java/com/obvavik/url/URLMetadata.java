package com.obvavik.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.cache.CacheElement;
import com.obvavik.base.cache.CacheElementBase;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.url.URLConfig;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Webpage metadata and resolved URL
 *
 */
public final class URLMetadata extends CacheElementBase implements CacheElement, Serializable {
  /**
   * The offset is optional in the pattern, and "uuuu" is the proleptic year, which differs from
   * "yyyy" only before year 1.
   */
  private static final DateTimeFormatter ISO8601_DATETIME =
      DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[xxx]");

  /**
   * Serial version UID for serialization, date: YYYYMMDD.
   */
  private static final long serialVersionUID = 20260318L;

  /**
   * Resolution status.
   *
   */
  public enum URLStatus {
    HAS_ERROR, INTERNAL, INVALID_HOST, MALFORMED, NOT_FOUND, OK, PS_SOURCE,
    REDIRECT, REQUIRES_AUTHENTICATION, UNREACHABLE, UNSUPPORTED_SCHEME, VIRTUAL,
    WARNING
  }

  private final String url;
  private final Map<String, String> metadata;
  private final URLStatus status;
  private final OffsetDateTime retrieved;
  /**
   * The status builder records "Unknown" when no error is given.
   */
  private final @Nullable String error;

  // Not final because may be overwritten after creation
  private @Nullable String urlType = null;

  /**
   * Creates a new empty metadata info for a page.
   *
   * @param url    The URL
   * @param data   Resolved URL and metadata if any
   * @param status Resolution status
   * @param err    Error
   */
  private URLMetadata(String url, Map<String, String> data, URLStatus status, @Nullable String err) {
    this.url = url;
    this.metadata = data;
    this.status = status;
    // The retrieval time is the moment the object is built, not the time of the request.
    this.retrieved = OffsetDateTime.now();
    this.error = err;
  }

  /**
   * Creates an instance.
   *
   * @param url  the resolved URL
   * @param meta The extracted metadata
   */
  public URLMetadata(String url, Map<String, String> meta) {
    this(url, meta, URLStatus.OK, null);
  }

  // Static builders

  /**
   * @param url    The URL
   * @param status The status
   * @param error  The error
   *
   * @return A URLMetadata instance with the given status
   */
  public static URLMetadata status(String url, URLStatus status, @Nullable String error) {
    // The metadata map is empty and immutable, so every lookup falls back to defaults.
    return new URLMetadata(url, Map.of(), status, error == null ? "Unknown" : error);
  }

  /**
   * @param url    The URL
   * @param status The status
   *
   * @return A URLMetadata instance with the given status
   */
  public static URLMetadata status(String url, URLStatus status) {
    return new URLMetadata(url, Map.of(), status, null);
  }

  /**
   * @param url The URL
   *
   * @return A URLMetadata instance with the internal status
   */
  public static URLMetadata internal(String url) {
    return new URLMetadata(url, Map.of(), URLStatus.INTERNAL, null);
  }

  /**
   * @param url The URL
   *
   * @return A URLMetadata instance with the PS source status
   */
  public static URLMetadata psSource(String url) {
    return new URLMetadata(url, Map.of(), URLStatus.PS_SOURCE, null);
  }

  /**
   * @param url The URL
   *
   * @return A URLMetadata instance with the virtual status
   */
  public static URLMetadata virtual(String url) {
    return new URLMetadata(url, Map.of(), URLStatus.VIRTUAL, null);
  }

  /**
   * @param url The URL
   *
   * @return A URLMetadata instance with the unsupported scheme status
   */
  public static URLMetadata unsupportedScheme(String url) {
    return new URLMetadata(url, Map.of(), URLStatus.UNSUPPORTED_SCHEME, null);
  }

  /**
   * @param url The URL
   *
   * @return A URLMetadata instance with the malformed URL status
   */
  public static URLMetadata malformed(String url) {
    return new URLMetadata(url, Map.of(), URLStatus.MALFORMED, null);
  }

  /**
   * @param url The URL
   *
   * @return A URLMetadata instance with the not found status
   */
  public static URLMetadata notFound(String url) {
    return new URLMetadata(url, Map.of(), URLStatus.NOT_FOUND, null);
  }

  /**
   * @param url The URL
   *
   * @return A URLMetadata instance with the has error status
   */
  public static URLMetadata hasError(String url) {
    return new URLMetadata(url, Map.of(), URLStatus.HAS_ERROR, null);
  }

  /**
   * @param url The URL
   *
   * @return A URLMetadata instance with the requires authentication status
   */
  public static URLMetadata requiresAuthentication(String url) {
    return new URLMetadata(url, Map.of(), URLStatus.REQUIRES_AUTHENTICATION, null);
  }

  /**
   * @param url The URL
   *
   * @return A URLMetadata instance with the unreachable status
   */
  public static URLMetadata unreachable(String url) {
    return new URLMetadata(url, Map.of(), URLStatus.UNREACHABLE, null);
  }

  /**
   * @param url      The URL
   * @param location The redirect location
   *
   * @return A URLMetadata instance with the redirect status
   */
  public static URLMetadata redirect(String url, @Nullable String location) {
    Map<String, String> map = location != null ? Map.of("location", location) : Map.of();
    return new URLMetadata(url, map, URLStatus.REDIRECT, null);
  }

  /**
   * @param url      The URL
   * @param metadata The metadata
   * @param error    The error
   *
   * @return A URLMetadata instance with the warning status
   */
  public static URLMetadata warning(String url, Map<String, String> metadata, String error) {
    return new URLMetadata(url, metadata, URLStatus.WARNING, error);
  }

  // Methods

  /**
   * When the resolution status is malformed
   *
   * @return true if the URL is malformed
   */
  public boolean isMalformed() {
    return this.status == URLStatus.MALFORMED;
  }

  /**
   * When the resolution status is unreachable
   *
   * @return true if the URL is unreachable
   */
  public boolean isUnresolved() {
    // Only UNREACHABLE counts as unresolved; NOT_FOUND and the other failure statuses do not.
    return this.status == URLStatus.UNREACHABLE;
  }

  /**
   * When the resolution status is unsupported scheme
   *
   * @return true if not one of the supported schemes
   */
  public boolean hasUnsupportedScheme() {
    return this.status == URLStatus.UNSUPPORTED_SCHEME;
  }

  /**
   * @return the time at which the metadata was retrieved
   */
  public OffsetDateTime getRetrieved() {
    return this.retrieved;
  }

  /**
   * @return The site name if any, an empty string otherwise
   */
  public String getSiteName() {
    String siteName = this.metadata.get("og:site_name");
    if (siteName == null) {
      try {
        // Falls back to the URL host; an unparseable URL gives an empty string. getHost can return
        // null, for example for an opaque URI.
        siteName = URI.create(this.url).getHost();
      } catch (IllegalArgumentException ex) {
        return "";
      }
    }
    return Objects.toString(siteName, "");
  }

  /**
   * Get the title
   *
   * @return The title if any, an empty string otherwise
   */
  public String getTitle() {
    // Lookup order is twitter, then og, then dc, then the plain name; the first key present wins
    // even when its value is empty.
    String title = this.metadata.get("twitter:title");
    if (title == null) {
      title = this.metadata.get("og:title");
    }
    if (title == null) {
      title = this.metadata.get("dc.title");
    }
    if (title == null) {
      title = this.metadata.get("title");
    }
    return Objects.toString(title, "");
  }

  /**
   * Get the description
   *
   * @return The description if any, an empty string otherwise
   */
  public String getDescription() {
    String description = this.metadata.get("twitter:description");
    if (description == null) {
      description = this.metadata.get("og:description");
    }
    if (description == null) {
      description = this.metadata.get("dc.description");
    }
    if (description == null) {
      description = this.metadata.get("dc.description.abstract");
    }
    if (description == null) {
      description = this.metadata.get("description");
    }
    return Objects.toString(description, "");
  }

  /**
   * Get the canonical
   *
   * @return The canonical if any, an empty string otherwise
   */
  public String getCanonical() {
    String canonical = this.metadata.get("canonical");
    if (canonical == null) {
      canonical = this.metadata.get("twitter:url");
    }
    if (canonical == null) {
      canonical = this.metadata.get("og:url");
    }
    return Objects.toString(canonical, "");
  }

  /**
   * Get the resolved media type
   *
   * @return The resolved mediatype if any, null otherwise
   */
  public @Nullable String getMediatype() {
    return this.metadata.get("media-type");
  }

  /**
   * Get the resolved size. If not found return -1 instead of null.
   *
   * @return The resolved size if any, -1 otherwise
   */
  public int getSize() {
    String size = this.metadata.get("size");
    // Only plain digit strings are accepted. Integer.parseInt throws for values above
    // Integer.MAX_VALUE, for example "3000000000", and that exception is not caught here.
    return size != null && size.matches("^\\d+$") ? Integer.parseInt(size) : -1;
  }

  /**
   * Get the resolution status.
   *
   * @return The resolution status
   */
  public URLStatus getStatus() {
    return this.status;
  }

  /**
   * Get the image url
   *
   * @return The image url if any, an empty string otherwise
   */
  public String getImageURL() {
    String image = this.metadata.get("twitter:image");
    if (image == null) {
      image = this.metadata.get("twitter:image:src");
    }
    if (image == null) {
      image = this.metadata.get("og:image");
      if (image != null) {
        int endOfFirstImage = image.indexOf(",http");
        if (endOfFirstImage > 0) {
          image = image.substring(0, endOfFirstImage);
        }
      }
    }
    return Objects.toString(image, "");
  }

  /**
   * Get the icon url
   *
   * @return The icon url if any, an empty string otherwise
   */
  public String getIconURL() {
    String icon = this.metadata.get("shortcut icon");
    if (icon == null) {
      icon = this.metadata.get("icon");
    }
    if (icon == null) {
      icon = this.metadata.get("apple-touch-icon");
    }
    if (icon == null) {
      icon = this.metadata.get("msapplication-tileimage");
    }
    return Objects.toString(icon, "");
  }

  /**
   * @return All metadata
   */
  public Map<String, String> getData() {
    return this.metadata;
  }

  /**
   * Guess the Url Type and store it internally
   */
  public void guessUrlType() {
    // We need a URL object to resolve the config
    try {
      URL urlInstance = new URI(url).toURL();
      URLConfig config = URLUtils.findURLConfig(urlInstance, null, this.getMediatype());
      if (config != null) {
        // urlType stays null when there is no config or the URL cannot be parsed, so print leaves
        // out the url-type field.
        this.urlType = config.getURLType();
      }
    } catch (FoundationException | URISyntaxException | MalformedURLException ex) {
      // Leave null
    }
  }

  /**
   * Print the metadata to JSON or XML.
   *
   * @param out the printer
   */
  public void print(UniversalPrinter out) {
    out.startObject("url-source-metadata");

    out.field("url", this.url);
    out.field("status", this.status.toString().toLowerCase());
    out.field("retrieved", this.getRetrieved().format(ISO8601_DATETIME));
    out.field("title", this.getTitle());
    out.field("description", this.getDescription());
    out.field("image", this.getImageURL());
    out.field("icon", this.getIconURL());
    out.field("site-name", this.getSiteName());
    out.field("canonical", this.getCanonical());
    if (this.urlType != null) {
      out.field("url-type", this.urlType);
    }
    if (this.error != null) {
      out.field("error", this.error);
    }

    out.startCollection("meta", OutputPrinter.CollectionOption.JSON_ONLY);
    // The entries are sorted by key so that the output order is stable whatever the map type.
    List<Map.Entry<String, String>> entries = new ArrayList<>(this.metadata.entrySet());
    entries.sort(Map.Entry.comparingByKey());
    for (var entry:entries) {
      out.startObject("meta");
      out.field("name", entry.getKey());
      out.field("value", entry.getValue());
      out.endObject();
    }
    out.endCollection();

    out.endObject();
  }
}

package com.obvavik.db.util;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import org.jspecify.annotations.Nullable;

/**
 * Helpers for URIs.
 */
public final class URIs {

  private URIs() {
  }

  /**
   * @param uri a URI, may be null
   * @return {@code true} if it is an external URL (flagged external, or on an external host)
   */
  public static boolean isExternal(@Nullable URI uri) {
    if (uri == null) return false;
    // The URI's own flag decides first; the host is checked only when that flag is not set.
    if (uri.isExternal()) return true;
    Host host = uri.getHost();
    return host != null && host.isExternal();
  }

  /**
   * @param uri a URI
   * @return the full URL: scheme, host, port unless it is the default for the scheme, path
   */
  public static String getURIString(URI uri) {
    String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
    StringBuilder url = new StringBuilder(scheme).append("://");
    Host host = uri.getHost();
    if (host != null) url.append(host.getName());
    Integer port = uri.getPort();
    if (port != null && port > 0 && !(("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443))) {
      url.append(':').append(port);
    }
    if (uri.getPath() != null) url.append(uri.getPath());
    return url.toString();
  }

  /**
   * @param uri a URI
   * @return {@code true} if the URL can be fetched and indexed: an external http(s) URL that is not archived
   */
  public static boolean canBeIndexedAsURL(URI uri) {
    String scheme = uri.getScheme();
    // A null scheme fails this check, though getURIString writes it as http.
    return isExternal(uri) && !uri.isArchived() && !uri.isFolder()
        && ("http".equals(scheme) || "https".equals(scheme));
  }

  /**
   * @param path the path of a URL on this server
   * @return {@code true} if it is under the site prefix, where the documents are served
   */
  public static boolean matchesPSSourcePath(@Nullable String path) {
    if (path == null) return false;
    String prefix = GlobalSettings.getSitePrefix();
    // The added "/" keeps "/psx/a" from matching prefix "/ps" and rejects the bare prefix.
    return path.startsWith(prefix + "/");
  }
}

package com.obvavik.common.util;

import java.util.Locale;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Rules on URL parts: default ports and valid host names.
 */
public final class Rules {

  /** A DNS host name (RFC 1123): dot-separated labels of letters, digits and inner hyphens. */
  private static final Pattern HOSTNAME = Pattern.compile(
      "(?i)(?=.{1,253}$)[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*\\.?");

  /** An IPv4 address in dotted decimal form. */
  private static final Pattern IPV4 = Pattern.compile(
      "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

  /** An IPv6 address between square brackets, as written in URLs. */
  private static final Pattern IPV6 = Pattern.compile("\\[[0-9a-fA-F:.]{2,45}]");

  private Rules() {
  }

  /**
   * @param scheme the URL scheme, for example "http"
   * @return the default port of the scheme (80 for http, 443 for https, 21 for ftp), or -1 if
   *         unknown
   */
  public static int getDefaultPort(@Nullable String scheme) {
    if (scheme == null) return -1;
    // Lower-casing with Locale.ROOT keeps the match independent of the default locale: under a
    // Turkish locale, "HTTP" would otherwise not become "http".
    return switch (scheme.toLowerCase(Locale.ROOT)) {
      case "http", "ws" -> 80;
      case "https", "wss" -> 443;
      case "ftp" -> 21;
      default -> -1;
    };
  }

  /**
   * @param host the host part of a URL
   * @return <code>true</code> if it is a valid DNS host name, IPv4 address or bracketed IPv6
   *         address
   */
  public static boolean isValidHost(@Nullable String host) {
    if (host == null || host.isEmpty()) return false;
    return IPV4.matcher(host).matches() || IPV6.matcher(host).matches() || HOSTNAME.matcher(host).matches();
  }

}

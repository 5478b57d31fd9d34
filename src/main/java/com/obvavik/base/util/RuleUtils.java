package com.obvavik.base.util;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Small rules shared by the business rules: file and folder names, URL encoding, passwords.
 */
public final class RuleUtils {

  /** Characters not allowed in a file name (besides control characters). */
  private static final String NON_FILENAME_CHARS = "\\/:*?\"<>|#%&{}$!'@+`=";

  /** Characters that a generated password is made of (no look-alike characters). */
  private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  /** Default length of a generated password. */
  private static final int DEFAULT_PASSWORD_LENGTH = 10;

  /** Extensions that only administrators may upload. */
  private static final List<String> FORBIDDEN_EXTENSIONS = List.of(
      "exe", "bat", "cmd", "com", "sh", "jsp", "jspx", "class", "jar", "war", "dll", "so", "msi", "ps1", "vbs");

  /**
   * One SecureRandom instance is shared by every call; SecureRandom may be used from several
   * threads.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private RuleUtils() {
  }

  /**
   * @param value        a value that may be null or empty
   * @param defaultValue the value to use instead
   * @return the value, or the default when the value is null or empty
   */
  public static String defaultValue(@Nullable String value, String defaultValue) {
    // Only null and "" fall back; a blank string such as " " is returned as it is.
    return value == null || value.isEmpty() ? defaultValue : value;
  }

  /**
   * @return the file extensions (lower case, without dot) that only administrators may upload
   */
  public static Collection<String> forbiddenUploadExtensions() {
    // List.of is unmodifiable, so callers get an UnsupportedOperationException if they try to
    // change it.
    return FORBIDDEN_EXTENSIONS;
  }

  /**
   * Makes an empty fragment of the same element and attributes as the given fragment XML.
   *
   * @param fragment the XML of a fragment
   * @return the same start tag with no content
   */
  public static String generateEmptyFragment(String fragment) {
    // This finds the first start tag. "<?xml" and "<!--" do not match because the name must start
    // with a word character, colon or hyphen. For example, '<fragment id="2"
    // type="x"><para>t</para></fragment>' gives '<fragment id="2" type="x"/>'.
    Matcher m = Pattern.compile("<([\\w:-]+)([^>]*?)/?>").matcher(fragment);
    // Text with no start tag at all gets a bare fragment element.
    if (!m.find()) return "<fragment/>";
    // A trailing '/' in the captured attributes is dropped so the result does not end in "//>".
    String attributes = m.group(2).endsWith("/") ? m.group(2).substring(0, m.group(2).length() - 1) : m.group(2);
    return "<" + m.group(1) + attributes + "/>";
  }

  /**
   * @return a random password of the default length
   */
  public static String generatePassword() {
    return generatePassword(DEFAULT_PASSWORD_LENGTH);
  }

  /**
   * @param length the number of characters
   * @return a random password with at least one digit, one lower and one upper case letter
   */
  public static String generatePassword(int length) {
    // Lengths below 4 are raised to 4; a password needs at least three characters to hold a digit,
    // a lower case letter and an upper case letter.
    int len = Math.max(length, 4);
    // The whole password is redrawn until it has all three classes. Rejecting and redrawing keeps
    // every accepted password equally likely.
    while (true) {
      StringBuilder pwd = new StringBuilder(len);
      for (int i = 0; i < len; i++) pwd.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
      String p = pwd.toString();
      if (p.chars().anyMatch(Character::isDigit) && p.chars().anyMatch(Character::isLowerCase)
          && p.chars().anyMatch(Character::isUpperCase)) return p;
    }
  }

  /**
   * @param mediaType a media type, parameters allowed
   * @return whether the media type is XML (text/xml, application/xml or any +xml)
   */
  public static boolean isXMLMediaType(@Nullable String mediaType) {
    if (mediaType == null) return false;
    String mt = mediaType.split(";")[0].trim().toLowerCase();
    return "text/xml".equals(mt) || "application/xml".equals(mt) || mt.endsWith("+xml");
  }

  /**
   * @param text any text
   * @return the text with the XML special characters escaped
   */
  public static String makeXMLSafe(@Nullable String text) {
    // Null becomes "", so callers can append the result without checking.
    if (text == null) return "";
    StringBuilder out = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '&' -> out.append("&amp;");
        case '"' -> out.append("&quot;");
        // Both kinds of quote are escaped, so the result can go inside attribute values delimited
        // either way.
        case '\'' -> out.append("&#39;");
        default -> {
          // Control characters other than tab, LF and CR are dropped, because XML 1.0 does not
          // allow them.
          if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') out.append(c);
        }
      }
    }
    return out.toString();
  }

  /**
   * @param name a file name
   * @return the name with every character not allowed in a file name replaced by '_'
   */
  public static String replaceNonFilenameChars(String name) {
    return toValidFilename(name, '_');
  }

  /**
   * @param name a folder name, or null
   * @return the name with every character not allowed in a folder name (slashes included) replaced by '_',
   *         null for null
   */
  public static @Nullable String replaceNonFolderChars(@Nullable String name) {
    // This gives the same result as replaceNonFilenameChars, since '/' and '\' are already in the
    // forbidden set.
    return name == null ? null : toValidFilename(name, '_');
  }

  /**
   * @param path a folder path
   * @return the path with every character not allowed in a folder name replaced by '_', slashes kept
   */
  public static String replaceNonFolderCharsKeepSlashes(String path) {
    StringBuilder out = new StringBuilder();
    // The limit -1 keeps empty segments, so "a//b/" keeps both its double slash and its trailing
    // slash.
    String[] parts = path.split("/", -1);
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) out.append('/');
      out.append(toValidFilename(parts[i], '_'));
    }
    return out.toString();
  }

  /**
   * @param name        a file name
   * @param replacement the character that replaces each character not allowed
   * @return a valid file name
   */
  public static String toValidFilename(String name, char replacement) {
    StringBuilder out = new StringBuilder(name.length());
    for (char c : name.toCharArray()) {
      // Each forbidden character is replaced by exactly one character, so the length never
      // changes: "a:b?.txt" gives "a_b_.txt". Control characters below 0x20 are replaced too.
      out.append(c < 0x20 || NON_FILENAME_CHARS.indexOf(c) >= 0 ? replacement : c);
    }
    return out.toString();
  }

  /**
   * Percent-encodes each segment of a decoded file path as a URI path (UTF-8), keeping slashes.
   *
   * @param path a decoded path
   * @return the encoded path
   */
  public static String urlEncodeFilepath(String path) {
    StringBuilder out = new StringBuilder();
    // Each UTF-8 byte is encoded on its own: "é" gives "%C3%A9", and a space gives "%20".
    for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
      int c = b & 0xff;
      // The c < 0x80 test is needed because Character.isLetterOrDigit would accept byte values
      // such as 0xE9 as Latin-1 letters.
      if (c < 0x80 && (Character.isLetterOrDigit(c) || "/-._~!$'()*,;:@".indexOf(c) >= 0)) {
        out.append((char) c);
      } else {
        // Character.forDigit returns lower case hex digits, so they are upper-cased here.
        out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
          .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
      }
    }
    return out.toString();
  }

  /**
   * Encodes and normalizes a URL, keeping its query.
   *
   * @param url the URL as typed
   * @return the normalized URL
   * @throws MalformedURLException if it is not a URL
   */
  public static URL urlEncodeNormalize(String url) throws MalformedURLException {
    return urlEncodeNormalize(url, true);
  }

  /**
   * Encodes and normalizes a URL: lower case scheme and host, default port removed, path percent-encoded
   * (characters already escaped stay so), '..' and '.' segments resolved.
   *
   * @param url        the URL as typed
   * @param keepQuery  whether to keep the query part
   * @return the normalized URL
   * @throws MalformedURLException if it is not a URL
   */
  public static URL urlEncodeNormalize(String url, boolean keepQuery) throws MalformedURLException {
    // An unknown protocol or malformed text throws MalformedURLException here.
    URL u = new URL(url.trim());
    String protocol = u.getProtocol().toLowerCase();
    String host = u.getHost().toLowerCase();
    int port = u.getPort() == u.getDefaultPort() ? -1 : u.getPort();
    String path = u.getPath().isEmpty() ? "/" : encodeKeepingEscapes(u.getPath());
    try {
      // normalize resolves "." and ".." segments, so "/a/./b/../c" gives "/a/c". getRawPath keeps
      // the percent escapes as they are.
      path = new URI(path).normalize().getRawPath();
    } catch (URISyntaxException ex) {
      // keep the path as encoded
    }
    StringBuilder file = new StringBuilder(path);
    if (keepQuery && u.getQuery() != null) file.append('?').append(encodeKeepingEscapes(u.getQuery()));
    // The fragment is kept even when keepQuery is false.
    if (u.getRef() != null) file.append('#').append(encodeKeepingEscapes(u.getRef()));
    // A port of -1 here means the URL uses its protocol's default port.
    return new URL(protocol, host, port, file.toString());
  }

  /**
   * Encodes the characters not allowed in a URL, leaving existing escapes.
   */
  private static String encodeKeepingEscapes(String s) {
    // A '%' followed by two hex digits is kept as an escape; any other '%' becomes "%25". For
    // example, "a b%20c%zz" gives "a%20b%20c%25zz".
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < bytes.length; i++) {
      int c = bytes[i] & 0xff;
      // The bounds test makes a '%' within the last two bytes count as a literal, not an escape.
      boolean escape = c == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
      // Non-ASCII bytes, space, control characters and the characters "<>\^`{|} are escaped.
      if (escape || c < 0x80 && c > 0x20 && "\"<>\\^`{|}".indexOf(c) < 0 && c != '%') {
        out.write(c);
      } else {
        String hex = String.format("%%%02X", c);
        out.writeBytes(hex.getBytes(StandardCharsets.US_ASCII));
      }
    }
    // Every byte written is ASCII, so decoding as UTF-8 cannot change the text.
    return out.toString(StandardCharsets.UTF_8);
  }

  private static boolean isHex(byte b) {
    // A byte at 0x80 or above widens to a negative int, for which Character.digit returns -1.
    return Character.digit(b, 16) >= 0;
  }
}

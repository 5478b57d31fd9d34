/*
 * Stand-in for the XML writer library's XML utility class: the namespace switch of the string
 * writer and the escaping of text and attribute values.
 */
package org.obvavik.xmlwriter;

import org.jspecify.annotations.Nullable;

/**
 * Constants and escaping rules shared by the XML writers.
 */
public final class XML {

  /**
   * Whether a writer handles namespaces (prefix mappings and namespace URIs of elements and
   * attributes).
   */
  public enum NamespaceAware {

    /** Namespaces are handled. */
    Yes,

    /** Names are written as given; namespace URIs are not accepted. */
    No
  }

  private XML() {
  }

  /**
   * Escapes text for element content: '&amp;', '&lt;' and '&gt;' become entity references and
   * characters that XML 1.0 does not allow are left out.
   *
   * @param text The text to escape.
   *
   * @return The escaped text, empty for <code>null</code>.
   */
  public static String escape(@Nullable String text) {
    return escape(text, false);
  }

  /**
   * Escapes text for an attribute value in double quotes: as {@link #escape(String)}, and the
   * double quote, tab, line feed and carriage return become character references.
   *
   * @param value The value to escape.
   *
   * @return The escaped value, empty for <code>null</code>.
   */
  public static String escapeAttr(@Nullable String value) {
    return escape(value, true);
  }

  private static String escape(@Nullable String text, boolean attribute) {
    if (text == null) return "";
    StringBuilder out = null;
    int length = text.length();
    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      String replacement = null;
      switch (c) {
        case '&': replacement = "&amp;"; break;
        case '<': replacement = "&lt;"; break;
        case '>': replacement = "&gt;"; break;
        case '"': if (attribute) replacement = "&quot;"; break;
        case '\t': if (attribute) replacement = "&#x9;"; break;
        case '\n': if (attribute) replacement = "&#xA;"; break;
        case '\r': replacement = "&#xD;"; break;
        default:
          if (!isAllowed(text, i)) replacement = "";
      }
      if (replacement != null) {
        if (out == null) out = new StringBuilder(length + 16).append(text, 0, i);
        out.append(replacement);
      } else if (out != null) {
        out.append(c);
      }
    }
    return out == null ? text : out.toString();
  }

  /**
   * Whether the char at the index may appear in an XML 1.0 document (surrogates only as a pair).
   */
  private static boolean isAllowed(String text, int i) {
    char c = text.charAt(i);
    if (c < 0x20) return c == '\t' || c == '\n' || c == '\r';
    if (Character.isHighSurrogate(c)) return i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1));
    if (Character.isLowSurrogate(c)) return i > 0 && Character.isHighSurrogate(text.charAt(i - 1));
    return c != 0xFFFE && c != 0xFFFF;
  }
}

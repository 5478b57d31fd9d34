/*
 * Stand-in for the XML writer library's escaper for UTF-8 output: since UTF-8 can encode every
 * character, only the markup characters are escaped.
 */
package org.obvavik.xmlwriter.esc;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;

/**
 * Escapes text for XML written in UTF-8.
 */
public final class XMLEscapeUTF8 {

  /**
   * The shared instance.
   */
  public static final XMLEscapeUTF8 UTF8_ESCAPE = new XMLEscapeUTF8();

  private XMLEscapeUTF8() {
  }

  /**
   * Escapes text so it can be inserted as element content.
   *
   * @param text The text to escape.
   *
   * @return The escaped text, empty for <code>null</code>.
   */
  public String toElementText(@Nullable String text) {
    return XML.escape(text);
  }
}

/*
 * Builds an XML-escaped text extract around search matches, as ContentMatcher.getResult does by
 * alternating text() for the gaps and mark() for each match. The length counter tracks raw
 * characters added, not escaped ones; once it reaches maxLength, text() and mark() add nothing
 * more. The first gap is clipped from the front and later gaps from the back.
 */
package com.obvavik.util;

import org.obvavik.xmlwriter.esc.XMLEscapeUTF8;

public final class ExtractBuilder {

  private final StringBuilder extract = new StringBuilder();
  private final int maxLength;
  private int length;

  ExtractBuilder(int maxLength) {
    this.length = 0;
    this.maxLength = maxLength;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public ExtractBuilder text(String text) {
    if (this.length >= this.maxLength)
      return this;
    return this.length == 0 ? before(text) : after(text);
  }

  private ExtractBuilder before(String text) {
    // Keeps only the last maxLength/2 characters of the leading text: with maxLength 100 and 80
    // characters, start is 30, giving an ellipsis and 50 characters.
    int start = Math.max(0, text.length() - this.maxLength / 2);
    if (start > 0) {
      return ellipsis().append(text.substring(start));
    } else {
      return append(text);
    }
  }

  private ExtractBuilder after(String text) {
    int allowed = this.maxLength - this.length;
    if (text.length() > allowed) {
      // Cuts the text to the remaining budget and signals the cut with an ellipsis.
      return append(text.substring(0, allowed)).ellipsis();
    } else {
      return append(text);
    }
  }

  public ExtractBuilder append(String text) {
    this.extract.append(XMLEscapeUTF8.UTF8_ESCAPE.toElementText(text.replace("\n", "")));
    this.length += text.length();
    return this;
  }

  public ExtractBuilder ellipsis() {
    this.extract.append('\u2026');
    return this;
  }

  public ExtractBuilder mark(String term) {
    if (this.length >= this.maxLength)
      return this;
    this.extract.append("<mark>");
    this.extract.append(XMLEscapeUTF8.UTF8_ESCAPE.toElementText(term));
    this.extract.append("</mark>");
    this.length += term.length();
    return this;
  }

  public int length() {
    return this.length;
  }

  @Override
  public String toString() {
    return this.extract.toString();
  }


}

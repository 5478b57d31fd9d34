/*
 * Stand-in for the PSML library's HTML element: holds HTML made from Markdown.
 */
package org.obvavik.psml.html;

/**
 * A fragment of HTML markup.
 */
public final class HTMLElement {

  private final String html;

  /**
   * @param html the HTML markup (well-formed XHTML).
   */
  public HTMLElement(String html) {
    this.html = html;
  }

  /**
   * @return the HTML markup.
   */
  @Override
  public String toString() {
    return this.html;
  }
}

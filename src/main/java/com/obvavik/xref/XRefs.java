package com.obvavik.xref;

import org.jspecify.annotations.Nullable;

/**
 * XRef utilities.
 *
 */
public final class XRefs {

  private XRefs() {
  }

  /**
   * Converts the display type to a content-role.
   *
   * <p>Example:
   * <ul>
   *   <li><code>"button" -> "XRef-button"</code></li>
   *   <li><code>"icon" -> "XRef-icon"</code></li>
   *   <li><code>"" -> "XRef"</code></li>
   *   <li><code>null -> "XRef"</code></li>
   * </ul>
   * </p>
   *
   * @param display the type to get content role for
   *
   * @return corresponding content-role
   */
  public static String toContentRole(@Nullable String display) {
    // Null and empty display both give "XRef"; any other value is appended after "XRef-".
    return display != null && !display.isEmpty() ? "XRef-"+display : "XRef";
  }

}

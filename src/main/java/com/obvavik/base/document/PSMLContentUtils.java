package com.obvavik.base.document;

import com.obvavik.db.model.Content;
import com.obvavik.db.model.XLink;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Helpers about the elements of PSML content.
 */
public final class PSMLContentUtils {

  /** The start tag of the root element of some XML content. */
  private static final Pattern ROOT_TAG = Pattern.compile("<([A-Za-z][\\w.:-]*)(\\s[^>]*)?/?>");

  /** The type attribute in a start tag. */
  private static final Pattern TYPE_ATTRIBUTE = Pattern.compile("\\stype\\s*=\\s*([\"'])(.*?)\\1");

  private PSMLContentUtils() {
  }

  /**
   * @param name the local name of an element
   * @return whether it is one of the PSML fragment elements
   */
  public static boolean isFragmentElement(String name) {
    // Media fragments count as fragments too; see isMediaFragmentElement for their non-PSML
    // content.
    return "fragment".equals(name) || "xref-fragment".equals(name)
        || "properties-fragment".equals(name) || "media-fragment".equals(name);
  }

  /**
   * @param name the local name of an element
   * @return whether it is a media fragment, whose content is not PSML
   */
  public static boolean isMediaFragmentElement(String name) {
    return "media-fragment".equals(name);
  }

  /**
   * The type of the fragment held by an edit: the "type" attribute of the root element of its
   * content.
   *
   * @param edit an edit XLink
   * @return the fragment type, or null if it has none
   */
  public static @Nullable String getFragmentType(XLink edit) {
    Iterator<Content> contents = edit.getContents();
    // No content means no type. Only the first content is examined.
    if (!contents.hasNext()) return null;
    String data = contents.next().getData();
    if (data == null) return null;
    // The first tag whose name starts with a letter is taken as the root. Group 2 holds its
    // attributes with their leading whitespace, and it is null when the tag has none.
    Matcher root = ROOT_TAG.matcher(data);
    // skip declarations and comments, they do not match the tag pattern
    if (!root.find() || root.group(2) == null) return null;
    // Whitespace is required before "type", so an attribute such as data-type does not match. The
    // backreference closes the value on the same kind of quote that opened it.
    Matcher type = TYPE_ATTRIBUTE.matcher(root.group(2));
    return type.find() ? type.group(2) : null;
  }
}

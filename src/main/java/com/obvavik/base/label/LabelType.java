package com.obvavik.base.label;

/**
 * The kinds of objects that labels are put on; each kind has its own list of labels.
 */
public enum LabelType {

  /** Labels of documents. */
  DOCUMENT("document"),
  /** Labels of fragments. */
  FRAGMENT("fragment"),
  /** Labels of cross-references. */
  XREF("xref"),
  /** Labels of comments. */
  COMMENT("comment"),
  /** Labels of workflows. */
  WORKFLOW("workflow"),
  /** Labels of versions. */
  VERSION("version"),
  /** Labels of URLs. */
  URL("url");

  /**
   * The key is the type attribute in label files. Renaming it makes existing files fail with
   * "Unknown label type".
   */
  private final String key;

  LabelType(String key) {
    this.key = key;
  }

  /**
   * @return the key of the type in parameters and files ("document", "xref"...)
   */
  public String key() {
    return this.key;
  }

  /**
   * @param key a key
   * @return the type with this key, null if none
   */
  static LabelType forKey(String key) {
    // The search is linear over seven values. A null result is turned into an error by the reader.
    for (LabelType t : values()) {
      if (t.key.equals(key)) return t;
    }
    return null;
  }
}

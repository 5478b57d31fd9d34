package com.obvavik.base.util;

/**
 * The attributes of an incoming file that loading reads from its metadata and keeps on the file.
 */
public enum FileAttribute {

  /** The behavior of the URI. */
  BEHAVIOR("behavior"),
  /** Whether the URI must be created. */
  CREATE("create"),
  /** The description. */
  DESCRIPTION("description"),
  /** The document ID. */
  DOCUMENT_ID("docid"),
  /** The PSML document type. */
  DOCUMENT_TYPE("documenttype"),
  /** The file extension. */
  EXTENSION("extension"),
  /** The file name. */
  FILENAME("filename"),
  /** The labels, comma separated. */
  LABELS("labels"),
  /** Whether an existing URI is overwritten. */
  OVERWRITE("overwrite"),
  /** The PSML level (portable or processed). */
  PSML_LEVEL("psml-level"),
  /** The ID of the publication rooted at the document. */
  PUBLICATION_ID("publicationid"),
  /** The type of the publication rooted at the document. */
  PUBLICATION_TYPE("publicationtype"),
  /** The size in bytes. */
  SIZE("size"),
  /** The title. */
  TITLE("title"),
  /** The media type. */
  TYPE("type"),
  /** The URL of the URI. */
  URL("url"),
  /** Set when validation failed. */
  VALIDATION_FAILED("validation-failed");

  private final String attribute;

  /**
   * This string is the stored name after the "obvavik." prefix added by FileAttributes. Changing
   * it leaves values already on files unread.
   */
  FileAttribute(String attribute) {
    this.attribute = attribute;
  }

  /**
   * @return the name of the attribute as printed and stored
   */
  public String attribute() {
    return this.attribute;
  }

  /**
   * @param attribute an attribute name
   * @return the matching file attribute or null
   */
  static FileAttribute forAttribute(String attribute) {
    // Unknown names give null, so attributes stored under other names, such as the inspection
    // marker, are skipped when read.
    for (FileAttribute a : values()) {
      if (a.attribute.equals(attribute)) return a;
    }
    return null;
  }
}

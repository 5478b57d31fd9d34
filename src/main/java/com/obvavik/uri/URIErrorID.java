package com.obvavik.uri;

import com.obvavik.base.generator.ErrorID;

/**
 * A list of all URI specific errors.
 *
 */
public enum URIErrorID implements ErrorID {

  /** A filename contains an illegal character */
  ILLEGAL_FILENAME(0x1201, "Illegal character in filename."),

  /** The archive folder for a group cannot be removed. */
  ILLEGAL_ARCHIVE(0x1202, "The 'archive' folder for a group cannot be removed."),

  /** The URI is already archived. */
  ALREADY_ARCHIVED(0x1203, "The URI is already archived."),

  /** There is no default folder for a group. */
  NO_DEFAULT_GROUPURI(0x1204, "There is no default Group URI."),

  /** The URI is not a folder. */
  NOT_A_FOLDER(0x1205, "The URI is not a folder."),

  /** The URI is not the correct media type */
  UNSUPPORTED_MEDIA_TYPE(0x1206, "The URI is not the correct media type."),

  /** No URIs to process */
  NO_URIS_TO_PROCESS(0x1207, "No URIs to process."),

  /** No schema specified. */
  NO_SCHEMA_SPECIFIED(0x1208, "Missing schema or schematron to validate."),

  /** Document ID already used. */
  DOCUMENT_ID_EXISTING(0x1209, "The document ID is already being used."),

  /** The document ID has illegal characters. */
  INVALID_DOCUMENT_ID(0x120A, "Document ID has invalid characters."),

  /** There was a processing error checking XRefs. */
  XREF_PROCESSING_ERROR(0x120B, "Error processing XRefs."),

  /** There was an error creating a fragment. */
  FRAGMENT_CREATION_ERROR(0x120C, "Error creating fragment."),

  /** The content failed validation. */
  VALIDATION_ERROR(0x120D, "Content validation error."),

  /** The date is invalid. */
  INVALID_DATE(0x120E, "Date is invalid."),

  /** The content was changed by someone else while viewing it. */
  EDIT_CLASH(0x120F, "Someone has modified this content while you were viewing it."),

  /** The URI with this URL already exists */
  EXISTING_URL(0x1211, "There is already a URI with this URL."),

  /** Invalid URL */
  INVALID_URL(0x1212, "Invalid URL."),

  /** The URI was not found */
  URI_NOT_FOUND(0x1213, "URI not found."),

  /** Invalid size. */
  INVALID_SIZE(0x1214, "Invalid size."),

  /** Edit not found. */
  EDIT_NOT_FOUND(0x1215, "Edit not found."),

  /** Invalid destination. */
  INVALID_DESTINATION(0x1216, "Invalid destination."),

  /** Ambiguous request. */
  AMBIGUOUS_REQUEST(0x1217, "Two contradictory parameters have been specified."),

  /** Fragment not found. */
  FRAGMENT_NOT_FOUND(0x1218, "Fragment not found."),

  /** URI is in default group folder for another group */
  IN_ANOTHER_DEFAULT_GROUP_FOLDER(0x1219, "URI is in the default group folder for another group."),

  /** Fragment not in document structure. */
  FRAGMENT_NOT_IN_STRUCTURE(0x1220, "Fragment not in structure."),

  /** Status is required. */
  STATUS_REQUIRED(0x1221, "Status is required."),

  /** Publication ID based on following pattern "[a-zA-Z0-9_-]+" and max length of 250. */
  INVALID_PUBLICATION_ID(0x1222, "Invalid publication ID must follow pattern [a-zA-Z0-9_-]+ and not be more than 250 characters."),

  /** Publication Type must based on following pattern "[a-zA-Z0-9_]+" and max length of 250. */
  INVALID_PUBLICATION_TYPE(0x1223, "Invalid publication type must follow pattern [a-zA-Z0-9_]+ and not be more than 250 characters."),

  /** Loop detected when processing XRefs */
  XREF_LOOP(0x1224, "XRef loop detected."),

  /** A fragment with this ID exists, but with different case */
  FRAGMENT_CASE_MISMATCH(0x1225, "A fragment with this ID exists with a different case."),

  /** A URL type must be for external domains or no domains. */
  INVALID_URL_DOMAIN(0x1226, "Domain is not allowed for this URL type."),

  /** A URL type can only be used on certain media types. */
  INVALID_URL_MEDIATYPE(0x1227, "Media type is not allowed for this URL type."),

  // Used by URI/UnarchiveURI

  /** The URI is not archived. */
  NOT_ARCHIVED(0x1228, "The URI is not archived."),

  /** The previous location of the URI is unknown. */
  PREVIOUS_LOCATION_UNKNOWN(0x1229, "The previous location of the URI is unknown."),

  /** The folder is missing. */
  FOLDER_MISSING(0x122A, "The folder is missing."),

  /** The folder is invalid. */
  FOLDER_INVALID(0x122B, "The folder is invalid."),

  /** The fragment already exists. */
  FRAGMENT_EXISTS(0x122C, "The fragment already exists."),

  /** The fragment is invalid. */
  FRAGMENT_INVALID(0x122D, "The fragment is invalid."),

  /** Labels are invalid - must follow pattern [a-zA-Z0-9_\-,]* */
  LABELS_INVALID(0x122E, "Invalid labels - must follow pattern [a-zA-Z0-9_\\-,]*"),

  /** Priority is invalid - must follow pattern [a-zA-Z0-9, _-]+ */
  PRIORITY_INVALID(0x122F, "Invalid priority - must follow pattern [a-zA-Z0-9, _-]+"),

  /** Status is invalid - must follow pattern [a-zA-Z0-9, _-]+ */
  STATUS_INVALID(0x1230, "Invalid status - must follow pattern [a-zA-Z0-9, _-]+"),

  /** Publication ID already exists */
  PUBLICATION_ID_EXISTING(0x1231, "The publication ID is already being used"),

  /** Unable to retrieve XRefs */
  UNABLE_TO_RETRIEVE_XREFS(0x6201, "Unable to retrieve XRefs"),

  /** Invalid PSML config file */
  INVALID_PSML_CONFIG_FILE(0x6202, "Invalid PSML configuration file"),

  /** Unable to generate PSML config file */
  UNABLE_TO_GENERATE_CONFIG_FILE(0x6203, "Unable to generate PSML config file");

  /**
   * Numeric code reported for this error; codes are grouped by range and must stay unique across
   * constants, since callers identify errors by this value rather than by name.
   */
  private final int _id;

  /**
   * Default human-readable text; callers may supply a more specific message alongside the ID when
   * reporting the error.
   */
  private final String _message;

  /**
   * Rejects negative codes at class initialisation, so a bad constant fails when the enum is first
   * loaded rather than when the error is reported.
   */
  private URIErrorID(int id, String message) {
    if (id < 0) throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this._id = id;
    this._message = message;
  }

  @Override
  public int id() {
    // Returns the fixed numeric code; for example NOT_ARCHIVED yields 0x1228 (4648).
    return this._id;
  }

  @Override
  public String message() {
    // Returns the default message given in the constant declaration.
    return this._message;
  }

}

package com.obvavik.export;

/**
 * Thrown when a URI that an export reaches cannot be exported because the member has no access.
 */
public final class ExportException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param uriId The ID of the URI that cannot be exported
   * @param path  The path of the URI
   */
  public ExportException(Long uriId, String path) {
    // For example, ID 42 and path "/a/b.psml" give "No access to URI 42 (/a/b.psml)". A null ID or
    // path is printed as "null".
    super("No access to URI " + uriId + " (" + path + ")");
  }

}

/*
 * Stand-in for the flint indexing library: the checked exception of index operations.
 */
package org.obvavik.flint;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when an index cannot be opened, read, written or searched.
 */
public class IndexException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   * @param cause   the cause, may be null
   */
  public IndexException(String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}

package com.obvavik.xref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Exception while extracting XRefs.
 *
 */
public final class XRefException extends Exception {

  /**
   * Generated.
   */
  private static final long serialVersionUID = -8073955180460093422L;

  /**
   * A list of errors (optional).
   */
  private final List<String> errors;

  /**
   * @param message The main error message.
   */
  public XRefException(String message) {
    this(message, null);
  }

  /**
   * @param message The main error message.
   * @param errors A list of errors.
   */
  public XRefException(String message, @Nullable List<String> errors) {
    super(message);
    // Copies the given list so later changes by the caller do not show here; null becomes an empty
    // list, so errors() never returns null.
    if (errors != null) {
      this.errors = new ArrayList<>(errors);
    } else {
      this.errors = Collections.emptyList();
    }
  }

  /**
   * @return The list of errors.
   */
  public List<String> errors() {
    return this.errors;
  }

}

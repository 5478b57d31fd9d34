/*
 * Keeps a response's status, starting at OK, with an optional error ID and message, while
 * subclasses supply the writers. Every setError overload leads to the three-argument form, which
 * replaces status, ID and message together. setStatus changes only the status, leaving any earlier
 * error ID and message in place.
 */
package com.obvavik.base.generator;

import org.jspecify.annotations.Nullable;

/**
 * Holds the status and error of a response; subclasses supply the writers.
 */
public abstract class GeneratorResponseBase implements GeneratorResponse {

  private GeneratorStatus status = GeneratorStatus.OK;

  private @Nullable ErrorID errorId = null;

  private @Nullable String message = null;

  @Override
  public GeneratorStatus getStatus() {
    return this.status;
  }

  @Override
  public void setStatus(GeneratorStatus status) {
    this.status = status;
  }

  @Override
  public void setError(GeneratorStatus status, String message) {
    setError(status, null, message);
  }

  @Override
  public void setError(GeneratorStatus status, ErrorID id) {
    // The message is the ID's own default, so id must not be null here.
    setError(status, id, id.message());
  }

  @Override
  public void setError(GeneratorStatus status, @Nullable ErrorID id, String message) {
    this.status = status;
    this.errorId = id;
    this.message = message;
  }

  @Override
  public @Nullable ErrorID getErrorID() {
    return this.errorId;
  }

  @Override
  public @Nullable String getMessage() {
    return this.message;
  }

}

package com.obvavik.search.flint;

/**
 * Who asked for an indexing job, as the logs of the indexing show it.
 */
public final class PSRequester {

  private final String description;

  /**
   * @param description what asked for the job, for example "Creating comment 123"
   */
  public PSRequester(String description) {
    this.description = description;
  }

  /**
   * Logs show the description exactly as given, with nothing added.
   */
  @Override
  public String toString() {
    return this.description;
  }

}

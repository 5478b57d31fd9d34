package com.obvavik.base.thread;

/**
 * One stage of a process thread: a status, a message and the time it was reached.
 *
 * @param status  the status of the thread at this stage
 * @param message the message describing the stage
 * @param time    when the stage was reached, in milliseconds since the epoch
 */
public record ProcessStage(ProcessStage.Status status, String message, long time) {

  /**
   * The status of a process thread at a stage.
   */
  public enum Status {

    /** Created and registered, not running yet. */
    INITIALISED,

    /** Running. */
    INPROGRESS,

    /** Running, with a problem that does not stop it. */
    WARNING,

    /** Running, with an error on one item. */
    ERROR,

    /** The process failed. */
    FAILED,

    /** The process has finished. */
    COMPLETED;

    /**
     * @return the status name in lower case, as the thread listings print it.
     */
    public String label() {
      // Lower-cases the constant name, so INPROGRESS prints as "inprogress". Renaming a constant
      // changes the printed and logged status.
      return name().toLowerCase();
    }
  }

  /**
   * @return the status at this stage.
   */
  public Status getStatus() {
    // Returns the same value as the record accessor status(). getMessage() likewise mirrors
    // message().
    return this.status;
  }

  /**
   * @return the message of this stage.
   */
  public String getMessage() {
    return this.message;
  }

}

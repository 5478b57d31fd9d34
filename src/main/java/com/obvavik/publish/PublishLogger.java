package com.obvavik.publish;

import com.obvavik.base.logback.XLoggerAdaptor;

/**
 * Logger for publish messages.
 */
public final class PublishLogger extends XLoggerAdaptor {

  /**
   * Lazy holder for the singleton instance.
   */
  private static class Holder {
    /** The singleton instance. */
    private static final PublishLogger INSTANCE = new PublishLogger();
  }

  private PublishLogger() {
    super("Publish");
  }

  public static PublishLogger getInstance() {
    // Instance creation is deferred until Holder is first accessed
    return Holder.INSTANCE;
  }

  /**
   * Each handler is bound to this logger and to one job ID.
   */
  public PublishResponseHandler createPublishResponseHandler(String jobID) {
    return new PublishResponseHandler(this, jobID);
  }

}

package com.obvavik.base.logback;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * A message that can be written to an XML daily log by an {@link XLoggerAdaptor}.
 */
public interface XLoggable {

  /**
   * Whether a message starts or ends the job of its ticket.
   */
  enum TYPE {
    /** The job starts. */
    START,
    /** The job ends. */
    END
  }

  /**
   * @return the ticket (job ID) the message belongs to.
   */
  String getTicket();

  /**
   * @return the username of the member the job runs for, if any.
   */
  @Nullable String getUser();

  /**
   * @return the title of the job, if any.
   */
  @Nullable String getTitle();

  /**
   * @return START or END, or null for a message inside the job.
   */
  @Nullable TYPE getType();

  /**
   * @return the ID of the group of the job, if any.
   */
  @Nullable Long getGroupID();

  /**
   * Writes the body of the message as XML.
   *
   * @param xml where to write
   *
   * @throws IOException if the appendable fails
   */
  void toXMLLog(Appendable xml) throws IOException;

}

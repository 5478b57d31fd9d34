/*
 * Holds the identity and progress of one publish job and renders it as a "job" element or object.
 * toXML writes XML attributes through an XMLWriter, and print writes the same fields through a
 * format-neutral OutputPrinter. Status and message are filled in while the job runs. isCompleted
 * is what PublishJobs uses to decide whether the job stays in its registry.
 */
package com.obvavik.publish;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

public final class PublishJobDetails implements XMLWritable, UniversallyPrintable {

  private final String id;

  private final String uriPath;

  private final String username;

  private final String groupname;

  /**
   * The start time is passed to ISO8601.DATETIME for output in both forms.
   */
  private final long started;

  /**
   * This stays null until the first status update, and both outputs leave the attribute out while
   * it is null.
   */
  private @Nullable String currentStatus = null;

  private @Nullable String currentMessage = null;

  public PublishJobDetails(String id, long start, String path, String user, String group) {
    this.id = id;
    this.started = start;
    this.uriPath = path;
    this.username = user;
    this.groupname = group;
  }

  public void setCurrentMessage(String message) {
    this.currentMessage = message;
  }

  public void setCurrentStatus(String status) {
    this.currentStatus = status;
  }

  /**
   * The XML form writes the same fields as print, but as attributes of one empty element.
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("job");
    xml.attribute("id", this.id);
    xml.attribute("username", this.username);
    xml.attribute("group", this.groupname);
    xml.attribute("started", ISO8601.DATETIME.format(this.started));
    xml.attribute("path", this.uriPath);
    if (this.currentMessage != null) xml.attribute("message", this.currentMessage);
    if (this.currentStatus != null) xml.attribute("status", this.currentStatus);
    xml.closeElement();
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("job");
      out.field("id", this.id);
      out.field("username", this.username);
      out.field("group", this.groupname);
      out.field("started", ISO8601.DATETIME.format(this.started));
      out.field("path", this.uriPath);
      if (this.currentMessage != null) out.field("message", this.currentMessage);
      if (this.currentStatus != null) out.field("status", this.currentStatus);
    out.endObject();
  }

  public String id() {
    return this.id;
  }

  /**
   * Only the four terminal statuses count as completed. Any other status, such as "progress", or a
   * null status means the job is still running.
   */
  public boolean isCompleted() {
    return "complete".equals(this.currentStatus) || "cancel".equals(this.currentStatus)
        || "error".equals(this.currentStatus) || "fail".equals(this.currentStatus);
  }

  public @Nullable String getStatus() {
    return this.currentStatus;
  }

  public String getUsername() {
    return this.username;
  }

  public String getGroup() {
    return this.groupname;
  }

}

/*
 * Describes one publish log entry: its job ID, type, target and group, plus an optional path,
 * user, start time, progress, title, content and stack trace. It renders in four ways: XML through
 * an XMLWriter, an XML string, a compact text line from toString, and hand-built XML appended to
 * an Appendable by toXMLLog. getType maps the type string to an XLoggable start or end marker.
 * Instances come from newInstance with a Group, or from the deprecated constructor that takes the
 * group ID and name as strings.
 */
package com.obvavik.publish;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A publish status message.
 *
 * @see PublishLogMessage#toXMLLog(Appendable)
 */
public final class PublishLogMessage implements XMLWritable, XLoggable {

  private final String jobid;

  private final @Nullable String groupid;

  private final @Nullable String group;

  private final String type;

  private final @Nullable String target;

  private @Nullable String uripath = null;

  private @Nullable String username = null;

  /**
   * -1 marks an unset start time, and every output skips the start time in that case.
   */
  private long started = -1;

  private @Nullable String progress = null;

  private @Nullable String stacktrace = null;

  private @Nullable String title = null;

  private @Nullable String content = null;

  /**
   * The group ID arrives here as a string. getGroupID parses it as a long, so it must be numeric
   * or null.
   */
  @Deprecated
  public PublishLogMessage(String type, String target, String id, @Nullable String gpid, String group) {
    this.jobid    = id;
    this.groupid  = gpid;
    this.group    = group;
    this.target   = target;
    this.type     = type;
  }

  private PublishLogMessage(String type, @Nullable String target, String id, @Nullable Group group) {
    this.jobid    = id;
    // A null group leaves both the group ID and the group name null.
    this.groupid  = group != null? group.getId().toString() : null;
    this.group    = group != null? group.getName() : null;
    this.target   = target;
    this.type     = type;
  }

  public @Nullable String getProgress() {
    return this.progress;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public @Nullable String getContent() {
    return this.content;
  }

  public String getJobid() {
    return this.jobid;
  }

  public @Nullable Long getGroupID() {
    // Long.valueOf throws NumberFormatException if the stored group ID is not a decimal number.
    return this.groupid != null? Long.valueOf(this.groupid) : null;
  }

  public @Nullable String getUsername() {
    return this.username;
  }

  public long getStarted() {
    return this.started;
  }

  public @Nullable String getTarget() {
    return this.target;
  }

  public String getEventType() {
    return type;
  }

  public @Nullable String getUripath() {
    return this.uripath;
  }

  public void setStacktrace(String stacktrace) {
    this.stacktrace = stacktrace;
  }

  public @Nullable String getStacktrace() {
    return this.stacktrace;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setURIPath(@Nullable String uripath) {
    this.uripath = uripath;
  }

  public void setUser(String username) {
    this.username = username;
  }

  public void setStarted(long started) {
    this.started = started;
  }

  public void setProgress(String progress) {
    this.progress = progress;
  }

  public @Nullable String getGroup() {
    return group;
  }

  @Override
  public String getTicket() {
    // The job ID doubles as the log ticket, so all messages of one job share a ticket.
    return this.jobid;
  }

  @Override
  public @Nullable String getUser() {
    return this.username;
  }

  @Override
  public @Nullable String getTitle() {
    return this.title;
  }

  @Override
  public @Nullable TYPE getType() {
    // "start" maps to START, and "complete", "fail" and "cancel" map to END. Any other type, for
    // example "error" or "progress", returns null.
    TYPE type = null;
    switch (this.type) {
      case "start":
        type = XLoggable.TYPE.START;
        break;
      case "complete":
      case "fail":
      case "cancel":
        type = XLoggable.TYPE.END;
        break;
    }
    return type;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("publish");
      // A cancelled job is reported with the type "warning" rather than "cancel", and toXMLLog
      // does the same.
      if (this.type != null) xml.element("type", this.type.equals("cancel")? "warning" : this.type);
      if (this.groupid != null) xml.element("groupid", this.groupid);
      if (this.jobid != null) xml.element("jobid", this.jobid);
      if (this.username != null) xml.element("username", this.username);
      if (this.started != -1) xml.element("started", String.valueOf(this.started));
      if (this.uripath != null) xml.element("uripath", this.uripath);
      if (this.target != null) xml.element("target", this.target);
      if (this.content != null) {
        xml.openElement("message");
        // The content is passed to writeXML rather than written as a text element, which the other
        // fields are.
        xml.writeXML(this.content);
        xml.closeElement();
      }
      if (this.stacktrace != null) xml.element("stacktrace",this.stacktrace);
    xml.closeElement();
  }

  public String toXML() {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      toXML(xml);
    } catch (IOException ex) {
      // IOException is turned into an unchecked UnforeseenException so that this method declares
      // no checked exception.
      throw new UnforeseenException(ex);
    }
    return xml.toString();
  }

  @Override
  public String toString() {
    // For example, type "start", content "Done", job ID "j1" and start time 5 give "[start] Done (
    // J:j1 S:5)".
    StringBuilder out = new StringBuilder();
    if (this.type != null) out.append('[').append(this.type).append(']');
    if (this.content != null) out.append(' ').append(this.content);

    out.append(" (");
    if (this.jobid != null)         out.append(" J:").append(this.jobid);
    if (this.groupid != null)       out.append(" G:").append(this.groupid);
    if (this.username != null)      out.append(" U:").append(this.username);
    if (this.started != -1)         out.append(" S:").append(this.started);
    if (this.target != null)        out.append(" T:").append(this.target);
    if (this.uripath!= null)        out.append(" P:").append(this.uripath);
    out.append(')');
    // A stack trace follows on its own line after the closing parenthesis.
    if (this.stacktrace != null) {
      out.append('\n');
      out.append(this.stacktrace);
    }
    return out.toString();
  }

  /**
   * Prints this log message as an XML string to the given appendable.
   *
   * @param xml The appendable to print to
   * @throws IOException if thrown while printing the document
   * @see Appendable
   */
  public void toXMLLog(Appendable xml) throws IOException {
    // Only the type, path, start time and target become attributes here. The job ID, group and
    // user are not written in this form.
    xml.append("<publish");
    if (this.type != null) attribute(xml, "type", this.type.equals("cancel")? "warning" : this.type);
    if (this.uripath != null) attribute(xml,"uripath", this.uripath);
    if (this.started != -1) attribute(xml,"started", String.valueOf(this.started));
    if (this.target != null) attribute(xml,"target", this.target);
    xml.append('>');
    // The content is appended as is, so it must already be well-formed XML. The stack trace below
    // is escaped as text.
    if (this.content != null) {
      xml.append("<message>");
      xml.append(this.content);
      xml.append("</message>");
    }
    if (this.stacktrace != null) {
      xml.append("<stacktrace>");
      xml.append(XMLUtils.escapeText(this.stacktrace));
      xml.append("</stacktrace>");
    }
    xml.append("</publish>");
  }

  /**
   * The factory takes a Group so that the group ID and name come from the same object.
   */
  public static PublishLogMessage newInstance(String type, @Nullable String target, String id, Group group) {
    return new PublishLogMessage(type, target, id, group);
  }

  /**
   * Writes name="value" with a leading space, escaping the value for use inside double quotes.
   */
  private static void attribute(Appendable xml, String name, String value) throws IOException {
    xml.append(' ');
    xml.append(name).append('=').append('"');
    xml.append(XMLUtils.escapeAttValue(value));
    xml.append('"');
  }

}

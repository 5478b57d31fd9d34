package com.obvavik.uri;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Base class for a workflow history event.
 *
 */
public class HistoryEvent implements UniversallyPrintable, Comparable<HistoryEvent> {

  /**
   * The different change types to log in the history. Each change can be either generic - using
   * string values - or for members.
   *
   */
  public enum ChangeType {
    ARCHIVED,
    TITLE,
    DOCID,
    DESCRIPTION,
    LABELS,
    PATH,
    HOSTURL,
    STATUS,
    DUE,
    PRIORITY,
    VERSION,
    ASSIGNEDTO
  }

  /**
   * The different types of events.
   *
   */
  public enum EventType {
    UPLOAD,
    CREATION,
    MOVE,
    MODIFICATION,
    STRUCTURE,
    EDIT,
    DRAFT,
    NOTE,
    XREF,
    IMAGE,
    COMMENT,
    TASK,
    WORKFLOW,
    VERSION,
    REVERT;

    @Override
    public String toString() {
      // The lowercase name is the form written to output and matched by fromString, so renaming a
      // constant changes the serialized value.
      return this.name().toLowerCase();
    }

    /**
     * Matching ignores case and returns null, never an exception, for null or unknown names.
     */
    public static @Nullable EventType fromString(@Nullable String s) {
      if (s == null) return null;
      for (EventType type : EventType.values()) {
        if (s.equalsIgnoreCase(type.toString()))
          return type;
      }
      return null;
    }

    public boolean isStartEvent() {
      return this == UPLOAD || this == CREATION;
    }

    /**
     * Only these types receive changes; the other types are printed with an empty changes
     * collection.
     */
    public boolean canHaveChanges() {
      return (this.isStartEvent()
          || this == MODIFICATION
          || this == MOVE
          || this == WORKFLOW
          || this == TASK
          || this == VERSION
          || this == REVERT);
    }
  }

  private final XLink xlink;
  private final String fragment;
  private final EventType type;
  private final @Nullable Date creationDate;
  private final List<Change> changes = new ArrayList<>();
  private boolean canBeMerged = false;

  /**
   * Creates a new event from the specified XLink and fragment.
   *
   * @param link The XLink storing the information
   * @param fragmentText The fragment text if any
   */
  HistoryEvent(XLink link, String fragmentText, EventType eventType, @Nullable HistoryEvent prev) {
    this.xlink = link;
    this.fragment = fragmentText;
    this.type = eventType;

    // set creation date, ensuring that it is not before the previous one
    if ((eventType == EventType.NOTE || eventType == EventType.XREF)
        && prev != null
        && prev.creationDate != null
        && link.getDate() != null
        && prev.creationDate.after(link.getDate())) {
      // Notes and xrefs dated before the previous event are moved to one second after it, so the
      // list stays in order; e.g. a previous event at 10:00:05 and a link dated 10:00:02 gives
      // 10:00:06.
      this.creationDate = new Date(prev.creationDate.getTime() + 1000);

    } else {
      this.creationDate = link.getDate();
    }
  }

  @Override
  public String toString() {
    return this.xlink.getId() + ":" + this.type.toString();
  }

  /**
   * Returns true if this event can be merged to other events of the same type
   *
   * @return <code>true</code> if this event can be merged
   */
  public boolean canBeMerged() {
    return this.canBeMerged;
  }

  /**
   * Sets whether this event can be merged into others of the same type.
   *
   * @param mergeable <code>true</code> if this event can be merged
   */
  public void setCanBeMerged(boolean mergeable) {
    this.canBeMerged = mergeable;
  }

  /**
   * Returns the type of event.
   *
   * @return The type of event
   */
  public final EventType getType() {
    return this.type;
  }

  /**
   * Returns the XLink attached.
   *
   * @return the XLink attached.
   */
  public final XLink getXlink() {
    return this.xlink;
  }

  /**
   * Records a generic change using string values: attribute, old and new values
   *
   * @param type The type of change
   * @param from The previous value
   * @param to The new value
   */
  public final void addChange(ChangeType type, String from, String to) {
    this.changes.add(new Change(type, from, to));
  }

  /**
   * Records a change for members: attribute, old and new values. Typically for "assignedto"
   * attribute.
   *
   * @param type The type of change
   * @param from The previous member
   * @param to The new member
   */
  public final void addChange(ChangeType type, Member from, Member to) {
    this.changes.add(new Change(type, from, to));
  }

  /**
   * Returns the rendered fragment associated with this event.
   *
   * @return the rendered fragment associated with this event.
   */
  public final String getFragment() {
    return this.fragment;
  }

  /**
   * Whether this event includes changes such as to status, due, priority, etc.
   *
   * @return <code>true</code> if this event includes changes; <code>false</code> otherwise.
   */
  public final boolean hasChanges() {
    return !this.changes.isEmpty();
  }

  /**
   * Replaces the changes of this event with the changes from the provided event.
   *
   * @param event A non-<code>null</code> event with changes
   */
  public final void copyChanges(HistoryEvent event) {
    this.changes.clear();
    // The change list is shared by reference, so both events point to the same Change objects
    // after the copy.
    this.changes.addAll(event.changes);
  }

  /**
   * Compares this event with the specified event so that the most recent events come first and
   * events without a date come last.
   *
   * @param other The other event
   * @return a negative value if this event is more recent than the specified event; a positive
   *     value if it is older; 0 if both events are the same.
   */
  @Override
  public final int compareTo(HistoryEvent other) {
    if (other.creationDate == null && this.creationDate == null) {
      return 0;
    }
    // An event without a date sorts after any dated event, whichever side it is on, so undated
    // events end up last.
    if (other.creationDate == null) {
      return -1;
    }
    if (this.creationDate == null) {
      return 1;
    }
    if (other.creationDate.equals(this.creationDate)) {
      // Equal dates fall back to the XLink id, higher id first, so two events in the same
      // millisecond still get a stable order that matches the date order.
      return Long.compare(other.xlink.getId(), this.xlink.getId());
    }
    return other.creationDate.compareTo(this.creationDate);
  }

  @Override
  public final void print(OutputPrinter out) {
    print(out, null, null, null);
  }

  /**
   * Prints the XML or JSON for this event to the specified output.
   *
   * @param out The output
   * @param db The database connection
   * @param group The group for auto links
   * @param withURI The URI to write as external URI, if any
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public final void print(
      OutputPrinter out, @Nullable Database db, @Nullable Group group, @Nullable URI withURI) {
    out.startObject("event");
    out.field("id", this.xlink.getId().longValue());
    if (this.creationDate != null) out.field("datetime", ISO8601.DATETIME.format(this.creationDate.getTime()));
    out.field("type", this.type.toString());
    if (this.type == EventType.COMMENT
        || this.type == EventType.TASK
        || this.type == EventType.EDIT
        || this.type == EventType.DRAFT
        || this.type == EventType.XREF
        || this.type == EventType.NOTE
        || this.type == EventType.IMAGE) {
      out.field("fragment", this.fragment);
    }

    if (this.type == EventType.COMMENT
        || this.type == EventType.TASK
        || this.type == EventType.STRUCTURE
        || this.type == EventType.VERSION
        || this.type == EventType.NOTE) {
      out.field("title", this.xlink.getContentTitle());
    }

    if (this.type == EventType.XREF || this.type == EventType.IMAGE) {
      XRef xr = new XRef(xlink);
      if (xr.getTargetURI() != null) {
        out.field("title", xr.getTargetURI().getDisplayTitle());
        out.field("uriid", xr.getTargetURI().getId().longValue());
      }
      if (this.type == EventType.XREF) {
        out.field("targetfragment", xr.getTargetFragment());
      }
    }

    if (this.type == EventType.REVERT) {
      // The version property is read as a list and only its first value is printed; a missing or
      // empty list prints nothing.
      List<String> version = (List) ObjectProperties.toMap(this.xlink.getProperties()).get("version");
      if (version != null && !version.isEmpty()) {
        out.field("version", version.get(0));
      }
    }

    if (this.type == EventType.VERSION) {
      Collection<XLinkForAttachedXLink> att = this.xlink.getAttached();
      if (!att.isEmpty()) {
        // Only the first attached XLink is used as the publication id, even when several are
        // attached.
        out.field("publicationid", att.iterator().next().getAttachedXLink().getContentTitle());
      }
    }

    String[] eventlabels = new String[] {};

    // Start and revert events take labels from the stored properties, modification and move events
    // print none, and all other types use the labels of the XLink.
    if (this.type == EventType.UPLOAD
        || this.type == EventType.CREATION
        || this.type == EventType.REVERT) {
      eventlabels = Labels.getEventLabelsFromProperties(this.xlink.getProperties()).toArray(new String[] {});
    } else if (this.type != EventType.MODIFICATION && this.type != EventType.MOVE) {
      eventlabels = Labels.getLabels(this.xlink);
    }
    if (eventlabels.length > 0) {
      out.field("labels", eventlabels);
    }

    UniversalPrinter printer = new UniversalPrinter(out);
    printer.writeAuthor(this.xlink, false);
    if (withURI != null) printer.writeExternalURI(withURI);
    // write changes
    out.startCollection("changes", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Change change : this.changes) {
      out.startObject("change");
      out.field("type", change.type.toString().toLowerCase());
      if (change.from != null) {
        out.field("from", change.from);
      }
      if (change.to != null) {
        out.field("to", change.to);
      }
      // handle assignedto changes
      if (change.type.equals(ChangeType.ASSIGNEDTO)) {
        // from member
        if (change.fromMember != null) {
          out.startObject("from");
          printer.writeMember(change.fromMember, false, "assignedto", null);
          out.endObject();
        }
        // to member
        if (change.toMember != null) {
          out.startObject("to");
          printer.writeMember(change.toMember, false, "assignedto", null);
          out.endObject();
        }
      }
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  /**
   * Generic attribute change.
   */
  private class Change {

    private final ChangeType type;
    private @Nullable String from;
    private @Nullable String to;
    private @Nullable Member fromMember;
    private @Nullable Member toMember;

    /**
     * Records a change, with a string formatted value.
     *
     * @param type The type of change
     * @param from The old value
     * @param to The new value
     */
    Change(ChangeType type, String from, String to) {
      this.type = type;
      this.from = from;
      this.to = to;
    }

    /**
     * Records a change for members.
     *
     * @param type The type of change
     * @param from The old member
     * @param to The new member
     */
    Change(ChangeType type, Member from, Member to) {
      this.type = type;
      this.fromMember = from;
      this.toMember = to;
    }
  }
}

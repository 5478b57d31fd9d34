package com.obvavik.base.document;

import com.obvavik.base.diff.TrackedContent;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Loads the edits of one fragment, so that the origin of each part of its content can be tracked.
 */
public final class FragmentTracker {

  /** The content role of an edit that deletes its fragment. */
  private static final String HIDDEN_ROLE = "Documentation-Hidden";

  /**
   * One edit of the fragment.
   *
   * @param id      the ID of the edit XLink
   * @param date    when it was made
   * @param author  the name of its author, if known
   * @param title   its title
   * @param role    its content role
   * @param content the content of the fragment after the edit (empty if it deleted the fragment)
   */
  public record Edit(long id, @Nullable Date date, @Nullable String author, @Nullable String title,
      @Nullable String role, String content) {

    /**
     * @param out where to write the edit
     * @throws IOException if it cannot be written
     */
    public void print(UniversalPrinter out) throws IOException {
      out.startObject("edit");
      out.field("id", this.id);
      // Optional fields are left out rather than written as null.
      if (this.date != null) out.field("date", ISO8601.DATETIME.format(this.date.getTime()));
      if (this.author != null) out.field("author", this.author);
      if (this.title != null) out.field("title", this.title);
      if (this.role != null) out.field("role", this.role);
      out.endObject();
    }
  }

  private final URI uri;

  private final String fragment;

  private final Group group;

  private final Database db;

  /**
   * @param uri      the document
   * @param fragment the fragment ID
   * @param group    the group of the edits
   * @param db       the database
   */
  public FragmentTracker(URI uri, String fragment, Group group, Database db) {
    this.uri = uri;
    this.fragment = fragment;
    this.group = group;
    this.db = db;
  }

  /**
   * @param start the ID of the first edit, negative for the first of all
   * @param end   the ID of the last edit, negative for the last of all
   * @return the edits in that range, oldest first
   * @throws DatabaseException if they cannot be loaded
   */
  public List<Edit> loadEdits(long start, long end) throws DatabaseException {
    List<XLink> xlinks = new ArrayList<>(DatabaseQuery.getXLinksByURIGroupEditsFragment(this.db, this.uri, this.group, this.fragment, true));
    // Sort by date, then by ID, so the order is stable when dates tie. An edit with no date sorts
    // as 1970, before all dated edits, and a missing ID sorts as 0.
    xlinks.sort(Comparator.comparing((XLink x) -> x.getDate() == null ? new Date(0) : x.getDate())
        .thenComparing(x -> x.getId() == null ? 0L : x.getId()));
    List<Edit> edits = new ArrayList<>();
    // A negative start includes edits from the first one. A start ID that is not in the list
    // yields an empty result.
    boolean started = start < 0;
    for (XLink xlink : xlinks) {
      // A missing ID becomes -1. It can never match start or end, since negative values turn off
      // matching.
      long id = xlink.getId() == null ? -1 : xlink.getId();
      if (!started && id == start) started = true;
      if (!started) continue;
      edits.add(toEdit(xlink));
      // The end edit is included. If the end ID is not found after start, every later edit is
      // returned.
      if (end >= 0 && id == end) break;
    }
    return edits;
  }

  private static Edit toEdit(XLink xlink) {
    String content = "";
    // A hidden edit deleted the fragment, so its content stays empty. Otherwise only the first
    // content is used, and only if its data is a String.
    if (!HIDDEN_ROLE.equals(xlink.getContentRole())) {
      Iterator<Content> contents = xlink.getContents();
      if (contents.hasNext() && contents.next().getData() instanceof String data) content = data;
    }
    Member member = xlink.getMember();
    // Missing name parts become empty and the result is trimmed, so a member with only a surname
    // gives just the surname. With no names at all it gives "", not null. Without a member, the
    // stored author name is used, which may be null.
    String author = member == null ? xlink.getAuthorName()
        : ((member.getFirstName() == null ? "" : member.getFirstName()) + " " + (member.getSurname() == null ? "" : member.getSurname())).trim();
    return new Edit(xlink.getId() == null ? -1 : xlink.getId(), xlink.getDate(), author, xlink.getContentTitle(), xlink.getContentRole(), content);
  }

  /**
   * @param edit an edit
   * @return its content as a version to track
   */
  public static TrackedContent<Edit> toTrackedContent(Edit edit) {
    return new TrackedContent<>(edit, edit.content());
  }

  /**
   * @param edit an edit
   * @return the reference of the edit in the tracked output: its ID
   */
  public static String toOriginReference(Edit edit) {
    return Long.toString(edit.id());
  }

  /**
   * @param edit an edit
   * @return the attributes describing the edit in the tracked output: author and date
   */
  public static Map<String, String> toOriginAttributes(Edit edit) {
    // A LinkedHashMap keeps author before date in the output.
    Map<String, String> atts = new LinkedHashMap<>();
    if (edit.author() != null) atts.put("author", edit.author());
    if (edit.date() != null) atts.put("date", ISO8601.DATETIME.format(edit.date().getTime()));
    return atts;
  }
}

package com.obvavik.base.rule;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.XLinks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The changes made to comments and tasks of a URI, to be notified to the groups that see them.
 */
public final class XLinkChanges {

  /** The outcome of processing the changes. */
  public enum ChangeStatus {
    /** Not processed yet. */
    PENDING,
    /** Processed. */
    SUCCESS,
    /** Could not be processed. */
    FAILED
  }

  private record Change(XLink xlink, String type, Notify how) {
  }

  private final URI uri;

  private final boolean async;

  private final List<Change> changes = new ArrayList<>();

  private ChangeStatus status = ChangeStatus.PENDING;

  private @Nullable String statusMessage;

  /**
   * @param uri   the URI the XLinks are attached to
   * @param async whether emails are sent in the background
   */
  public XLinkChanges(URI uri, @Nullable Boolean async) {
    this.uri = uri;
    // A null flag means emails are sent in the foreground.
    this.async = async != null && async;
  }

  /**
   * @param xlink  the XLink
   * @param type   "added", "status-added" or "moderated"
   * @param notify how members are notified
   */
  public void addXLinkChange(XLink xlink, String type, Notify notify) {
    this.changes.add(new Change(xlink, type, notify));
  }

  /**
   * Notifies each change to the groups of its XLink (moderated changes to none but the moderators'
   * queue), silently for {@link Notify#SILENT}.
   *
   * @param db the database
   * @throws EmailException    if an email cannot be sent
   * @throws DatabaseException if the XLinks cannot be read
   */
  public void process(Database db) throws EmailException, DatabaseException {
    for (Change c : this.changes) {
      XLink xl = c.xlink();
      // A change without an ID stops the whole run with FAILED. Changes before it have already
      // been emailed and changes after it are never sent.
      if (xl.getId() == null) {
        this.status = ChangeStatus.FAILED;
        this.statusMessage = "The XLink was not stored";
        return;
      }
      // Silent and moderated changes send nothing, but they still have to pass the ID check above.
      if (c.how() == Notify.SILENT || "moderated".equals(c.type())) continue;
      for (Group g : XLinkRule.getGroups(xl)) {
        // The public and admin groups are never emailed.
        if (GroupRule.isPublicGroup(g.getName()) || GroupRule.isAdminGroup(g.getName())) continue;
        String role = XLinks.isWorkflow(xl) ? "Workflow" : "Comment";
        // An XLink without a title is mailed with the subject "Comment".
        String subject = (xl.getContentTitle() == null ? "Comment" : xl.getContentTitle());
        Emails.sendNewURI(db, xl.getMember(), subject, XLinkRule.contentOf(xl), role, Labels.getLabels(xl),
            Collections.singleton(this.uri), g, c.how() == Notify.ANNOUNCE, this.async);
        if (this.async) this.statusMessage = "Notification email queued";
      }
    }
    this.status = ChangeStatus.SUCCESS;
  }

  /**
   * Forgets the changes after the transaction was rolled back.
   *
   * @param db the database
   */
  public void rollback(Database db) {
    // Once the changes are cleared, a later call to process sends nothing and ends in SUCCESS.
    this.changes.clear();
    this.status = ChangeStatus.FAILED;
  }

  /**
   * @return the outcome
   */
  public ChangeStatus getStatus() {
    return this.status;
  }

  /**
   * @return a message about the outcome, null if nothing to say
   */
  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }
}

/*
 * Queues a new version, with one shared title, content, labels and notification mode, onto a batch
 * of URIs that is then processed by a background thread. initThread must run first: it resolves
 * the group and author, validates the request parameters and builds the CreateVersionThread. Each
 * later addObject call only appends a URI id to that thread, and permissionCheck reads the group
 * initThread stored.
 */
package com.obvavik.action;

import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.publish.Publisher;
import com.obvavik.uri.URIUtils;
import com.obvavik.version.CreateVersionThread;

import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * Action to add a version to one or more URIs.
 *
 * @see URI
 */
public final class URIAddVersion implements Action<URI> {

  /**
   * Default limit on how many URIs a request may target and still send notifications; the
   * maxVersionNotifications setting overrides it.
   */
  private static final int MAX_VERSION_NOTIFICATION_PSML = 20;

  /**
   * Set by initThread; addObject relies on it, so initThread has to run before any URI is added.
   */
  private @Nullable CreateVersionThread thread = null;

  private @Nullable Group group = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new AddVersionCheck(this.group, uri);
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr)
      throws ActionException {
    // get the group to create the versions in (and validate it)
    try {
      this.group = GroupRule.getGroup(db, parent.getGroupName());
      if (this.group == null)
        throw new ActionException("Failed to load group " + parent.getGroupName());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load group " + parent.getGroupName(), ex);
    }

    Member author;
    try {
      author = DatabaseQuery.getMemberById(db, parent.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load member: " + ex.getMessage(), ex);
    }

    // Notifications default to SILENT, and the requested mode is honoured only for small batches:
    // with the default limit 20 URIs may notify but 21 stay silent. An unrecognised notify value
    // also falls back to SILENT.
    Notify notify = Notify.SILENT;
    int maxPSML = GlobalSettings.getInt("maxVersionNotifications", MAX_VERSION_NOTIFICATION_PSML);
    if (parent.getTotalIDs() <= maxPSML) {
      notify = Notify.fromString(parent.getParameter(StandardParameters.notify.getName()));
      if (notify == Notify.UNKNOWN) {
        notify = Notify.SILENT;
      }
    }

    // get the parameters we'll be setting on the version
    String content    = parent.getParameter("content");
    String[] labels   = null;
    String labelsStr  = parent.getParameter("labels");
    // Labels are validated as a whole before splitting; an absent or empty value leaves labels
    // null rather than an empty array.
    if (!URIUtils.checkLabels(null, labelsStr))
      throw new ActionException("labels parameter invalid", true);
    if (labelsStr != null && labelsStr.length() > 0) {
      labels = Strings.split(labelsStr, ',');
    }

    String title      = parent.getParameter("title");
    // Title is the only required field here; content may stay null.
    if (title == null || title.length() <= 0)
      throw new ActionException("title parameter is missing.", true);

    // The creation date is taken once, so every URI in the batch gets the same version date.
    CreateVersionThread.Version version = new CreateVersionThread.Version(title, author, new Date(), false, this.group, content, labels, notify, null);
    this.thread = new CreateVersionThread(parent.getMemberUsername(), this.group, null, version);
    return this.thread;
  }

  @Override
  public @Nullable Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  @Override
  public void addObject(URI uri, Database db) {
    this.thread.addURI(uri.getId());
  }

}

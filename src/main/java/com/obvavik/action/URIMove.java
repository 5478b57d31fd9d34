/*
 * Sets up a batch move of URIs as a background process. initThread loads the acting group, creates
 * a MoveURIThread and records the destination on it. addObject then queues each URI id on that
 * thread, so initThread must run before any addObject call. Each URI gets its own edit check
 * through permissionCheck, while the destination always gets a separate check and the current
 * group gets one only when comment groups are given. No publisher is used, and isProcess reports
 * that the work runs as a thread.
 */
package com.obvavik.action;

import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.publish.Publisher;
import com.obvavik.uri.MoveURIThread;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Move URIs from one place to another.
 *
 */
public final class URIMove implements Action<URI> {

  /**
   * The thread for moving URIs
   */
  private @Nullable MoveURIThread thread = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new EditURICheck(uri);
  }

  @Override
  public @Nullable Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess(){
    return true;
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr) throws ActionException {
    // Check group
    Group group;
    // If the group lookup fails or finds no group, setup stops before any thread is created.
    try {
      group = GroupRule.getGroup(db, parent.getGroupName());
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group "+parent.getGroupName()+": "+e.getMessage());
    }
    if (group == null)
      throw new ActionException("Invalid group "+parent.getGroupName());

    // This one Permissions object is shared by every PermissionManager check made below.
    Permissions perm = new Permissions();

    thread = MoveURIThread.newInstance(false, parent.getMemberUsername(), group);

    // Check destination
    String guid = parent.getParameter("destination-guriid");

    String uid = parent.getParameter("destination-uriid");

    try {
      // A destination group URI id takes precedence, so when both destination-guriid and
      // destination-uriid are sent, the uri id is ignored; with neither, setup fails. The id is
      // stored on the thread before the edit check on the destination runs.
      if (guid != null) {
        Long destinationGroupURIID = Long.parseLong(guid);
        thread.setDestinationGroupURIID(destinationGroupURIID);
        GroupURI guri = DatabaseQuery.getGroupURIById(db, destinationGroupURIID);
        if (!PermissionManager.check(parent.getMemberID(), parent.getUserDetails(), db, perm, new EditURICheck(guri)))
          throw new ActionException("Access denied for destination guri", true);
      } else if (uid != null) {
        Long destinationURIID = Long.parseLong(uid);
        thread.setDestinationURIID(destinationURIID);
        URI uri = DatabaseQuery.getURIById(db, destinationURIID);
        if (!PermissionManager.check(parent.getMemberID(), parent.getUserDetails(), db, perm, new EditURICheck(uri)))
          throw new ActionException("Access denied for destination uri", true);
      } else
        throw new ActionException("Destination not set", true);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load destination guri "+guid+" or uri "+uid+": "+e.getMessage());
    }

    // Check groups for comments
    String commentGrps = parent.getParameter("comment-groups");
    // An empty string counts as no comment groups. Otherwise the value is split on commas, so
    // "a,b" gives the list [a, b], and moving comments then also requires an edit check on the
    // current group.
    if (commentGrps != null && !"".equals(commentGrps)) {
      List<String> commentGroups = Arrays.asList(commentGrps.split(","));
      thread.setCommentGroups(commentGroups);

      // Check permission to edit all comments in the current group
      if (!PermissionManager.check(parent.getMemberID(), parent.getUserDetails(), db, perm, new EditGroupCheck(group)))
        throw new ActionException("Access denied for current group edit all comments");
    }

    return this.thread;
  }

  /**
   * Just adds a URI to move operation.
   *
   * @throws ActionException If uri is external
   */
  @Override
  public void addObject(URI uri, Database db) throws ActionException {
    // Notify thread
    if (URIs.isExternal(uri))
      throw new ActionException("URLs can not be moved.", true);
    // External URIs are rejected above, and the rest are queued by id with no second value.
    this.thread.addURIToMove(uri.getId(), null);
  }

}

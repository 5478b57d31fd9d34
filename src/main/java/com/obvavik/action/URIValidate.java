/*
 * Runs URI validation as a background process for a batch of URIs. Each URI is checked for view
 * permission, and no publisher is used. initThread needs the "schema" parameter and a group that
 * exists, and builds the ValidateThread from them. Each later addObject call queues one URI id on
 * that thread.
 */
package com.obvavik.action;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.publish.Publisher;
import com.obvavik.uri.ValidateThread;

import org.jspecify.annotations.Nullable;

/**
 * A task to validate a set of URIs.
 */
public final class URIValidate implements Action<URI> {

  /**
   * Set only by initThread and read by addObject, so initThread must run before any URI is added.
   */
  private @Nullable ValidateThread thread = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new ViewURICheck(uri);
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
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr) throws ActionException {
    String schematron = parent.getParameter("schema");
    // Checked before the group lookup, so a missing schema is reported even if the group name is
    // also invalid.
    if (schematron == null) throw new ActionException("schema parameter missing", true);
    Group group;
    try {
      // A query failure is rethrown as an ActionException that carries the query message; a lookup
      // that returns null is handled just below.
      group = GroupRule.getGroup(db, parent.getGroupName());
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group " + parent.getGroupName() + ": " + e.getMessage());
    }
    if (group == null) throw new ActionException("Invalid group " + parent.getGroupName());

    this.thread = ValidateThread.newInstance(parent.getMemberUsername(), group, schematron);
    // Failures-only mode is on only when the "failures" parameter is exactly "true"; any other
    // value, or no value, turns it off.
    this.thread.setFailuresOnly("true".equals(parent.getParameter("failures")));
    return this.thread;
  }

  @Override
  public void addObject(URI uri, Database db) {
    // Only the id is queued; the URI object itself is not kept.
    this.thread.addURIToValidate(uri.getId());
  }
}

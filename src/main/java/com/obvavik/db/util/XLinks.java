package com.obvavik.db.util;

import com.obvavik.db.model.XLink;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import java.util.List;

/**
 * Tells what an XLink is from its content role and status.
 */
public final class XLinks {

  private XLinks() {
  }

  /**
   * @param xl an XLink
   * @return {@code true} for a comment, file attachment or workflow (archived or not)
   */
  public static boolean isComment(XLink xl) {
    // unarchived drops the "archive-" prefix, so an archived comment, attachment or workflow still
    // counts. A null role becomes "" and matches none of the roles.
    String role = unarchived(xl.getContentRole());
    return "Comment".equals(role) || "File Attachment".equals(role) || "Workflow".equals(role);
  }

  /**
   * @param xl an XLink
   * @return {@code true} for a workflow (archived or not)
   */
  public static boolean isWorkflow(XLink xl) {
    return "Workflow".equals(unarchived(xl.getContentRole()));
  }

  /**
   * @param xl an XLink
   * @return {@code true} for a version (archived or not)
   */
  public static boolean isVersion(XLink xl) {
    String role = unarchived(xl.getContentRole());
    return "Documentation-Version".equals(role) || "Documentation-Release".equals(role);
  }

  /**
   * @param xl an XLink
   * @return {@code true} for an edit note
   */
  public static boolean isEditNote(XLink xl) {
    return "Documentation-Note".equals(unarchived(xl.getContentRole()));
  }

  /**
   * @param xl an XLink (may be null)
   * @return {@code true} if its content role starts with "archive-"; {@code false} for null
   */
  public static boolean isArchived(XLink xl) {
    return xl != null && xl.getContentRole() != null && xl.getContentRole().startsWith("archive-");
  }

  /**
   * @param xl an XLink
   * @return {@code true} if its status is a draft status
   */
  public static boolean isDraft(XLink xl) {
    return xl.getStatus() != null && xl.getStatus().endsWith("Draft");
  }

  /**
   * @param xl an XLink (a comment or reply)
   * @return the first XLink of its thread: the XLink it replies to, recursively, or itself
   */
  public static XLink getThreadRoot(XLink xl) {
    // JDO gives no persistence manager for an XLink that is not persistent, and such an XLink is
    // its own root.
    PersistenceManager pm = JDOHelper.getPersistenceManager(xl);
    if (pm == null) return xl;
    XLink current = xl;
    // At most 1000 steps up, so a cycle of replies cannot loop forever. Past that, the XLink last
    // reached is returned.
    for (int i = 0; i < 1000; i++) {
      // The parents are the XLinks whose replies contain the current one. When there are several,
      // only the first is followed.
      Query<XLink> q = pm.newQuery(XLink.class, "this.replies.contains(:x)");
      try {
        q.setParameters(current);
        List<XLink> parents = q.executeList();
        if (parents.isEmpty()) return current;
        XLink parent = parents.getFirst();
        // A comment stops below a parent that is not a comment, so the XLink a thread hangs on is
        // never returned as its root.
        if (!isComment(parent) && isComment(current)) return current;
        current = parent;
      } finally {
        q.closeAll();
      }
    }
    return current;
  }

  private static String unarchived(String role) {
    if (role == null) return "";
    // For example, "archive-Workflow" gives "Workflow". A role without the prefix is returned
    // unchanged.
    return role.startsWith("archive-") ? role.substring("archive-".length()) : role;
  }
}

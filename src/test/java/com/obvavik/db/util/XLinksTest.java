/*
 * Checks how XLinks classifies an XLink by its content role and status, and finds the thread root
 * of an XLink that is not stored.
 */
package com.obvavik.db.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.model.XLink;
import org.junit.jupiter.api.Test;

class XLinksTest {

  private static XLink xlink(String role, String status) {
    XLink xl = new XLink();
    xl.setContentRole(role);
    xl.setStatus(status);
    return xl;
  }

  @Test
  void kindsFollowTheContentRoleArchivedOrNot() {
    // A file attachment counts as a comment.
    assertTrue(XLinks.isComment(xlink("File Attachment", null)));
    // An "archive-" prefix keeps the kind: archive-Workflow is still both a comment and a
    // workflow.
    assertTrue(XLinks.isComment(xlink("archive-Workflow", null)));
    assertTrue(XLinks.isWorkflow(xlink("archive-Workflow", null)));
    assertTrue(XLinks.isArchived(xlink("archive-Comment", null)));
    assertFalse(XLinks.isArchived(xlink("Comment", null)));
    assertTrue(XLinks.isVersion(xlink("Documentation-Release", null)));
    assertTrue(XLinks.isEditNote(xlink("Documentation-Note", null)));
    // An XLink without a content role is not a comment.
    assertFalse(XLinks.isComment(xlink(null, null)));
    // Draft is decided by the status, not by the content role.
    assertTrue(XLinks.isDraft(xlink("Documentation", "Documentation-Draft")));
    assertFalse(XLinks.isDraft(xlink("Comment", null)));
  }

  @Test
  void aTransientXLinkIsItsOwnThreadRoot() {
    XLink xl = xlink("Comment", null);
    // An XLink that was never stored has no parent, so it is its own thread root.
    assertSame(xl, XLinks.getThreadRoot(xl));
  }
}

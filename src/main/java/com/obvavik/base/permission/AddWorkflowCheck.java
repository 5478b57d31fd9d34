package com.obvavik.base.permission;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Setting the workflow of a document: as for {@link EditURICheck} on the URI in the group. When
 * the statuses include "approved", only approvers and managers of the group in which the document
 * is edited, and administrators, pass.
 */
public final class AddWorkflowCheck extends PermissionCheck {

  private static final String APPROVED = "approved";

  private final @Nullable Group group;

  private final @Nullable URI uri;

  private final List<String> statuses;

  /**
   * @param group the group, may be null (then any group of the URI)
   * @param uri   the document, may be null (then nobody passes)
   */
  public AddWorkflowCheck(@Nullable Group group, @Nullable URI uri) {
    this(group, uri, List.of());
  }

  /**
   * @param group    the group, may be null (then any group of the URI)
   * @param uri      the document, may be null (then nobody passes)
   * @param statuses the workflow statuses involved
   */
  public AddWorkflowCheck(@Nullable Group group, @Nullable URI uri, List<String> statuses) {
    this.group = group;
    this.uri = uri;
    // The list is copied, so later changes to the caller's list do not change the decision; a null
    // list or element throws here.
    this.statuses = List.copyOf(statuses);
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    URI u = this.uri;
    if (u == null || !new EditURICheck(this.group, u).check(memberId, details, db, perm)) return false;
    // With no "approved" status, in any letter case, the edit check alone decides; ROOT keeps the
    // lowercasing the same under every server locale.
    if (this.statuses.stream().noneMatch(s -> APPROVED.equals(s.toLowerCase(Locale.ROOT)))) return true;
    // Administrators pass an approval without belonging to the edit group.
    if (Access.isAdmin(details)) return true;
    // The approver and manager tests apply to the group the document is edited in, which may
    // differ from the group passed in.
    Group editGroup = GroupRule.getEditGroup(db, this.group, u);
    String name = editGroup.getName();
    // A group without a name refuses everyone except administrators.
    return name != null && (MemberRule.isApproverForGroup(details, name) || Access.isManager(editGroup, details));
  }
}

package com.obvavik.base.permission;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;

/**
 * Administration of the system: only administrators (active members of the admin group) pass.
 *
 * <p>A check that is not strict also passes while the admin group has no active member, so that
 * the setup can make the first administrator. It is the only check that passes once the licence
 * has expired (see {@link PermissionManager}).
 */
public final class AdminSystemCheck extends PermissionCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(AdminSystemCheck.class);

  private final boolean strict;

  private final @Nullable HttpServletRequest request;

  /**
   * An administrator is required.
   */
  public AdminSystemCheck() {
    this(true, null);
  }

  /**
   * @param strict <code>false</code> to also pass while there is no administrator yet
   */
  public AdminSystemCheck(boolean strict) {
    this(strict, null);
  }

  /**
   * An administrator is required; a refusal is logged with the address of the request.
   *
   * @param request the HTTP request
   */
  public AdminSystemCheck(HttpServletRequest request) {
    this(true, request);
  }

  private AdminSystemCheck(boolean strict, @Nullable HttpServletRequest request) {
    this.strict = strict;
    this.request = request;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    // An administrator also gets the rights to set the groups of comments and to edit all
    // comments.
    if (memberId != null && Access.isAdmin(details)) {
      perm.setSetGroups(true);
      perm.setEditAllXLinks(true);
      return true;
    }
    // Only a check that is not strict reads the database, and only after the requester failed as
    // an administrator.
    if (!this.strict && !hasAdministrator(db)) return true;
    HttpServletRequest req = this.request;
    // Refusals are logged only when a request was given; a pass while there is no administrator is
    // never logged.
    if (req != null) {
      LOGGER.info("System administration refused to member {} from {} for {}", memberId, req.getRemoteAddr(), req.getRequestURI());
    }
    return false;
  }

  /**
   * True when the admin group has a membership whose editor flags are null or lack 'd'. With no
   * admin group at all there is no administrator, so a check that is not strict passes.
   */
  private static boolean hasAdministrator(Database db) throws DatabaseException {
    Group admin = DatabaseQuery.getGroupByName(db, "admin");
    if (admin == null) return false;
    for (MemberForGroup mfg : DatabaseQuery.getMemberForGroupsByGroupId(db, admin.getId())) {
      String flags = mfg.getEditorFlags();
      if (flags == null || flags.indexOf('d') < 0) return true;
    }
    return false;
  }
}

package com.obvavik.base.permission;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs permission checks for the member signed in to the session of a request, or for a given
 * member.
 *
 * <p>While the licence has expired, only the system administration check can pass, so that an
 * administrator can still reach the setup.
 */
public final class PermissionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionManager.class);

  private PermissionManager() {
  }

  /**
   * Checks the member signed in to the request's session (anonymous if none).
   *
   * @param req   the HTTP request
   * @param db    the database
   * @param perm  filled in with the requester and what the check found
   * @param check the check
   *
   * @return true if the requester passes
   */
  public static boolean check(HttpServletRequest req, Database db, Permissions perm, PermissionCheck check) {
    Long memberId = SecurityUtils.getAuthenticatedMemberId(req);
    // Anonymous requesters get the default details, so checks never receive null details.
    UserDetails details = memberId != null ? new UserDetailsManager().get(db, memberId)
        : SecurityUtils.getDefaultUserDetails();
    return check(memberId, details, db, perm, check);
  }

  /**
   * Checks the member signed in to the request's session and, when refused, sends the error:
   * 401 when not signed in, 403 otherwise.
   *
   * @param req   the HTTP request
   * @param res   the HTTP response for the error
   * @param db    the database
   * @param perm  filled in with the requester and what the check found
   * @param check the check
   *
   * @return true if the requester passes; false once the error has been sent
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions perm,
      PermissionCheck check) {
    // This call sets the signed-in state in perm even on refusal, which is what chooses between
    // 401 and 403 below.
    if (check(req, db, perm, check)) return true;
    // 403 means signed in but refused. 401 means not signed in, whichever check refused.
    if (perm.isLoggedIn()) {
      WebRequest.sendError(req, res, HttpServletResponse.SC_FORBIDDEN, FrameworkErrorID.FAILED_PERMISSION_CHECK,
          "Access forbidden");
    } else {
      WebRequest.sendError(req, res, HttpServletResponse.SC_UNAUTHORIZED, FrameworkErrorID.FAILED_PERMISSION_CHECK,
          "Login required");
    }
    return false;
  }

  /**
   * Checks the given member.
   *
   * @param memberId the ID of the member, null for anonymous
   * @param details  the member's details
   * @param db       the database
   * @param perm     filled in with the member and what the check found
   * @param check    the check
   *
   * @return true if the member passes; false if refused or the database failed
   */
  public static boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm,
      PermissionCheck check) {
    // Both are recorded before anything can refuse, so even a licence refusal or a database
    // failure leaves them set for the caller.
    perm.setMemberId(memberId);
    perm.setLoggedIn(memberId != null);
    // Refuses by instanceof, before the check is run, so no other check can pass while the licence
    // has expired, NoCheck included.
    if (SecurityUtils.isLicenseExpired() && !(check instanceof AdminSystemCheck)) {
      LOGGER.warn("Licence expired: permission refused for {}", check.getClass().getSimpleName());
      return false;
    }
    try {
      return check.check(memberId, details, db, perm);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to run permission check {}", check.getClass().getSimpleName(), ex);
      return false;
    }
  }

}

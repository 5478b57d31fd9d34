package com.obvavik.base.permission;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * Direct queries of the database: administrators only. Every decision is logged with the address
 * of the request.
 */
public final class AdminDatabaseCheck extends PermissionCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(AdminDatabaseCheck.class);

  private final HttpServletRequest request;

  /**
   * @param request the HTTP request
   */
  public AdminDatabaseCheck(HttpServletRequest request) {
    this.request = request;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    // Being signed in and being an administrator are both required.
    boolean allowed = memberId != null && Access.isAdmin(details);
    // Every decision is logged, allowed or refused; an anonymous request logs its member as null.
    LOGGER.info("Database query {} to member {} from {}", allowed ? "allowed" : "refused", memberId,
        this.request.getRemoteAddr());
    return allowed;
  }
}

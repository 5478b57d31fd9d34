package com.obvavik.base.permission;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * Creating, renaming and listing every project of the server: administrators only.
 */
public final class CreateProjectCheck extends PermissionCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateProjectCheck.class);

  private final @Nullable HttpServletRequest request;

  /**
   * An administrator is required.
   */
  public CreateProjectCheck() {
    // Without a request, refusals go unlogged.
    this.request = null;
  }

  /**
   * An administrator is required; a refusal is logged with the address of the request.
   *
   * @param request the HTTP request
   */
  public CreateProjectCheck(HttpServletRequest request) {
    this.request = request;
  }

  @Override
  public boolean check(@Nullable Long memberId, UserDetails details, Database db, Permissions perm)
      throws DatabaseException {
    if (memberId != null && Access.isAdmin(details)) return true;
    HttpServletRequest req = this.request;
    // Only refusals are logged, and only when a request was given.
    if (req != null) LOGGER.info("Project creation refused to member {} from {}", memberId, req.getRemoteAddr());
    return false;
  }
}

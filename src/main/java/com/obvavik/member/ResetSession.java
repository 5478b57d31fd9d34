/*
 * Clears the authenticated member's cached user details and can switch whether archived groups are
 * shown in the HTTP session, then replies with an empty reset-session object. The permission check
 * returned by getPermissionCheck requires an authenticated member, and process relies on that to
 * get a non-null member.
 */
package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Reset the session data of a user.
 *
 */
@Output(types={OutputType.JSON, OutputType.XML})
@PublicAPI
public final class ResetSession implements Generator, SingleCheck {

  @Override
  @ContentPermission(AuthenticatedInternalCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Member self = req.getAuthenticatedMember();
    assert self != null;
    UserDetailsManager userManager = new UserDetailsManager();
    userManager.remove(self.getId());

    // If the displayarchived parameter is absent, the session setting is left unchanged. "true"
    // turns archived groups on, and any other value, such as "false" or "yes", turns them off.
    String displayArchived = req.getParameter(StandardParameters.displayarchived);
    if (displayArchived != null)
      SecurityUtils.setArchivedGroups("true".equals(displayArchived), req.getHttpServletRequest().getSession());

    // The reply has no fields, so an empty object signals success.
    UniversalPrinter xml = res.getUniversalWriter();
    xml.startObject("reset-session");
    xml.endObject();
    xml.flush();
  }

}

/*
 * Returns the authenticated member as a single "member" object. The administrator flag comes from
 * the member's user details held by UserDetailsManager, not from the Member record. The permission
 * check requires an authenticated member, and process relies on that to get a non-null member.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * A simple endpoint to return the authenticated member.
 *
 */
@Requires(database = true)
@Output(types = {OutputType.JSON, OutputType.XML})
@PublicAPI
public final class SelfMember implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Member self = req.getAuthenticatedMember();
    assert self != null;
    UserDetailsManager userManager = new UserDetailsManager();
    // The lookup is keyed by member ID and uses the request's database. ResetSession removes the
    // entry for the same ID from this manager.
    UserDetails userdetails = userManager.get(req.getDatabase(), self.getId());
    boolean admin = MemberRule.isAdministrator(userdetails.flags());
    UniversalPrinter out = res.getUniversalWriter();
    out.writeMember(self, true, true, "member", null, admin);
    out.flush();
  }

}

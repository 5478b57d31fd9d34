/*
 * Clears the login lockouts for the member named in the request and returns that member. process
 * unlocks by both username and email, writes the member inside a "member-unlock" object, and then
 * removes the member's entry from the membership cache. Access is decided by a ManageAccountCheck.
 */
package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Unlocks a locked account; i.e. the login locks on the member's username and email are removed.
 *
 */
@Requires(database=true, member=true)
@Output(types={OutputType.JSON, OutputType.XML})
@PublicAPI
public final class UnlockMember implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Member member = req.getMember();
    // The assert only fires when assertions are enabled; otherwise a null member fails at the next
    // line.
    assert member != null;

    // Both the username and the email are passed, which covers a lock recorded under either
    // identifier.
    AccountLockout.unlockLogin(member.getUsername());
    AccountLockout.unlockLogin(member.getEmail());

    // Send content
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-unlock");
    out.writeMember(member);
    out.endObject();

    // Just in case
    new MembershipCache().remove(member.getId());
  }

}

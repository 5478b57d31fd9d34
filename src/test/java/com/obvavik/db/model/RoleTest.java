/*
 * Checks how roles are looked up by attribute or title, and how updateFlags rewrites a member's
 * flag string.
 */
package com.obvavik.db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class RoleTest {

  @Test
  void rolesAreFoundByAttributeOrTitleIgnoringCase() {
    assertSame(Role.MODERATOR_AND_APPROVER, Role.forAttribute("Moderator_And_Approver"));
    assertSame(Role.MANAGER, Role.forTitle("manager"));
    // Lookup ignores case but not spelling. Spaces in place of underscores find no role.
    assertNull(Role.forAttribute("Moderator and Approver"));
    assertNull(Role.forTitle(null));
    assertFalse(Role.REVIEWER.isEditor());
  }

  @Test
  void updateFlagsKeepsMembershipFlagsAndReplacesRoleFlags() {
    // The membership flags d and n are kept. The old role flag a is replaced by the manager flags
    // c and g, giving "dncg".
    assertEquals("dncg", Role.MANAGER.updateFlags("dna"));
    assertEquals("smc", Role.CONTRIBUTOR.updateFlags("sm"));
    // Null flags give only the role's own flags.
    assertEquals("ca", Role.APPROVER.updateFlags(null));
  }
}

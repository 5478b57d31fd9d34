/*
 * Checks the query filter text that Predicates builds and the helpers of DatabaseQuery. It also
 * checks that a disabled Database refuses to open, and that select fails on an owner that was
 * never stored.
 */
package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PredicatesTest {

  @Test
  void combinedPredicatesJoinFiltersWithAnd() {
    Predicate p = Predicates.predicateXLinkForLocatorRoleContains(null, new String[] {"xref-source"});
    // Adding a second predicate joins the two filters. Each filter is kept in parentheses and they
    // are joined with " && ", as the assertions below check.
    p.addPredicate(Predicates.predicateXLinkForLocatorByGroupStatusContentRoleLike(null, 5L, "Documentation-Old", false, new String[] {"XRef%"}));
    String filter = p.getFilter();
    assertTrue(filter.startsWith("((this.role.indexOf(:p"), filter);
    assertTrue(filter.contains(") && ("), filter);
    assertTrue(filter.contains("this.xLink.contentRole.matches(:p"), filter);
    assertTrue(filter.contains("this.xLink.status != :p"), filter);
    // Neither predicate asked for an order, so the combined one has none.
    assertNull(p.getOrdering());
  }

  @Test
  void orderingIsKeptAndLikePatternsBecomeRegexes() {
    Predicate p = Predicates.predicateOrderBy(null, "fragment ascending");
    // A predicate made only for ordering has an empty filter but keeps its ordering text.
    assertEquals("", p.getFilter());
    assertEquals("fragment ascending", p.getOrdering());
    assertEquals("Documentation.*", DatabaseQuery.likeToRegex("Documentation%"));
    // % becomes .* and a literal dot is escaped, so "/ps/a.b/%" becomes "/ps/a\.b/.*".
    assertEquals("/ps/a\\.b/.*", DatabaseQuery.likeToRegex("/ps/a.b/%"));
  }

  @Test
  void pageSizeIsCapped() {
    assertEquals(20, DatabaseQuery.getMaxPageSize(20));
    // Zero gives the cap of 1000, and so does any size above it, such as 5000. A size under the
    // cap, such as 20, is kept.
    assertEquals(1000, DatabaseQuery.getMaxPageSize(0));
    assertEquals(1000, DatabaseQuery.getMaxPageSize(5000));
  }

  @Test
  void aDisabledDatabaseCannotBeOpened() {
    // The message given to disable is the message of the exception that open throws. The finally
    // block re-enables the database, because the state is static and would otherwise carry over to
    // later tests.
    Database.disable("Initializing ObvaVik");
    try {
      OpenDatabaseException ex = assertThrows(OpenDatabaseException.class, Database::open);
      assertEquals("Initializing ObvaVik", ex.getMessage());
    } finally {
      Database.enable();
    }
  }

  @Test
  void selectingOnATransientOwnerFails() {
    Predicate p = Predicates.predicateLocatorFragment(null, "Intro");
    // A bare new Object was never stored, so selecting with it as owner throws
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> p.select(new Object(), Object.class, "this.uRI == :owner"));
  }
}

/*
 * Unit-tests the static checks of Members without a server: the username pattern and the name,
 * password and email-or-username checks. Each check returns true when it passes, and returns false
 * after recording an error ID on the response. The nested response keeps only that error; its
 * writers throw, so a check that tried to write output would fail the test.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;

import java.io.PrintWriter;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XMLWriter;

class MembersTest {

  /** A response that only records its error. */
  private static final class Response extends GeneratorResponseBase {
    @Override public PrintWriter getPrinter() { throw new UnsupportedOperationException(); }
    @Override public XMLWriter getXMLWriter() { throw new UnsupportedOperationException(); }
    @Override public UniversalPrinter getUniversalWriter() { throw new UnsupportedOperationException(); }
  }

  @Test
  void usernamePattern() {
    // Letters, digits, dots, underscores and hyphens pass. An all-digit name, a space or an at
    // sign fails.
    assertTrue(Members.USERNAME.matcher("jo.smith_2-b").matches());
    assertFalse(Members.USERNAME.matcher("12345").matches());
    assertFalse(Members.USERNAME.matcher("jo smith").matches());
    assertFalse(Members.USERNAME.matcher("jo@example.org").matches());
  }

  @Test
  void refusesBlankNames() {
    Response res = new Response();
    // Null for both names passes, while a blank surname fails, so a missing value is let through
    // but a blank one is refused.
    assertTrue(Members.checkNames(null, null, res));
    assertFalse(Members.checkNames("Jo", " ", res));
    assertEquals(MemberErrorID.FIRSTNAME_SURNAME_REQUIRED, res.getErrorID());
  }

  @Test
  void refusesWeakPasswords() {
    Response res = new Response();
    // A null password passes. "abc" is refused with the general INVALID_CREDENTIALS ID.
    assertTrue(Members.checkPassword(null, false, res));
    assertFalse(Members.checkPassword("abc", false, res));
    assertEquals(MemberErrorID.INVALID_CREDENTIALS, res.getErrorID());
  }

  // These refusals come before any database lookup, so no database is needed.
  @Test
  void refusesEmailsAndUsernames() throws DatabaseException {
    // One response is reused throughout, so each assertion reads the error of the call just before
    // it.
    Response res = new Response();
    assertFalse(Members.checkEmailUsername("", "", null, false, null, res));
    assertEquals(MemberErrorID.USERNAME_OR_EMAIL_REQUIRED, res.getErrorID());
    assertFalse(Members.checkEmailUsername("not-an-email", null, null, false, null, res));
    assertEquals(MemberErrorID.INVALID_EMAIL, res.getErrorID());
    assertFalse(Members.checkEmailUsername(null, "12345", null, false, null, res));
    assertEquals(MemberErrorID.INVALID_CREDENTIALS, res.getErrorID());
    // An address given as the username, with no email, is refused with USERNAME_EMAIL_DO_NOT_MATCH
    // rather than as an invalid username.
    assertFalse(Members.checkEmailUsername(null, "jo@example.org", null, false, null, res));
    assertEquals(MemberErrorID.USERNAME_EMAIL_DO_NOT_MATCH, res.getErrorID());
  }
}

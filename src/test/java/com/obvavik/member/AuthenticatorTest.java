/*
 * Covers two-factor authenticators that a member creates for themselves. One is a time-based app:
 * its secret is read from the QR code text and used to compute a real code. The other is a set of
 * single-use backup codes. Each verification sends a fresh challenge value built from the member's
 * unique name. The tests check that a code passes once and fails on reuse, and that verifying the
 * app closes off its QR code.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.obvavik.TestServer;
import com.obvavik.base.mfa.totp.TOTP;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * create-authenticator (an authenticator app, backup codes), its QR code (QRServlet) and
 * verify-authenticator.
 */
class AuthenticatorTest {

  /**
   * Servlet path of the QR code; adding /code.txt returns the otpauth URI as text instead of the
   * PNG image.
   */
  private static final String QR = "/servlet/com.obvavik.member.QRServlet";

  private final TestServer server = TestServer.get();

  @Test
  void authenticatorApp() {
    String name = Fixtures.unique("mfa");
    Fixtures.createMember(this.server, name);
    String me = Fixtures.credentials(name);
    // A new authenticator starts unverified, and its id is used for every later call.
    HttpResponse<String> res = this.server.call("POST", "/service/create-authenticator.json", me, "type", "totp", "digits", "6");
    assertEquals(200, res.statusCode(), res.body());
    JsonNode auth = Fixtures.json(res).path("authenticator");
    assertEquals("totp", auth.path("type").asText(), res.body());
    assertFalse(auth.path("verified").asBoolean());
    String id = auth.path("id").asText();

    // the QR code, as an image and as its text
    HttpResponse<String> png = this.server.call("GET", QR, me, "authenticator", id);
    assertEquals(200, png.statusCode(), png.body());
    assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""));
    res = this.server.call("GET", QR + "/code.txt", me, "authenticator", id);
    assertEquals(200, res.statusCode(), res.body());
    // Takes the base32 secret (letters A to Z and digits 2 to 7) from the secret parameter of the
    // otpauth URI.
    Matcher m = Pattern.compile("^otpauth://totp/.*[?&]secret=([A-Z2-7]+)").matcher(res.body());
    assertTrue(m.find(), res.body());
    String secret = m.group(1);
    // An unknown authenticator id gives 400, and a call without credentials gives 401.
    assertEquals(400, this.server.call("GET", QR, me, "authenticator", "no-such-id").statusCode());
    assertEquals(401, this.server.call("GET", QR, null, "authenticator", id).statusCode());

    // a wrong code, then the right one; not twice
    res = this.server.call("POST", "/service/verify-authenticator.json", me, "authenticator", id, "challenge", name + "c1", "code", "000000x");
    // A wrong code still answers 200, with verified false.
    assertEquals(200, res.statusCode(), res.body());
    assertFalse(Fixtures.json(res).path("verified").asBoolean(), res.body());
    // Computes the current code the way an app would: decoded secret, time step of the current
    // time, 6 digits as requested at creation, and SHA-1.
    String code = TOTP.generate(TOTP.base32Decode(secret), TOTP.timeStep(System.currentTimeMillis()), 6, "sha1");
    res = this.server.call("POST", "/service/verify-authenticator.json", me, "authenticator", id, "challenge", name + "c2", "code", code);
    assertTrue(Fixtures.json(res).path("verified").asBoolean(), res.body());
    assertEquals(id, Fixtures.json(res).path("authenticator").asText(), res.body());
    // The same code sent a second time no longer verifies.
    res = this.server.call("POST", "/service/verify-authenticator.json", me, "authenticator", id, "challenge", name + "c3", "code", code);
    assertFalse(Fixtures.json(res).path("verified").asBoolean(), res.body());
    // verified: no more QR code
    assertEquals(400, this.server.call("GET", QR, me, "authenticator", id).statusCode());
    // another member's authenticator
    String other = Fixtures.unique("mfa");
    Fixtures.createMember(this.server, other);
    // Verifying another member's authenticator with one's own credentials gives 400.
    res = this.server.call("POST", "/service/verify-authenticator.json", Fixtures.credentials(other), "authenticator", id,
        "challenge", name + "c4", "code", code);
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  void backupCodes() {
    String name = Fixtures.unique("codes");
    Fixtures.createMember(this.server, name);
    String me = Fixtures.credentials(name);
    HttpResponse<String> res = this.server.call("POST", "/service/create-authenticator.json", me, "type", "recovery");
    assertEquals(200, res.statusCode(), res.body());
    JsonNode auth = Fixtures.json(res).path("authenticator");
    // The codes arrive as one comma-separated string, and ten are expected.
    String[] codes = auth.path("codes").asText().split(",");
    assertEquals(10, codes.length, res.body());
    // one set only, and no other type
    assertEquals(400, this.server.call("POST", "/service/create-authenticator.json", me, "type", "recovery").statusCode());
    assertEquals(400, this.server.call("POST", "/service/create-authenticator.json", me, "type", "carrier-pigeon").statusCode());
    assertEquals(400, this.server.call("POST", "/service/create-authenticator.json", me).statusCode());

    String id = auth.path("id").asText();
    // Any code in the set passes once: the fourth passes, then fails on reuse, while the fifth
    // still passes.
    res = this.server.call("POST", "/service/verify-authenticator.json", me, "authenticator", id, "challenge", name + "b1", "code", codes[3]);
    assertTrue(Fixtures.json(res).path("verified").asBoolean(), res.body());
    res = this.server.call("POST", "/service/verify-authenticator.json", me, "authenticator", id, "challenge", name + "b2", "code", codes[3]);
    assertFalse(Fixtures.json(res).path("verified").asBoolean(), res.body());
    res = this.server.call("POST", "/service/verify-authenticator.json", me, "authenticator", id, "challenge", name + "b3", "code", codes[4]);
    assertTrue(Fixtures.json(res).path("verified").asBoolean(), res.body());
  }
}

/*
 * Drives the member data and profile picture servlets over raw HTTP. A member stores a JSON item
 * and an XML item under their own id, reads them back with ETag revalidation, meets each kind of
 * refusal, and then deletes an item. Until the member uploads a PNG, the picture servlet falls
 * back to an SVG showing initials; after that it serves a PNG no wider than 512. The send helper
 * builds every request and adds the content type, If-None-Match and Basic credentials only when
 * they are given, so passing null leaves that header out.
 */
package com.obvavik.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * member data (MemberDataServlet), the profile picture made from it or by default
 * (ProfilePictureServlet, DefaultProfilePicture).
 */
class MemberDataServletTest {

  /**
   * Item paths are this prefix, then the member id, then "/data/" and the item name.
   */
  private static final String DATA = "/servlet/com.obvavik.member.MemberDataServlet/";

  private static final String PICTURE = "/servlet/com.obvavik.member.ProfilePictureServlet";

  private final TestServer server = TestServer.get();

  private final HttpClient client = HttpClient.newHttpClient();

  @Test
  void storeReadAndDelete() throws Exception {
    String name = Fixtures.unique("data");
    String id = Fixtures.createMember(this.server, name).path("id").asText();
    String me = Fixtures.credentials(name);
    String settings = DATA + id + "/data/settings.json";
    // The item is stored under the member's own id with that member's credentials. The body goes
    // as bytes with an explicit type, so the servlet can check it as JSON.
    HttpResponse<byte[]> res = send("PUT", settings, me, "application/json", "{\"theme\":\"dark\"}".getBytes(StandardCharsets.UTF_8), null);
    assertEquals(200, res.statusCode(), new String(res.body(), StandardCharsets.UTF_8));
    res = send("PUT", DATA + id + "/data/notes.xml", me, "application/xml", "<notes><note>one</note></notes>".getBytes(StandardCharsets.UTF_8), null);
    assertEquals(200, res.statusCode());

    res = send("GET", settings, me, null, null, null);
    assertEquals(200, res.statusCode());
    assertEquals("{\"theme\":\"dark\"}", new String(res.body(), StandardCharsets.UTF_8));
    // The ETag from a fresh read, sent back as If-None-Match, yields 304 while the item is
    // unchanged.
    String etag = res.headers().firstValue("ETag").orElseThrow();
    assertEquals(304, send("GET", settings, me, null, null, etag).statusCode());
    res = send("GET", DATA + id + "/data/notes.xml", me, null, null, null);
    assertTrue(new String(res.body(), StandardCharsets.UTF_8).contains("<note>one</note>"));

    // mistakes: bad JSON, an unsupported type, a private item for someone else, a bad name
    assertEquals(400, send("PUT", settings, me, "application/json", "{theme".getBytes(StandardCharsets.UTF_8), null).statusCode());
    // A ".txt" item sent as text/plain is refused with 415, while the JSON and XML items above
    // were accepted.
    assertEquals(415, send("PUT", DATA + id + "/data/plain.txt", me, "text/plain", "x".getBytes(StandardCharsets.UTF_8), null).statusCode());
    String other = Fixtures.unique("data");
    Fixtures.createMember(this.server, other);
    // Another member reading this member's item gets 403; a request with no credentials at all
    // gets 401 on the next line.
    assertEquals(403, send("GET", settings, Fixtures.credentials(other), null, null, null).statusCode());
    assertEquals(401, send("GET", settings, null, null, null, null).statusCode());
    // An item name with capitals and an underscore is answered with 404, not 400.
    assertEquals(404, send("GET", DATA + id + "/data/Bad_Name.json", me, null, null, null).statusCode());

    // DELETE answers 204 with no content, and the 404 that follows shows the item is gone.
    assertEquals(204, send("DELETE", settings, me, null, null, null).statusCode());
    assertEquals(404, send("GET", settings, me, null, null, null).statusCode());
  }

  @Test
  void profilePictures() throws Exception {
    String name = Fixtures.unique("pic");
    String id = Fixtures.createMember(this.server, name).path("id").asText();
    String me = Fixtures.credentials(name);
    // none yet: the default, with the initials
    HttpResponse<byte[]> res = send("GET", PICTURE + "?member_id=" + id, null, null, null, null);
    assertEquals(200, res.statusCode());
    // With no uploaded picture the servlet still answers 200 with an SVG. The fixture member's
    // names give the initials "JM", which are matched as element text between angle brackets.
    assertTrue(res.headers().firstValue("Content-Type").orElse("").startsWith("image/svg+xml"));
    assertTrue(new String(res.body(), StandardCharsets.UTF_8).contains(">JM<"), new String(res.body(), StandardCharsets.UTF_8));
    // The name parameter alone yields a default picture with no member involved: "Ada Lovelace"
    // gives "AL". The name is URL-encoded because of its space.
    res = send("GET", PICTURE + "?name=" + URLEncoder.encode("Ada Lovelace", StandardCharsets.UTF_8), null, null, null, null);
    assertTrue(new String(res.body(), StandardCharsets.UTF_8).contains(">AL<"));

    // the member's own picture, public
    res = send("PUT", DATA + id + "/data/public-picture.png", me, "image/png", png(), null);
    assertEquals(200, res.statusCode(), new String(res.body(), StandardCharsets.UTF_8));
    // The item named public-picture.png can be read with no credentials, unlike settings.json
    // above.
    res = send("GET", DATA + id + "/data/public-picture.png", null, null, null, null);
    assertEquals(200, res.statusCode());
    assertEquals("image/png", res.headers().firstValue("Content-Type").orElse(""));
    // Once the member has a public picture, the picture servlet serves a PNG made from it instead
    // of the SVG.
    res = send("GET", PICTURE + "?member_id=" + id, null, null, null, null);
    assertEquals(200, res.statusCode());
    assertEquals("image/png", res.headers().firstValue("Content-Type").orElse(""));
    BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(res.body()));
    // The 800 by 600 upload comes back at most 512 wide, so a picture that large is scaled down
    // before it is served.
    assertTrue(image != null && image.getWidth() <= 512, "not a thumbnail");
    String etag = res.headers().firstValue("ETag").orElseThrow();
    assertEquals(304, send("GET", PICTURE + "?member_id=" + id, null, null, null, etag).statusCode());
    // a member that is not found: a default picture too
    res = send("GET", PICTURE + "?member_id=999999", null, null, null, null);
    assertEquals(200, res.statusCode());
    assertTrue(res.headers().firstValue("Content-Type").orElse("").startsWith("image/svg+xml"));
  }

  /**
   * Draws an 800 by 600 PNG in memory, wider than the 512 limit checked above. The graphics
   * context is disposed of before the image is encoded.
   */
  private static byte[] png() throws IOException {
    BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.ORANGE);
    g.fillOval(100, 50, 600, 500);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /**
   * Sends one request to the server's "/ps" context on localhost and returns the body as bytes,
   * since pictures are binary. Credentials are "username:password" text, Base64-encoded into a
   * Basic header.
   */
  private HttpResponse<byte[]> send(String method, String path, String credentials, String type, byte[] body, String ifNoneMatch)
      throws IOException, InterruptedException {
    // A null body becomes noBody, so GET, HEAD and DELETE requests carry no content.
    HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + this.server.port + "/ps" + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
    if (type != null) req.header("Content-Type", type);
    if (ifNoneMatch != null) req.header("If-None-Match", ifNoneMatch);
    if (credentials != null) {
      req.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    return this.client.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
  }
}

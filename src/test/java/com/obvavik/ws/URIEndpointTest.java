package com.obvavik.ws;

import static com.obvavik.MiscFixtures.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.MiscFixtures;
import com.obvavik.TestServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.server.SMTPServer;

/**
 * the live editing channel of a URI, over a websocket at /ps/ws/uris/{uriid}.
 */
class URIEndpointTest {

  private final TestServer server = TestServer.get();

  @Test
  void refusedWithoutSignedInMember() throws Exception {
    String folder = folder("live-refused");
    Listener anonymous = connect(folder, null);
    assertEquals("closed 4001 Unauthorized", anonymous.events.poll(10, TimeUnit.SECONDS));
    Listener invalid = connect("not-a-number", null);
    assertEquals("closed 4000 Invalid URI ID", invalid.events.poll(10, TimeUnit.SECONDS));
  }

  /**
   * A member signs in with the token of the welcome email (on the branches where it carries one),
   * then two editors of the same URI see each other's editing events, and an editor of a document
   * sees the edits saved on it.
   */
  @Test
  void editorsOfAURISeeEachOther() throws Exception {
    String folder = folder("live-edited");
    List<String> mails = new CopyOnWriteArrayList<>();
    SMTPServer smtp = SMTPServer.port(this.server.smtpPort).bindAddress(InetAddress.getLoopbackAddress())
        .messageHandlerFactory(ctx -> new MessageHandler() {
          @Override
          public void from(String from) {
          }

          @Override
          public void recipient(String recipient) {
          }

          @Override
          public String data(InputStream data) throws java.io.IOException {
            mails.add(new String(data.readAllBytes(), StandardCharsets.UTF_8));
            return null;
          }

          @Override
          public void done() {
          }
        }).build();
    smtp.start();
    String token = null;
    try {
      String member = ok(this.server.admin("POST", "/groups/acme-docs/create-membership.xml", "username", "erin", "email", "erin@example.org",
          "firstname", "Erin", "surname", "Editor", "role", "contributor", "notify-async", "false")).body();
      Matcher id = Pattern.compile("<member id=\"(\\d+)\"").matcher(member);
      assertTrue(id.find(), member);
      ok(this.server.call("POST", "/service/send-activation-notification.xml", null, "username", "erin", "notify-async", "false"));
      for (int i = 0; i < 50 && token == null; i++) {
        for (String mail : mails) {
          Matcher m = Pattern.compile("code: <b>([^<]+)</b>").matcher(mail);
          if (m.find()) token = m.group(1);
        }
        Thread.sleep(100);
      }
      assertTrue(token != null, "The welcome email carries the activation token");
      HttpResponse<String> activated = this.server.call("POST", "/service/edit-member.xml", null, "member", id.group(1),
          "token", token, "password", "Er1n!Edits#Docs");
      assertEquals(200, activated.statusCode(), activated.body());
      String cookie = activated.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("JSESSIONID="))
          .map(c -> c.substring(0, c.indexOf(';'))).findFirst().orElseThrow();
      // the signed-in session is tracked (ListActiveSessions)
      String sessions = ok(this.server.admin("GET", "/list-active-sessions.xml")).body();
      assertTrue(sessions.contains("<session username=\"erin\""), sessions);

      Listener first = connect(folder, cookie);
      Listener second = connect(folder, cookie);
      Thread.sleep(500);
      first.socket.sendText("{\"uriid\":" + folder + ",\"fragment\":\"2\",\"type\":\"open\",\"author\":\"Erin Editor\"}", true).join();
      String received = second.events.poll(10, TimeUnit.SECONDS);
      assertTrue(received != null && received.contains("\"fragment\":\"2\"") && received.contains("\"type\":\"open\""), received);
      first.socket.sendText("not json", true).join();
      first.socket.sendText("{\"uriid\":" + folder + ",\"fragment\":\"3\",\"type\":\"edit\"}", true).join();
      received = second.events.poll(10, TimeUnit.SECONDS);
      assertTrue(received != null && received.contains("\"fragment\":\"3\""), received);
      // an edit saved through the API reaches the subscribers of the document's channel
      Matcher doc = Pattern.compile("<uri id=\"(\\d+)\"").matcher(ok(this.server.admin("POST",
          "/members/admin/groups/acme-docs/create-document.xml", "name", "live-doc", "title", "Live")).body());
      assertTrue(doc.find());
      Listener reader = connect(doc.group(1), cookie);
      Thread.sleep(500);
      ok(this.server.admin("POST", "/members/admin/groups/acme-docs/uris/" + doc.group(1) + "/put-fragment.xml", "fragment", "2",
          "content", "<fragment id=\"2\"><para>Live</para></fragment>"));
      received = reader.events.poll(10, TimeUnit.SECONDS);
      assertTrue(received != null && received.contains("\"fragment\":\"2\"") && received.contains("\"type\":\"edit\""), received);
      reader.socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").join();
      first.socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").join();
      second.socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").join();
    } finally {
      smtp.stop();
    }
  }

  private String folder(String name) {
    MiscFixtures.acme(this.server);
    HttpResponse<String> res = this.server.admin("POST", "/members/admin/groups/acme-docs/create-folder.xml", "name", name);
    if (res.statusCode() >= 300)
      res = this.server.admin("GET", "/groups/acme-docs/get-uri-with-url.xml", "url", "/ps/acme/docs/" + name);
    Matcher m = Pattern.compile("<uri id=\"(\\d+)\"").matcher(ok(res).body());
    assertTrue(m.find(), res.body());
    return m.group(1);
  }

  private Listener connect(String uriid, String cookie) {
    Listener listener = new Listener();
    WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
    if (cookie != null) builder.header("Cookie", cookie);
    listener.socket = builder.buildAsync(URI.create("ws://localhost:" + this.server.port + "/ps/ws/uris/" + uriid), listener).join();
    return listener;
  }

  private static final class Listener implements WebSocket.Listener {

    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    WebSocket socket;

    private final StringBuilder text = new StringBuilder();

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      this.text.append(data);
      if (last) {
        this.events.add(this.text.toString());
        this.text.setLength(0);
      }
      webSocket.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
      this.events.add("closed " + statusCode + " " + reason);
      return null;
    }
  }

}

package com.obvavik.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * the favicons of external hosts (url/ExternalFaviconServlet, with the metadata extractor).
 *
 * <p>A host that does not answer, and a host on this machine or its network, which is never
 * fetched, get the image of an unreachable host.
 */
class ExternalFaviconServletTest {

  private final TestServer server = TestServer.get();

  private HttpResponse<String> favicon(String hostname) {
    return this.server.call("GET", "/servlet/com.obvavik.url.ExternalFaviconServlet", null, "hostname", hostname);
  }

  @Test
  void faviconsOfExternalHosts() throws Exception {
    // a loopback host is never fetched, as asked twice
    for (int i = 0; i < 2; i++) {
      // The server itself answers on this port, yet being on loopback it is still never fetched
      // and gets the unreachable image.
      HttpResponse<String> res = favicon("127.0.0.1:" + this.server.port);
      assertEquals(200, res.statusCode());
      // The unreachable-host image is an SVG; its fill #ffcc00 is what the body checks below look
      // for.
      assertTrue(res.headers().firstValue("Content-Type").orElse("").startsWith("image/svg+xml"));
      assertTrue(res.body().contains("<svg") && res.body().contains("#ffcc00"), res.body());
    }
    // no host, and a host that does not answer
    HttpResponse<String> res = favicon("");
    assertEquals(200, res.statusCode());
    assertTrue(res.body().contains("#ffcc00"), res.body());
    // Port 1 on loopback is expected to have nothing listening.
    res = favicon("127.0.0.1:1");
    assertEquals(200, res.statusCode());
    assertTrue(res.body().contains("#ffcc00"), res.body());
  }

}

package com.obvavik.base.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.FoundationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * URL type configurations: domains and media types matched.
 */
final class URLConfigTest {

  @TempDir
  Path dir;

  @Test
  void domainsAndMediatypes() throws Exception {
    Path f = this.dir.resolve("url-config.xml");
    Files.writeString(f, "<url-config><domain name=\"*.example.org\"/><mediatype name=\"image/*\"/>"
        + "<publishing><action name=\"export\" roles=\"manager\"/></publishing></url-config>");
    URLConfig config = URLFiles.parse("images", f.toFile(), null);
    assertEquals("images", config.getURLType());
    assertEquals(List.of("*.example.org"), config.getDomains());
    assertTrue(config.matchDomain("example.org"));
    assertTrue(config.matchDomain("www.Example.org"));
    assertFalse(config.matchDomain("badexample.org"));
    assertTrue(config.matchMediatypes("image/png; q=1"));
    assertFalse(config.matchMediatypes("text/html"));
    assertFalse(config.matchAnyDomain());
  }

  @Test
  void anyWhenNoneAndRefusedWhenInvalid() throws Exception {
    Path f = this.dir.resolve("url-config.xml");
    Files.writeString(f, "<url-config/>");
    URLConfig any = URLFiles.parse("web", f.toFile(), null);
    assertTrue(any.matchAnyDomain() && any.matchAnyMediatype());
    Files.writeString(f, "<other/>");
    assertThrows(FoundationException.class, () -> URLFiles.parse("web", f.toFile(), null));
  }
}

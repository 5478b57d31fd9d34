package com.obvavik.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.XLinkRule;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * XML parsing and the small rules of names, URLs and content.
 */
final class XMLHelpersTest {

  private static ByteArrayInputStream in(String xml) {
    return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void wellFormedness() throws Exception {
    assertTrue(XMLHelpers.validateWellFormednessReturnErrors("<a><b/></a>").isEmpty());
    assertFalse(XMLHelpers.validateWellFormednessReturnErrors("<a><b></a>").isEmpty());
  }

  @Test
  void externalEntitiesAreNotRead() throws Exception {
    String xml = "<!DOCTYPE a [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><a>&x;</a>";
    StringBuilder text = new StringBuilder();
    XMLHelpers.parse(in(xml), new org.xml.sax.helpers.DefaultHandler() {
      @Override
      public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
      }
    });
    assertFalse(text.toString().contains("root"));
  }

  @Test
  void fragmentIDs() throws Exception {
    FragmentIDsLoader loader = new FragmentIDsLoader();
    XMLHelpers.parse(in("<document><section id=\"s\"><fragment id=\"1\"/><properties-fragment id=\"2\"/></section>"
        + "<section id=\"t\"><xref-fragment id=\"3\"/></section></document>"), loader);
    assertEquals(List.of("1", "2", "3"), loader.getFragmentIDs());
  }

  @Test
  void invalidXMLIsRefused() {
    assertThrows(FoundationException.class, () -> XMLHelpers.parse(in("<a>"), new FragmentIDsLoader()));
  }

  @Test
  void commentContent() throws Exception {
    assertEquals("plain", XLinkRule.validateContent("text/plain", "plain"));
    assertEquals("<p>x</p>", XLinkRule.validateContent("application/xhtml+xml", "<p>x</p>"));
    assertThrows(FoundationException.class, () -> XLinkRule.validateContent("application/xml", "<p>x"));
    assertThrows(FoundationException.class, () -> XLinkRule.validateContent("application/xml", "<!DOCTYPE p><p/>"));
    assertThrows(FoundationException.class, () -> XLinkRule.validateContent("application/octet-stream", "x"));
    assertEquals(0L, XLinkRule.parseDueDate("").getTime());
    assertThrows(java.text.ParseException.class, () -> XLinkRule.parseDueDate("31/01/2026"));
  }

  @Test
  void namesAndURLs() throws Exception {
    assertEquals("a_b_c.txt", RuleUtils.replaceNonFilenameChars("a/b:c.txt"));
    assertEquals("x_/y_", RuleUtils.replaceNonFolderCharsKeepSlashes("x?/y*"));
    assertEquals("/ps/my%20file%C3%A9.psml", RuleUtils.urlEncodeFilepath("/ps/my fileé.psml"));
    URL url = RuleUtils.urlEncodeNormalize("HTTP://Example.ORG:80/a/../b c?q=1");
    assertEquals("http://example.org/b%20c?q=1", url.toString());
    assertEquals("http://example.org/b%20c", RuleUtils.urlEncodeNormalize("http://example.org/b%20c?q=1", false).toString());
    assertEquals("&lt;b&gt; &amp; &quot;", RuleUtils.makeXMLSafe("<b> & \""));
    String pwd = RuleUtils.generatePassword(12);
    assertEquals(12, pwd.length());
    assertTrue(pwd.chars().anyMatch(Character::isDigit));
    assertEquals("text/markdown", Medias.getMediaTypeForPath("/a/readme.md"));
    assertTrue(Medias.isText(Medias.getMediaType("psml")));
    assertFalse(Medias.isText("image/png"));
  }
}

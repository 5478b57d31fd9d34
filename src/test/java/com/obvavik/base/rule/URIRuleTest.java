/*
 * Checks the static path helpers of URIRule and LocatorRule. It covers the accepted characters for
 * document IDs, document types and fragment IDs, how a path splits into name and extension, when a
 * group folder pattern covers a path, which group names a path may belong to, and how a URI string
 * is assembled.
 */
package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * URI paths and names: checked and refused.
 */
final class URIRuleTest {

  @Test
  void documentIDs() {
    assertTrue(URIRule.isValidDocumentID("doc_1.2-a"));
    // Refused: empty, space, slash, colon, non-ASCII and 101 characters, so 100 is the upper limit
    // at most.
    for (String id : new String[] {"", "a b", "a/b", "a:b", "é", "x".repeat(101)}) {
      assertFalse(URIRule.isValidDocumentID(id), id);
    }
    assertFalse(URIRule.isValidDocumentID(null));
  }

  @Test
  void documentTypes() {
    assertTrue(URIRule.isValidDocumentType("product-sheet_2"));
    // Unlike document IDs, types refuse a dot, which also rules out "../x".
    assertFalse(URIRule.isValidDocumentType("a.b"));
    assertFalse(URIRule.isValidDocumentType("../x"));
    assertFalse(URIRule.isValidDocumentType(""));
  }

  @Test
  void fragmentIDs() {
    assertTrue(LocatorRule.isValidFragmentID("2.1-intro_a"));
    assertFalse(LocatorRule.isValidFragmentID("a b"));
    assertFalse(LocatorRule.isValidFragmentID("<x>"));
    assertFalse(LocatorRule.isValidFragmentID(""));
  }

  @Test
  void fileNames() {
    // The result is [name, extension including its dot]. A name without an extension gets "", and
    // a leading dot stays part of the name.
    assertArrayEquals(new String[] {"my file", ".psml"}, URIRule.getFilename("/ps/acme/my file.psml"));
    assertArrayEquals(new String[] {"README", ""}, URIRule.getFilename("README"));
    assertArrayEquals(new String[] {".hidden", ""}, URIRule.getFilename(".hidden"));
    // Percent escapes are decoded, and a trailing slash is ignored, so the folder name is
    // returned.
    assertEquals("my file.psml", URIRule.getFilenameAsString("/ps/acme/my%20file.psml"));
    assertEquals("docs", URIRule.getFilenameAsString("/ps/acme/docs/"));
    // Only the part after the last dot is returned, without the dot.
    assertEquals("xml", URIRule.getExtension("a.b.xml"));
    // The PSML check ignores case.
    assertTrue(URIRule.isPSML(new File("x.PSML")));
    assertFalse(URIRule.isPSML(new File("x.xml")));
  }

  @Test
  void groupFoldersCoverPaths() {
    // A pattern ending in "/%" covers the folder itself and everything under it, but not the
    // sibling "/ps/acmex". Without "%" only the exact path matches.
    assertTrue(URIRule.covers("/ps/acme/%", "/ps/acme/a.psml"));
    assertTrue(URIRule.covers("/ps/acme/%", "/ps/acme"));
    assertFalse(URIRule.covers("/ps/acme/%", "/ps/acmex/a.psml"));
    assertTrue(URIRule.covers("/ps/acme/docs", "/ps/acme/docs"));
    assertFalse(URIRule.covers("/ps/acme/docs", "/ps/acme/docs/a.psml"));
  }

  @Test
  void groupsOfAPathDeepestFirst() {
    // The segments after "/ps" are joined with hyphens, longest name first. A path outside "/ps"
    // yields an empty list.
    assertEquals(List.of("acme-docs-a", "acme-docs", "acme"), URIRule.candidateGroupNames("/ps/acme/docs/a"));
    assertEquals(List.of(), URIRule.candidateGroupNames("/other/acme"));
  }

  @Test
  void uriStrings() {
    // Port 80 is left out for http; other ports are kept.
    assertEquals("http://localhost/ps/a", URIRule.getURIString("http", "localhost", 80, "/ps/a"));
    assertEquals("https://h:8443/x", URIRule.getURIString("https", "h", 8443, "/x"));
  }
}

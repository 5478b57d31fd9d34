package org.obvavik.psml.toc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FragmentNumberingTest {

  private static InputStream in(String s) {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  private static PublicationConfig config(String levels) throws IOException {
    return PublicationConfig.load(in("<publication-config><toc title-collapse=\"never\"/><numbering levels=\""
        + levels + "\" separator=\".\"/></publication-config>"));
  }

  @Test
  void headingsAreNumberedAcrossEmbeddedDocuments() throws Exception {
    DocumentTree root = DocumentTree.parse(1, in("<document><section id='s'><fragment id='a'>"
        + "<heading level='1'>Intro</heading><heading level='2'>Scope</heading>"
        + "<blockxref type='embed' uriid='2' level='1'>Part</blockxref>"
        + "<heading level='1'>End</heading></fragment></section></document>"));
    DocumentTree part = DocumentTree.parse(2, in("<document><section id='s'><fragment id='x'>"
        + "<heading level='1'>Chapter</heading><para>text</para><heading level='2'>Detail</heading>"
        + "</fragment></section></document>"));
    PublicationTree tree = new PublicationTree(root);
    tree.add(part);
    FragmentNumbering numbering = new FragmentNumbering(tree, config("1,2,3"));
    assertEquals("1.", numbering.getPrefix(1, 1, "a", 1));
    assertEquals("1.1.", numbering.getPrefix(1, 1, "a", 2));
    // embedded at level 1: its level-1 heading is at level 2 in the publication
    assertEquals("1.2.", numbering.getPrefix(2, 1, "x", 1));
    assertEquals("1.2.1.", numbering.getPrefix(2, 1, "x", 3));
    assertEquals("2.", numbering.getPrefix(1, 1, "a", 4));
    assertNull(numbering.getPrefix(2, 1, "x", 2));
  }

  @Test
  void unnumberedLevelsAreSkipped() throws Exception {
    DocumentTree root = DocumentTree.parse(1, in("<document><fragment id='a'><heading level='1'>A</heading>"
        + "<heading level='2'>B</heading></fragment></document>"));
    FragmentNumbering numbering = new FragmentNumbering(new PublicationTree(root), config("2"));
    assertNull(numbering.getPrefix(1, 1, "a", 1));
    assertEquals("1.", numbering.getPrefix(1, 1, "a", 2));
  }

  @Test
  void embeddingLoopIsRefused() throws Exception {
    DocumentTree a = DocumentTree.parse(1, in("<document><fragment id='a'><blockxref type='embed' uriid='2'>B</blockxref></fragment></document>"));
    DocumentTree b = DocumentTree.parse(2, in("<document><fragment id='b'><blockxref type='embed' uriid='1'>A</blockxref></fragment></document>"));
    PublicationTree tree = new PublicationTree(a);
    tree.add(b);
    assertThrows(XRefLoopException.class, () -> new FragmentNumbering(tree, config("1")));
  }
}

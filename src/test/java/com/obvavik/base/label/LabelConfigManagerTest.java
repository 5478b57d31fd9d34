/*
 * Builds a LabelConfig holding a label list per LabelType, writes it to an XML file with
 * LabelConfigManager.save, reads it back and compares names, descriptions and colours. It also
 * checks that print emits only the requested types and that read refuses an unknown type or a
 * label element without a name.
 */
package com.obvavik.base.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.serial.XMLOutputPrinter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * The label configuration is saved and read back.
 */
final class LabelConfigManagerTest {

  @TempDir
  Path dir;

  @Test
  void savedAndRead() throws Exception {
    LabelConfig config = new LabelConfig("acme");
    // The description holds quotes, angle brackets and an ampersand, so the round trip shows they
    // are escaped on save and restored on read.
    LabelInfo draft = new LabelInfo("draft", "Not \"ready\" <yet> & more");
    draft.setColor("#cc0000");
    // The null description must come back as null, not as an empty string.
    config.set(LabelType.DOCUMENT, List.of(draft, new LabelInfo("final", null)));
    config.set(LabelType.COMMENT, List.of(new LabelInfo("question", "A question")));
    // The config subdirectory does not exist yet, so the successful save shows the parent
    // directory is created.
    File f = this.dir.resolve("config/label-config.xml").toFile();

    LabelConfigManager.save(f, config);
    LabelConfig read = LabelConfigManager.read(f, "acme");

    List<LabelInfo> documents = read.get(LabelType.DOCUMENT);
    assertEquals(2, documents.size());
    assertEquals("draft", documents.get(0).name());
    assertEquals("Not \"ready\" <yet> & more", documents.get(0).description());
    assertEquals("#cc0000", documents.get(0).color());
    assertNull(documents.get(1).description());
    assertEquals("question", read.get(LabelType.COMMENT).get(0).name());
    // A type that was never set reads back as an empty list rather than null.
    assertTrue(read.get(LabelType.XREF).isEmpty());
  }

  @Test
  void printedForTheRequestedTypes() {
    LabelConfig config = new LabelConfig("acme");
    config.set(LabelType.DOCUMENT, List.of(new LabelInfo("draft", null)));
    config.set(LabelType.URL, List.of(new LabelInfo("external", null)));
    XMLOutputPrinter out = new XMLOutputPrinter();
    // Only URL labels are requested, so the document label must not appear in the output.
    config.print(out, List.of(LabelType.URL));
    out.flush();
    String xml = out.toString();
    assertTrue(xml.contains("external"), xml);
    assertTrue(!xml.contains("draft"), xml);
  }

  @Test
  void unknownTypeRefused() throws Exception {
    Path f = this.dir.resolve("bad.xml");
    // "colour" is not a LabelType name, so read throws SAXException.
    Files.writeString(f, "<label-config><labels type=\"colour\"><label name=\"x\"/></labels></label-config>");
    assertThrows(SAXException.class, () -> LabelConfigManager.read(f.toFile(), "acme"));
    // A label element with no name attribute is refused the same way.
    Files.writeString(f, "<label-config><labels type=\"document\"><label/></labels></label-config>");
    assertThrows(SAXException.class, () -> LabelConfigManager.read(f.toFile(), "acme"));
  }
}

package org.obvavik.xmlwriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * Tests of the XML writers: nesting, escaping, namespaces and indentation.
 */
class XMLWriterTest {

  @Test
  void nestsElementsAndClosesEmptyOnes() {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("a", true);
    xml.attribute("n", 3);
    xml.emptyElement("b");
    xml.element("c", "text");
    xml.openElement("d");
    xml.closeElement();
    xml.closeElement();
    assertEquals("<a n=\"3\"><b/><c>text</c><d/></a>", xml.toString());
  }

  @Test
  void escapesTextAndAttributes() {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("a");
    xml.attribute("title", "\"x\" & <y>\n");
    xml.writeText("1 < 2 & 3 > 2 \"q\"\u0001");
    xml.closeElement();
    assertEquals("<a title=\"&quot;x&quot; &amp; &lt;y&gt;&#xA;\">1 &lt; 2 &amp; 3 &gt; 2 \"q\"</a>", xml.toString());
    assertEquals("a&amp;b", XML.escape("a&b"));
    assertEquals("&quot;", XML.escapeAttr("\""));
  }

  @Test
  void emptyTextCompletesStartTagAndRawXMLIsKept() {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("p", true);
    xml.writeText("");
    assertEquals("<p>", xml.toString());
    xml.writeXML("<b>bold</b>");
    xml.closeElement();
    assertEquals("<p><b>bold</b></p>", xml.toString());
  }

  @Test
  void misuseIsRejected() {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    assertThrows(IllegalStateException.class, xml::closeElement);
    xml.openElement("a");
    xml.writeText("t");
    assertThrows(IllegalStateException.class, () -> xml.attribute("late", "x"));
    assertThrows(UnsupportedOperationException.class, () -> xml.openElement("urn:x", "b", false));
  }

  @Test
  void declaresAndUsesNamespacePrefixes() throws IOException {
    StringWriter out = new StringWriter();
    XMLWriter xml = new XMLWriterNSImpl(out);
    xml.setPrefixMapping("urn:a", "a");
    xml.openElement("urn:a", "root", true);
    xml.attribute("urn:a", "id", "1");
    xml.attribute("http://www.w3.org/XML/1998/namespace", "lang", "en");
    xml.openElement("urn:b", "child", false);
    xml.attribute(null, "plain", "v");
    xml.closeElement();
    xml.closeElement();
    xml.flush();
    assertEquals("<a:root xmlns:a=\"urn:a\" a:id=\"1\" xml:lang=\"en\"><ns0:child xmlns:ns0=\"urn:b\" plain=\"v\"/></a:root>", out.toString());
  }

  @Test
  void defaultNamespaceLeavesElementsUnprefixed() {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);
    xml.setPrefixMapping("urn:d", "");
    xml.openElement("urn:d", "doc", false);
    xml.closeElement();
    assertEquals("<doc xmlns=\"urn:d\"/>", xml.toString());
  }

  @Test
  void indentsElementsWithChildren() throws IOException {
    StringWriter out = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(out, true);
    xml.xmlDecl();
    xml.openElement("a", true);
    xml.openElement("b", true);
    xml.element("c", "x");
    xml.closeElement();
    xml.closeElement();
    xml.close();
    assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<a>\n  <b>\n    <c>x</c>\n  </b>\n</a>", out.toString());
  }
}

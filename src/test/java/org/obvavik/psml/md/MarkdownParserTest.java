package org.obvavik.psml.md;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

class MarkdownParserTest {

  @Test
  void markdownToPSML() throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    new MarkdownParser().parse(new StringReader("# Title\n\nSome *nice* text & [link](http://localhost/).\n\n- one\n- two\n")).toXML(xml);
    String psml = xml.toString();
    assertTrue(psml.startsWith("<document level=\"portable\">"), psml);
    assertTrue(psml.contains("<heading level=\"1\">Title</heading>"), psml);
    assertTrue(psml.contains("<para>Some <italic>nice</italic> text &amp; <link href=\"http://localhost/\">link</link>.</para>"), psml);
    assertTrue(psml.contains("<list><item>one</item><item>two</item></list>"), psml);
  }

  @Test
  void markdownToHTMLEscapesRawHTML() throws IOException {
    String html = new MarkdownParser().parseToHTML(new StringReader("**bold** <script>x</script>")).toString();
    assertEquals("<p><strong>bold</strong> &lt;script&gt;x&lt;/script&gt;</p>\n", html);
  }
}

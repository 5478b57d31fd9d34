package org.obvavik.psml.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class ProcessorTest {

  private static final String TEMPLATE = "<document xmlns:t='http://www.obvavik.org/psml/template' level='portable'>"
      + "<t:param name='ps.description' default='none'/>"
      + "<documentinfo><uri title='${ps.title}'><description><t:value name='ps.description'/></description></uri></documentinfo>"
      + "<section id='s'><fragment id='1'><heading level='1'><t:value name='ps.title'/></heading></fragment></section>"
      + "<t:fragment type='note'><para>Note by <t:value name='ps.author'/></para></t:fragment>"
      + "</document>";

  @Test
  void documentCreatedFromTemplate() throws Exception {
    StringWriter out = new StringWriter();
    Processor processor = new Processor(StandardCharsets.UTF_8);
    processor.setFailOnError(true);
    processor.process(new StringReader(TEMPLATE), out, Map.of("ps.title", "A & B"));
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document level=\"portable\"><documentinfo>"
        + "<uri title=\"A &amp; B\"><description>none</description></uri></documentinfo><section id=\"s\">"
        + "<fragment id=\"1\"><heading level=\"1\">A &amp; B</heading></fragment></section></document>", out.toString());
  }

  @Test
  void fragmentTemplateOfType() throws Exception {
    DocumentTemplate template = (DocumentTemplate) new TemplateFactory(StandardCharsets.UTF_8).parse(new InputSource(new StringReader(TEMPLATE)));
    assertEquals(java.util.List.of("note"), template.getFragments());
    StringWriter out = new StringWriter();
    template.getFragmentTemplate("note").process(new PrintWriter(out), Map.of("ps.author", "Ann"));
    assertEquals("<fragment type=\"note\"><para>Note by Ann</para></fragment>", out.toString());
  }

  @Test
  void missingValueFailsWhenAsked() {
    Processor processor = new Processor(StandardCharsets.UTF_8);
    processor.setFailOnError(true);
    assertThrows(TemplateException.class, () -> processor.process(new StringReader(TEMPLATE), new StringWriter(), Map.of()));
  }

  @Test
  void malformedTemplateFails() {
    assertThrows(TemplateException.class, () -> new Processor(StandardCharsets.UTF_8).process(new StringReader("<document>"), new StringWriter(), Map.of()));
  }

}

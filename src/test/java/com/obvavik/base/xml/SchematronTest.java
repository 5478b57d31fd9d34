package com.obvavik.base.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.svrl.SVRL;

class SchematronTest {

  private static final String SCHEMA = """
      <schema xmlns="http://purl.oclc.org/dsdl/schematron">
        <let name="max" value="2"/>
        <pattern>
          <rule context="item">
            <assert test="@id" id="id">Item <name/> needs an id</assert>
          </rule>
          <rule context="list">
            <assert test="count(item) &lt;= $max">At most <value-of select="$max"/> items</assert>
          </rule>
        </pattern>
      </schema>""";

  private static SchematronResult validate(String xml, Map<String, Object> params) throws SchematronException {
    Validator validator = Schematron.newValidator(new StreamSource(new StringReader(SCHEMA)));
    return validator.validate(new StreamSource(new StringReader(xml)), params);
  }

  @Test
  void passes() throws SchematronException {
    SchematronResult result = validate("<list><item id='a'/><item id='b'/></list>", Map.of());
    assertTrue(result.isValid());
    assertFalse(result.hasAsserts());
  }

  @Test
  void failsWithMessageAndLocation() throws SchematronException {
    SchematronResult result = validate("<list><item id='a'/><item/><item id='c'/></list>", Map.of());
    assertFalse(result.isValid());
    List<String> messages = SVRL.toMessageList(result.toSchematronOutput().getFailedAsserts());
    assertEquals(List.of("At most 2 items", "[id] Item item needs an id"), messages);
    assertEquals("/list[1]/item[2]", result.toSchematronOutput().getFailedAsserts().get(1).getLocation());
  }

  @Test
  void parameterOverridesLet() throws SchematronException {
    assertTrue(validate("<list><item id='a'/><item id='b'/><item id='c'/></list>", Map.of("max", 5)).isValid());
  }

  @Test
  void shippedPSMLSchematronRefusesDuplicateFragments() throws Exception {
    try (InputStream sch = SchematronTest.class.getResourceAsStream("/com/obvavik/load/psml-portable.sch")) {
      Validator validator = Schematron.newValidator(new StreamSource(sch));
      String psml = "<document><section id='s'><fragment id='1'/><fragment id='1'/></section></document>";
      SchematronResult result = validator.validate(new StreamSource(new StringReader(psml)), Map.of("max-xrefs", 3000));
      assertFalse(result.isValid());
    }
  }

  @Test
  void invalidSchemaIsRefused() {
    SchematronException ex = assertThrows(SchematronException.class,
        () -> Schematron.newValidator(new StreamSource(new StringReader("<notschematron/>"))));
    assertTrue(ex.getMessage().startsWith("Unable to generate new Validator"));
  }
}

package com.obvavik.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.serial.OutputType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obvavik.furi.URIPattern;

/**
 * The rules by which the service servlet finds and checks a service, without a database.
 */
class ServiceServletTest {

  /** A generator for the tests. */
  @Requires(group = true, parameters = {"name", "type"})
  @Output(types = {OutputType.JSON, OutputType.XML})
  public static final class Echo implements Generator {
    @Override
    public void process(GeneratorRequest req, GeneratorResponse res) {
      res.getUniversalWriter().startObject("echo");
      res.getUniversalWriter().endObject();
    }
  }

  /** A generator without annotations. */
  public static final class Plain implements Generator {
    @Override
    public void process(GeneratorRequest req, GeneratorResponse res) {
    }
  }

  /** A generator that prints JSON only. */
  @Output(types = OutputType.JSON)
  public static final class JsonOnly implements Generator {
    @Override
    public void process(GeneratorRequest req, GeneratorResponse res) {
    }
  }

  private static final String CONFIG = """
      <services>
        <service method="GET" pattern="/groups/{group:group}/echo" generator="%1$s$Echo" resource="echo">
          <parameter name="name"/>
          <parameter name="type" value="question"/>
          <tunnel prefix="action."/>
        </service>
        <service method="POST" pattern="/groups/{group:group}/echo" generator="%1$s$Echo"/>
        <service method="GET" pattern="/groups/{group:group}/echo/all" generator="%1$s$Plain"/>
        <service method="GET" pattern="/missing" generator="com.obvavik.NoSuchGenerator"/>
        <service method="FETCH" pattern="/bad-method" generator="%1$s$Plain"/>
      </services>
      """.formatted(ServiceServletTest.class.getName());

  private ServiceRegistry registry;

  private int loaded;

  @BeforeEach
  void load() throws IOException {
    this.registry = new ServiceRegistry();
    try (InputStream in = new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8))) {
      this.loaded = ServiceConfig.load(in, this.registry);
    }
  }

  @Test
  void servicesThatCannotBeMadeAreLeftOut() {
    assertEquals(3, this.loaded);
    assertNull(this.registry.find("/missing", Service.HttpMethod.GET));
    assertNull(this.registry.find("/bad-method", Service.HttpMethod.GET));
  }

  @Test
  void findsTheServiceByPatternAndMethod() {
    Service get = this.registry.find("/groups/acme/echo", Service.HttpMethod.GET);
    assertNotNull(get);
    assertEquals("echo", get.getResourceID());
    assertEquals(Map.of("type", "question"), get.parameters());
    assertEquals(List.of("name", "action."), get.parameterTunnels());
    Service post = this.registry.find("/groups/12/echo", Service.HttpMethod.POST);
    assertNotNull(post);
    assertEquals("Echo", post.getResourceID());
    // one generator instance for both services
    assertSame(get.generator(), post.generator());
    // the longer literal wins
    Service all = this.registry.find("/groups/acme/echo/all", Service.HttpMethod.GET);
    assertNotNull(all);
    assertTrue(all.generator() instanceof Plain);
  }

  @Test
  void unknownPathIsNotFoundAndOtherMethodIsNotAllowed() {
    assertNull(this.registry.find("/groups/acme/other", Service.HttpMethod.GET));
    assertFalse(ServiceServlet.matchesOtherMethod(this.registry, "/groups/acme/other", Service.HttpMethod.GET));
    assertNull(this.registry.find("/groups/acme/echo", Service.HttpMethod.DELETE));
    assertTrue(ServiceServlet.matchesOtherMethod(this.registry, "/groups/acme/echo", Service.HttpMethod.DELETE));
  }

  @Test
  void methods() {
    assertEquals(Service.HttpMethod.PATCH, ServiceServlet.toMethod("patch"));
    assertEquals(Service.HttpMethod.GET, ServiceServlet.toMethod("HEAD"));
    assertNull(ServiceServlet.toMethod("OPTIONS"));
  }

  @Test
  void outputIsTheOneAskedForIfTheGeneratorPrintsIt() {
    Service echo = this.registry.find("/groups/acme/echo", Service.HttpMethod.GET);
    Service plain = this.registry.find("/groups/acme/echo/all", Service.HttpMethod.GET);
    assertNotNull(echo);
    assertNotNull(plain);
    assertEquals(OutputType.XML, ServiceServlet.chooseOutput(echo, null));
    assertEquals(OutputType.JSON, ServiceServlet.chooseOutput(echo, OutputType.JSON));
    assertEquals(OutputType.XML, ServiceServlet.chooseOutput(echo, OutputType.XML));
    assertNull(ServiceServlet.chooseOutput(echo, OutputType.CSV));
    assertEquals(OutputType.XML, ServiceServlet.chooseOutput(plain, null));
    assertNull(ServiceServlet.chooseOutput(plain, OutputType.JSON));
    Service json = new Service.Builder(new URIPattern("/json"), Service.HttpMethod.GET, new JsonOnly()).resource("json").build();
    assertEquals(OutputType.JSON, ServiceServlet.chooseOutput(json, null));
  }

  @Test
  void requiredObjectsAndParameters() {
    Requires requires = Echo.class.getAnnotation(Requires.class);
    assertEquals(FrameworkErrorID.GROUP_NOT_FOUND, ServiceServlet.missingObject(requires, false, true, true));
    assertNull(ServiceServlet.missingObject(requires, true, false, false));
    assertEquals("name", ServiceServlet.missingParameter(requires, Map.of("type", "question")));
    assertEquals("name", ServiceServlet.missingParameter(requires, Map.of("name", "", "type", "question")));
    assertNull(ServiceServlet.missingParameter(requires, Map.of("name", "x", "type", "question")));
  }

  @Test
  void patternsMustStartWithSlash() {
    String bad = "<services><service pattern=\"version\" generator=\"" + Plain.class.getName() + "\"/></services>";
    ServiceRegistry r = new ServiceRegistry();
    assertThrows(IOException.class, () -> ServiceConfig.load(new ByteArrayInputStream("<services>".getBytes(StandardCharsets.UTF_8)), r));
    assertDoesNotLoad(bad, r);
  }

  private static void assertDoesNotLoad(String xml, ServiceRegistry r) {
    try {
      assertEquals(0, ServiceConfig.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), r));
    } catch (IOException ex) {
      throw new AssertionError(ex);
    }
  }

}

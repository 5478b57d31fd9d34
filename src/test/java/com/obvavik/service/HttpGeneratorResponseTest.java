package com.obvavik.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvavik.base.serial.OutputType;
import com.obvavik.system.GetVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * A generator's output through the response of the service servlet, as XML and as JSON.
 */
class HttpGeneratorResponseTest {

  /** Runs GetVersion with a response in the given type and returns what reached the client. */
  private static String run(OutputType type) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    ServletOutputStream stream = new ServletOutputStream() {
      @Override
      public void write(int b) {
        body.write(b);
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setWriteListener(WriteListener listener) {
      }
    };
    HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(
        HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
        (proxy, method, args) -> switch (method.getName()) {
          case "getOutputStream" -> stream;
          case "isCommitted" -> false;
          default -> null;
        });
    HttpGeneratorResponse response = new HttpGeneratorResponse(res, type, false);
    new GetVersion().process(null, response);
    response.close();
    return body.toString(StandardCharsets.UTF_8);
  }

  @Test
  void versionAsJson() throws Exception {
    assertEquals("{\"major\":6,\"build\":30,\"string\":\"6.30\"}", run(OutputType.JSON));
  }

  @Test
  void versionAsXml() throws Exception {
    assertEquals("<version major=\"6\" build=\"30\" string=\"6.30\"/>", run(OutputType.XML).trim());
  }

  @Test
  void xmlWriterAndUniversalPrinterExcludeEachOther() throws IOException {
    HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(
        HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
        (proxy, method, args) -> null);
    HttpGeneratorResponse response = new HttpGeneratorResponse(res, OutputType.XML, true);
    response.getUniversalWriter();
    assertThrows(IllegalStateException.class, response::getXMLWriter);
  }

}

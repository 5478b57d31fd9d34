/*
 * Checks that one sequence of UniversalPrinter calls gives matching XML, JSON and CSV. In XML,
 * fields written before any child become attributes and later fields become elements. Arrays are
 * joined with commas in XML and become arrays in JSON. Field and collection options limit an item
 * to one format. CSV rows come from one object type with dotted column paths. In JSON a collection
 * at the top gets a wrapping object. Ending an object or collection that is not open throws
 * IllegalStateException.
 */
package com.obvavik.base.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The same printing calls give XML, JSON and CSV.
 */
class UniversalPrinterTest {

  /** Prints a group of two members with the calls generators make. */
  private static String print(OutputType type) throws IOException {
    // Without a Writer the printer keeps its output, and toString returns it.
    try (UniversalPrinter out = UniversalPrinter.newWriter(type)) {
      out.startObject("members");
      out.field("count", 2);
      out.field("limitreached", false);
      // JSON_ONLY: the collection becomes a JSON array, and XML gets no wrapping element, so each
      // member sits directly inside members.
      out.startCollection("members", OutputPrinter.CollectionOption.JSON_ONLY);
      for (int i = 1; i <= 2; i++) {
        out.startObject("member");
        out.field("id", (long) i);
        out.field("username", "user" + i);
        // The XML expects "a,b" as an attribute, while JSON expects ["a","b"].
        out.field("labels", new String[] {"a", "b"});
        out.startObject("author");
        out.field("fullname", "A & B");
        out.endObject();
        // This field comes after a child object, so XML writes it as an element.
        out.field("late", "after child");
        out.endObject();
      }
      out.endCollection();
      // XML_COPY copies the markup into XML unescaped, while JSON keeps it as a string.
      out.field("note", "<p>hi</p>", OutputPrinter.FieldOption.XML_COPY);
      out.field("json", true, OutputPrinter.FieldOption.JSON_ONLY);
      out.endObject();
      // The output is flushed so that toString shows all of it.
      out.flush();
      return out.toString();
    }
  }

  @Test
  void printsXml() throws IOException {
    assertEquals("<members count=\"2\" limitreached=\"false\">"
        + "<member id=\"1\" username=\"user1\" labels=\"a,b\"><author fullname=\"A &amp; B\"/><late>after child</late></member>"
        + "<member id=\"2\" username=\"user2\" labels=\"a,b\"><author fullname=\"A &amp; B\"/><late>after child</late></member>"
        + "<note><p>hi</p></note></members>",
        print(OutputType.XML).replaceAll(">\\s+<", "><").trim());
  }

  @Test
  void printsJson() throws IOException {
    assertEquals("{\"count\":2,\"limitreached\":false,\"members\":["
        + "{\"id\":1,\"username\":\"user1\",\"labels\":[\"a\",\"b\"],\"author\":{\"fullname\":\"A & B\"},\"late\":\"after child\"},"
        + "{\"id\":2,\"username\":\"user2\",\"labels\":[\"a\",\"b\"],\"author\":{\"fullname\":\"A & B\"},\"late\":\"after child\"}],"
        + "\"note\":\"<p>hi</p>\",\"json\":true}",
        print(OutputType.JSON));
  }

  @Test
  void printsCsvRows() throws IOException {
    StringWriter w = new StringWriter();
    try (UniversalPrinter out = UniversalPrinter.newWriter(w, OutputType.CSV)) {
      Map<String, String> columns = new LinkedHashMap<>();
      columns.put("id", "ID");
      columns.put("author.fullname", "Author");
      columns.put("labels", "Labels");
      // Only "member" objects become rows. "author.fullname" reaches into the nested author, and
      // the map values give the header labels in insertion order.
      out.setCSVOutput("member", columns);
      out.startObject("members");
      out.field("count", 1);
      out.startObject("member");
      out.field("id", 7L);
      out.field("labels", List.of("x", "y"));
      out.startObject("author");
      out.field("fullname", "Jo");
      out.endObject();
      out.endObject();
      out.endObject();
    }
    // Rows end in CRLF. "x,y" is quoted because it contains the separator, and the count field
    // goes into no row.
    assertEquals("ID,Author,Labels\r\n7,Jo,\"x,y\"\r\n", w.toString());
  }

  @Test
  void collectionAtStartIsWrappedInJson() throws IOException {
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.JSON)) {
      out.startCollection("hosts");
      out.startObject("host");
      out.field("name", "localhost");
      out.endObject();
      out.endCollection();
      // close finishes the wrapping object before toString is read.
      out.close();
      assertEquals("{\"hosts\":[{\"name\":\"localhost\"}]}", out.toString());
    }
  }

  @Test
  void fieldsAfterACollectionStayInTheWrappingObject() throws IOException {
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.JSON)) {
      out.startCollection("hosts");
      out.endCollection();
      out.field("total", 0);
      out.close();
      // A field written after the top collection goes into the same wrapping object.
      assertEquals("{\"hosts\":[],\"total\":0}", out.toString());
    }
  }

  @Test
  void endingWhatWasNotStartedFails() {
    UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML);
    // endObject fails with nothing open, and endCollection fails while an object is open.
    assertThrows(IllegalStateException.class, xml::endObject);
    UniversalPrinter json = UniversalPrinter.newWriter(OutputType.JSON);
    json.startObject("a");
    assertThrows(IllegalStateException.class, json::endCollection);
  }

}

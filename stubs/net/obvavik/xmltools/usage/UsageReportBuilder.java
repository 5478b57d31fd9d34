/*
 * Stand-in for the XML tools' usage report builder: counts which elements and attributes
 * documents use and where, and saves that as a CSV report or as a Schematron schema that only
 * allows what was seen. Parsing uses the JDK's SAX parser.
 */
package net.obvavik.xmltools.usage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a report of element and attribute usage over any number of XML documents.
 */
public final class UsageReportBuilder {

  /** Usage of one element name. */
  private static final class Usage {
    int count;
    final Set<String> parents = new TreeSet<>();
    final Map<String, Integer> attributes = new TreeMap<>();
  }

  private final Map<String, Usage> elements = new TreeMap<>();

  private int documents = 0;

  private @Nullable PrintStream log;

  /**
   * @param log where to report documents that cannot be parsed.
   */
  public void setLog(PrintStream log) {
    this.log = log;
  }

  /**
   * Adds the usage in one XML document; a document that cannot be parsed is reported in the log.
   *
   * @param in the XML.
   */
  public void parseStream(InputStream in) {
    try (in) {
      SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
      factory.setNamespaceAware(false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Deque<String> stack = new ArrayDeque<>();
      factory.newSAXParser().parse(in, new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          Usage usage = elements.computeIfAbsent(qName, k -> new Usage());
          usage.count++;
          usage.parents.add(stack.isEmpty() ? "/" : stack.peek());
          for (int i = 0; i < atts.getLength(); i++) {
            usage.attributes.merge(atts.getQName(i), 1, Integer::sum);
          }
          stack.push(qName);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
          stack.pop();
        }
      });
      this.documents++;
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      if (this.log != null) this.log.println("Unable to parse document: " + ex.getMessage());
    }
  }

  /**
   * Saves the report as CSV: one row per element and per attribute, with counts and parents.
   *
   * @param file the CSV file.
   */
  public void saveCSVReport(File file) {
    try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
      out.println("element,attribute,count,parents");
      for (Map.Entry<String, Usage> e : this.elements.entrySet()) {
        out.println(csv(e.getKey()) + ",," + e.getValue().count + "," + csv(String.join(" ", e.getValue().parents)));
        for (Map.Entry<String, Integer> a : e.getValue().attributes.entrySet()) {
          out.println(csv(e.getKey()) + "," + csv(a.getKey()) + "," + a.getValue() + ",");
        }
      }
    } catch (IOException ex) {
      if (this.log != null) this.log.println("Unable to save report: " + ex.getMessage());
    }
  }

  /**
   * Saves a Schematron schema that reports any element in a parent, or attribute on an element,
   * not seen in the documents parsed.
   *
   * @param file the Schematron file.
   */
  public void saveSchematronFile(File file) {
    try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
      out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      out.println("<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\">");
      out.println("  <sch:title>Usage schema from " + this.documents + " documents</sch:title>");
      out.println("  <sch:pattern id=\"usage\">");
      for (Map.Entry<String, Usage> e : this.elements.entrySet()) {
        String name = e.getKey();
        out.println("    <sch:rule context=\"" + name + "\">");
        StringBuilder parents = new StringBuilder();
        for (String parent : e.getValue().parents) {
          if (parents.length() > 0) parents.append(" or ");
          parents.append("/".equals(parent) ? "not(parent::*)" : "parent::" + parent);
        }
        out.println("      <sch:assert test=\"" + parents + "\">Element " + name + " is not expected in <sch:name path=\"..\"/></sch:assert>");
        StringBuilder atts = new StringBuilder();
        for (String att : e.getValue().attributes.keySet()) {
          atts.append(" and name() != '").append(att).append('\'');
        }
        out.println("      <sch:assert test=\"not(@*[true()" + atts + "])\">Unexpected attribute on " + name + "</sch:assert>");
        out.println("    </sch:rule>");
      }
      out.println("  </sch:pattern>");
      out.println("</sch:schema>");
    } catch (IOException ex) {
      if (this.log != null) this.log.println("Unable to save schema: " + ex.getMessage());
    }
  }

  private static String csv(String value) {
    return value.contains(",") || value.contains("\"") ? '"' + value.replace("\"", "\"\"") + '"' : value;
  }
}

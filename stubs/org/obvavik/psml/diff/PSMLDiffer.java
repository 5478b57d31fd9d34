/*
 * Stand-in for the PSML library's XML differ: both documents are cut into tag and word events,
 * java-diff-utils finds the changes, and the newer document is written back with inserted text in
 * <ins> and deleted text in <del>.
 */
package org.obvavik.psml.diff;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;

/**
 * Compares two XML documents. The output keeps the element structure of the first (newer)
 * document; text found only in it is wrapped in {@code <ins>}, text found only in the second
 * (older) document is written in {@code <del>} where it stood. Changed attributes show as the new
 * ones.
 */
public final class PSMLDiffer {

  private static final Pattern WORDS = Pattern.compile("\\s+|[\\p{L}\\p{N}_]+|[^\\s\\p{L}\\p{N}_]");

  private final int maxEvents;

  /**
   * @param maxEvents the most events (tags and words of both documents together) to compare.
   */
  public PSMLDiffer(int maxEvents) {
    this.maxEvents = maxEvents;
  }

  /**
   * Writes the differences between two XML documents.
   *
   * @param newer the newer XML.
   * @param older the older XML.
   * @param out   where the marked-up XML is written.
   * @throws IOException if the XML cannot be read or parsed, or has more events than allowed.
   */
  public void diff(Reader newer, Reader older, Writer out) throws IOException {
    List<Event> a = events(newer);
    List<Event> b = events(older);
    if (a.size() + b.size() > this.maxEvents)
      throw new IOException("Too many differences to compute (more than " + this.maxEvents + " events)");
    Patch<Event> patch = DiffUtils.diff(b, a);
    int ia = 0;
    for (AbstractDelta<Event> delta : patch.getDeltas()) {
      int posA = delta.getTarget().getPosition();
      while (ia < posA) out.write(a.get(ia++).xml);
      if (delta.getType() != DeltaType.INSERT) {
        writeText(delta.getSource().getLines(), "del", out);
      }
      if (delta.getType() != DeltaType.DELETE) {
        for (Event e : delta.getTarget().getLines()) {
          out.write(e.isText ? "<ins>" + e.xml + "</ins>" : e.xml);
        }
      }
      ia = posA + delta.getTarget().size();
    }
    while (ia < a.size()) out.write(a.get(ia++).xml);
    out.flush();
  }

  private static void writeText(List<Event> events, String element, Writer out) throws IOException {
    StringBuilder text = new StringBuilder();
    for (Event e : events) {
      if (e.isText) text.append(e.xml);
    }
    if (!text.toString().isBlank()) out.write("<" + element + ">" + text + "</" + element + ">");
  }

  /** An event: a start tag, an end tag or a run of text, as escaped XML. */
  private record Event(String xml, boolean isText) {
  }

  private static List<Event> events(Reader xml) throws IOException {
    List<Event> events = new ArrayList<>();
    try {
      SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
      factory.setNamespaceAware(false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(new InputSource(xml), new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          StringBuilder tag = new StringBuilder("<").append(qName);
          for (int i = 0; i < atts.getLength(); i++) {
            tag.append(' ').append(atts.getQName(i)).append("=\"").append(escape(atts.getValue(i), true)).append('"');
          }
          events.add(new Event(tag.append('>').toString(), false));
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
          events.add(new Event("</" + qName + ">", false));
        }

        @Override
        public void characters(char[] ch, int start, int length) {
          Matcher m = WORDS.matcher(new String(ch, start, length));
          while (m.find()) events.add(new Event(escape(m.group(), false), true));
        }
      });
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IOException("Unable to parse XML: " + ex.getMessage(), ex);
    }
    return events;
  }

  private static String escape(String s, boolean attribute) {
    StringBuilder out = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '&' -> out.append("&amp;");
        case '"' -> out.append(attribute ? "&quot;" : "\"");
        default -> out.append(c);
      }
    }
    return out.toString();
  }
}

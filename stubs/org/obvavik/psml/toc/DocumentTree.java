/*
 * Stand-in for the PSML library's document tree: the headings, numbered paragraphs and embedded
 * documents of one PSML document, read with the JDK's SAX parser.
 */
package org.obvavik.psml.toc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The outline of one document.
 */
public final class DocumentTree {

  /** A part of the outline. */
  public sealed interface Part permits Heading, Paragraph, Reference {
  }

  /**
   * A heading.
   *
   * @param level    its level, from 1.
   * @param title    its text.
   * @param fragment the fragment it is in.
   * @param index    its position among the headings and paragraphs of the fragment, from 1.
   */
  public record Heading(int level, String title, String fragment, int index) implements Part {
  }

  /**
   * A paragraph with an indent, shown when the configuration asks for that indent.
   *
   * @param indent   its indent.
   * @param title    its text.
   * @param fragment the fragment it is in.
   * @param index    its position among the headings and paragraphs of the fragment, from 1.
   */
  public record Paragraph(int indent, String title, String fragment, int index) implements Part {
  }

  /**
   * An embedded or transcluded document.
   *
   * @param level    the heading level its title takes.
   * @param target   the URI ID of the document.
   * @param title    the text of the reference.
   * @param fragment the fragment the reference is in.
   */
  public record Reference(int level, long target, String title, String fragment) implements Part {
  }

  private final long id;

  private final String title;

  private final List<Part> parts;

  /**
   * @param id    the URI ID of the document.
   * @param title the document title.
   * @param parts the outline, in document order.
   */
  public DocumentTree(long id, String title, List<Part> parts) {
    this.id = id;
    this.title = title;
    this.parts = List.copyOf(parts);
  }

  /** @return the URI ID of the document. */
  public long id() {
    return this.id;
  }

  /** @return the document title. */
  public String title() {
    return this.title;
  }

  /** @return the outline. */
  public List<Part> parts() {
    return this.parts;
  }

  /** @return the IDs of the documents this one embeds, in order. */
  public Set<Long> references() {
    Set<Long> ids = new LinkedHashSet<>();
    for (Part p : this.parts) {
      if (p instanceof Reference r) ids.add(r.target());
    }
    return Collections.unmodifiableSet(ids);
  }

  /**
   * Collapses the first heading into the title, as the configuration says.
   *
   * @param collapse when to collapse.
   * @return the normalised tree (this tree when nothing changes).
   */
  public DocumentTree normalize(PublicationConfig.TitleCollapse collapse) {
    if (this.parts.isEmpty() || !(this.parts.getFirst() instanceof Heading first) || collapse == PublicationConfig.TitleCollapse.NEVER)
      return this;
    boolean same = first.level() == 1 && first.title().trim().equalsIgnoreCase(this.title.trim());
    if (collapse == PublicationConfig.TitleCollapse.AUTO && !same) return this;
    return new DocumentTree(this.id, first.title(), this.parts.subList(1, this.parts.size()));
  }

  /**
   * Reads the outline of a PSML document: its headings, indented paragraphs and the block
   * cross-references of type "embed" or "transclude" (with a "uriid").
   *
   * @param id   the URI ID of the document.
   * @param psml the PSML.
   * @return the outline.
   * @throws IOException if the PSML cannot be read or parsed.
   */
  public static DocumentTree parse(long id, InputStream psml) throws IOException {
    Handler handler = new Handler();
    try (psml) {
      SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(psml, handler);
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IOException("Unable to parse document " + id + ": " + ex.getMessage(), ex);
    }
    String title = handler.title != null ? handler.title : "";
    return new DocumentTree(id, title, handler.parts);
  }

  private static final class Handler extends DefaultHandler {
    final List<Part> parts = new ArrayList<>();
    @Nullable String title = null;
    String fragment = "";
    int index = 0;
    int level = 0;
    @Nullable StringBuilder text = null;
    @Nullable Attributes current = null;
    String element = "";

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      String name = localName.isEmpty() ? qName : localName;
      switch (name) {
        case "uri" -> {
          if (this.title == null && atts.getValue("title") != null) this.title = atts.getValue("title");
        }
        case "fragment", "xref-fragment", "properties-fragment", "media-fragment" -> {
          this.fragment = atts.getValue("id") == null ? "" : atts.getValue("id");
          this.index = 0;
        }
        case "heading", "para", "blockxref" -> {
          if (this.text == null) {
            this.text = new StringBuilder();
            this.current = new org.xml.sax.helpers.AttributesImpl(atts);
            this.element = name;
            this.index++;
          }
        }
        default -> { /* other elements hold no outline */ }
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (this.text != null) this.text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      String name = localName.isEmpty() ? qName : localName;
      if (this.text == null || !name.equals(this.element)) return;
      String t = this.text.toString().trim().replaceAll("\\s+", " ");
      Attributes atts = this.current;
      this.text = null;
      switch (name) {
        case "heading" -> {
          this.level = toInt(atts.getValue("level"), 1);
          this.parts.add(new Heading(this.level, t, this.fragment, this.index));
        }
        case "para" -> {
          int indent = toInt(atts.getValue("indent"), 0);
          if (indent > 0 || "true".equals(atts.getValue("numbered")))
            this.parts.add(new Paragraph(indent, t, this.fragment, this.index));
        }
        default -> {
          String type = atts.getValue("type");
          long target = toInt(atts.getValue("uriid"), -1);
          if (target > 0 && ("embed".equals(type) || "transclude".equals(type))) {
            int lvl = toInt(atts.getValue("level"), this.level + 1);
            this.parts.add(new Reference(lvl, target, t, this.fragment));
          }
        }
      }
    }

    private static int toInt(@Nullable String s, int fallback) {
      try {
        return s == null ? fallback : Integer.parseInt(s.trim());
      } catch (NumberFormatException ex) {
        return fallback;
      }
    }
  }
}

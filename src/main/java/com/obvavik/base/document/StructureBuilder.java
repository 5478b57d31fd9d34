package com.obvavik.base.document;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.util.Pair;
import org.obvavik.xmlwriter.XML;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the structure of a PSML document while it is parsed: the document element, its sections
 * with their titles, a "fragment-ref" for each fragment of a section, and the "toc" elements, as in
 * <pre>{@code <document level="portable"><section id="s1"><title>T</title><fragment-ref id="1"/></section><toc/></document>}</pre>
 *
 * <p>Subclasses that handle the content themselves call the super methods to build the structure;
 * they share the depth of media fragments ({@link #inMediaFragment}, counted here) and skip the
 * content of "compare" elements ({@link #inCompare}, set by them). Fragment IDs are mapped
 * case-insensitively to the existing IDs given, so a document whose IDs only differ by case keeps
 * the stored ones; the IDs so renamed are reported.
 */
public class StructureBuilder extends DefaultHandler {

  private final StringBuilder structure = new StringBuilder();

  private final Deque<String> elements = new ArrayDeque<>();

  private final Map<String, String> fragmentIDs = new HashMap<>();

  private final List<Pair<String, String>> renamed = new ArrayList<>();

  /** The depth inside media fragments, whose content is not PSML. */
  protected int inMediaFragment = 0;

  /** Whether inside a "compare" or "compareto" element, which is not part of the document. */
  protected boolean inCompare = false;

  private @Nullable String oldStructure = null;

  /** Depth inside a fragment; its content is not part of the structure. */
  private int inFragment = 0;

  private boolean inSectionTitle = false;

  /**
   * Registers the ID of an existing fragment, so that an ID differing only by case maps to it.
   *
   * @param fragment the existing fragment ID
   */
  public void addExistingFragmentID(String fragment) {
    this.fragmentIDs.put(fragment.toLowerCase(), fragment);
  }

  /**
   * @return the existing fragment IDs, keyed by their lower case form
   */
  public Map<String, String> getFragmentIDs() {
    return this.fragmentIDs;
  }

  /**
   * @return the fragment IDs of the document that were changed to an existing ID (first the ID in
   *         the document, second the existing one)
   */
  public List<Pair<String, String>> getRenamedFragmentIDs() {
    return this.renamed;
  }

  /**
   * @param structure the structure stored so far, kept when the new one is the same but for
   *                  whitespace
   */
  public void setOldStructure(@Nullable String structure) {
    this.oldStructure = structure;
  }

  /**
   * @return the structure XML of the document parsed
   */
  public String getStructureXML() {
    String built = this.structure.toString();
    if (this.oldStructure != null && normalize(this.oldStructure).equals(normalize(built))) return this.oldStructure;
    return built;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    if (this.inCompare) return;
    String name = localName == null || localName.isEmpty() ? qName : localName;
    if (PSMLContentUtils.isMediaFragmentElement(name)) this.inMediaFragment++;
    String parent = this.elements.peek();
    this.elements.push(name);
    if (this.inFragment > 0) {
      this.inFragment++;
      return;
    }
    if ("document".equals(name) && parent == null) {
      open(name, atts);
    } else if ("section".equals(name) && "document".equals(parent)) {
      open(name, atts);
    } else if ("title".equals(name) && "section".equals(parent)) {
      this.structure.append("<title>");
      this.inSectionTitle = true;
    } else if ("toc".equals(name) && "document".equals(parent)) {
      this.structure.append("<toc/>");
    } else if ("section".equals(parent) && (PSMLContentUtils.isFragmentElement(name) || "fragment-ref".equals(name))) {
      String id = atts.getValue("id");
      if (!"true".equals(atts.getValue("deleted"))) {
        this.structure.append("<fragment-ref");
        if (id != null) {
          String existing = this.fragmentIDs.getOrDefault(id.toLowerCase(), id);
          if (!existing.equals(id)) this.renamed.add(new Pair<>(id, existing));
          attribute("id", existing);
        }
        this.structure.append("/>");
      }
      this.inFragment = 1;
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (this.inCompare || this.elements.isEmpty()) return;
    String name = this.elements.pop();
    if (PSMLContentUtils.isMediaFragmentElement(name)) this.inMediaFragment--;
    if (this.inFragment > 0) {
      this.inFragment--;
      return;
    }
    String parent = this.elements.peek();
    if (("document".equals(name) && parent == null) || ("section".equals(name) && "document".equals(parent))) {
      this.structure.append("</").append(name).append('>');
    } else if (this.inSectionTitle && "title".equals(name)) {
      this.structure.append("</title>");
      this.inSectionTitle = false;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.inSectionTitle && this.inFragment == 0 && !this.inCompare) {
      this.structure.append(XML.escape(new String(ch, start, length)));
    }
  }

  private void open(String name, Attributes atts) {
    this.structure.append('<').append(name);
    for (int i = 0; i < atts.getLength(); i++) {
      String att = atts.getLocalName(i) == null || atts.getLocalName(i).isEmpty() ? atts.getQName(i) : atts.getLocalName(i);
      if (att.startsWith("xmlns")) continue;
      attribute(att, atts.getValue(i));
    }
    this.structure.append('>');
  }

  private void attribute(String name, String value) {
    this.structure.append(' ').append(name).append("=\"").append(XML.escapeAttr(value)).append('"');
  }

  private static String normalize(String xml) {
    return xml.replaceAll(">\\s+<", "><").trim();
  }
}

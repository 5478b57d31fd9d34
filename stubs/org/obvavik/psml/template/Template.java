/*
 * Stand-in for the PSML library's templates. The template language is plain PSML with elements
 * of the namespace http://www.obvavik.org/psml/template (prefix "t"):
 *   <t:param name="ps.title" default="Untitled"/>  declares a parameter and its default;
 *   <t:value name="ps.title"/>                      is replaced by the value of the parameter;
 *   <t:fragment type="x"> ... </t:fragment>         in a document template, the content of a new
 *                                                   fragment of type x (not written in the document),
 *                                                   written in a fragment element (or the element
 *                                                   named by its attribute "kind");
 * and "${name}" in attribute values is replaced by the value of the parameter.
 */
package org.obvavik.psml.template;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A PSML template: markup with parameters, written out with their values.
 */
public class Template {

  /** The namespace of template elements. */
  public static final String NAMESPACE = "http://www.obvavik.org/psml/template";

  /** The name of the default fragment template. */
  public static final String DEFAULT = "default";

  private final String name;

  private final Node content;

  private final boolean failOnError;

  /** Declared parameters and their defaults, shared with the document template. */
  final Map<String, String> defaults;

  Template(String name, Node content, Map<String, String> defaults, boolean failOnError) {
    this.name = name;
    this.content = content;
    this.defaults = defaults;
    this.failOnError = failOnError;
  }

  /** @return the name of this template: the fragment type, or "document". */
  public String name() {
    return this.name;
  }

  /** @return whether this is the default fragment template. */
  public boolean isDefault() {
    return isDefault(this.name);
  }

  /**
   * @param name a template name.
   * @return whether it is the name of the default fragment template.
   */
  public static boolean isDefault(String name) {
    return DEFAULT.equals(name);
  }

  /**
   * Writes the template with the given parameter values.
   *
   * @param out        where to write.
   * @param parameters the values, by name.
   * @throws TemplateException if a parameter has no value and the template fails on errors.
   */
  public void process(PrintWriter out, Map<String, String> parameters) throws TemplateException {
    Map<String, String> values = new HashMap<>(this.defaults);
    for (Map.Entry<String, String> p : parameters.entrySet()) {
      if (p.getValue() != null) values.put(p.getKey(), p.getValue());
    }
    StringBuilder xml = new StringBuilder();
    if (this.content instanceof Element e && !NAMESPACE.equals(e.getNamespaceURI())) write(e, values, xml);
    else if (this.content instanceof Element e && "fragment".equals(e.getLocalName())) {
      // a new fragment of this type, of the kind given (a fragment by default)
      String kind = e.getAttribute("kind").isEmpty() ? "fragment" : e.getAttribute("kind");
      xml.append('<').append(kind).append(" type=\"");
      escape(this.name, true, xml);
      xml.append("\">");
      writeChildren(e, values, xml);
      xml.append("</").append(kind).append('>');
    } else writeChildren(this.content, values, xml);
    out.print(xml);
    out.flush();
  }

  private void writeChildren(Node parent, Map<String, String> values, StringBuilder xml) throws TemplateException {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      switch (n.getNodeType()) {
        case Node.ELEMENT_NODE -> write((Element) n, values, xml);
        case Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> escape(n.getNodeValue(), false, xml);
        default -> { /* comments and processing instructions are dropped */ }
      }
    }
  }

  private void write(Element e, Map<String, String> values, StringBuilder xml) throws TemplateException {
    if (NAMESPACE.equals(e.getNamespaceURI())) {
      if ("value".equals(e.getLocalName())) escape(value(e.getAttribute("name"), values), false, xml);
      return;
    }
    xml.append('<').append(e.getTagName());
    NamedNodeMap atts = e.getAttributes();
    for (int i = 0; i < atts.getLength(); i++) {
      Attr a = (Attr) atts.item(i);
      if (NAMESPACE.equals(a.getValue()) || NAMESPACE.equals(a.getNamespaceURI())) continue;
      xml.append(' ').append(a.getName()).append("=\"");
      escape(substitute(a.getValue(), values), true, xml);
      xml.append('"');
    }
    if (e.hasChildNodes()) {
      xml.append('>');
      writeChildren(e, values, xml);
      xml.append("</").append(e.getTagName()).append('>');
    } else {
      xml.append("/>");
    }
  }

  private String substitute(String value, Map<String, String> values) throws TemplateException {
    StringBuilder s = new StringBuilder();
    int from = 0;
    int start;
    while ((start = value.indexOf("${", from)) >= 0) {
      int end = value.indexOf('}', start);
      if (end < 0) break;
      s.append(value, from, start).append(value(value.substring(start + 2, end), values));
      from = end + 1;
    }
    return s.append(value.substring(from)).toString();
  }

  private String value(String name, Map<String, String> values) throws TemplateException {
    String value = values.get(name);
    if (value == null) {
      if (this.failOnError) throw new TemplateException("No value for template parameter " + name);
      return "";
    }
    return value;
  }

  private static void escape(String s, boolean attribute, StringBuilder out) {
    for (char c : s.toCharArray()) {
      switch (c) {
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '&' -> out.append("&amp;");
        case '"' -> out.append(attribute ? "&quot;" : "\"");
        default -> out.append(c);
      }
    }
  }
}

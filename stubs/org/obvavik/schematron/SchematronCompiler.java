/*
 * Stand-in for the Schematron library's compiler: turns an ISO Schematron schema into an XSLT 1.0
 * stylesheet that writes SVRL, compiled by the JDK's XSLT processor.
 */
package org.obvavik.schematron;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Compiles Schematron schemas (patterns, rules, asserts, reports, lets, namespaces, includes,
 * abstract rules) into XSLT 1.0. Phases are not selected: every pattern is active. Schema-level
 * lets become stylesheet parameters, so a validation can override them.
 */
final class SchematronCompiler {

  static final String SCH = "http://purl.oclc.org/dsdl/schematron";
  static final String XSL = "http://www.w3.org/1999/XSL/Transform";
  static final String SVRL = "http://purl.oclc.org/dsdl/svrl";

  private final DocumentBuilder builder;
  private Document xslt;
  private Element stylesheet;
  private final Map<String, Element> abstractRules = new HashMap<>();

  private SchematronCompiler() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
    factory.setNamespaceAware(true);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    this.builder = factory.newDocumentBuilder();
    // errors are reported by the exception only
    this.builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
  }

  /**
   * Compiles a schema.
   *
   * @param schema the Schematron schema.
   * @return the compiled stylesheet.
   * @throws SchematronException if the schema cannot be read or compiled.
   */
  static Templates compile(Source schema) throws SchematronException {
    try {
      SchematronCompiler compiler = new SchematronCompiler();
      Document sch = compiler.load(schema);
      Document xsl = compiler.toXSLT(sch.getDocumentElement());
      TransformerFactory factory = TransformerFactory.newDefaultInstance();
      return factory.newTemplates(new DOMSource(xsl));
    } catch (ParserConfigurationException | SAXException | IOException | TransformerConfigurationException ex) {
      throw new SchematronException("Unable to generate new Validator: " + ex.getMessage(), ex);
    } catch (IllegalArgumentException ex) {
      throw new SchematronException("Unable to generate new Validator: " + ex.getMessage(), ex);
    }
  }

  private Document load(Source source) throws SAXException, IOException {
    if (!(source instanceof StreamSource ss)) throw new IllegalArgumentException("Only stream sources are supported");
    InputSource in = new InputSource(ss.getSystemId());
    if (ss.getInputStream() != null) in.setByteStream(ss.getInputStream());
    else if (ss.getReader() != null) in.setCharacterStream(ss.getReader());
    else if (ss.getSystemId() == null) throw new IllegalArgumentException("Empty schema source");
    Document doc = this.builder.parse(in);
    expandIncludes(doc.getDocumentElement(), ss.getSystemId(), 0);
    return doc;
  }

  /** Replaces each sch:include by the root element of the file it names. */
  private void expandIncludes(Element e, @Nullable String base, int depth) throws SAXException, IOException {
    if (depth > 10) throw new IllegalArgumentException("Includes nested too deep");
    for (Node n = e.getFirstChild(); n != null; ) {
      Node next = n.getNextSibling();
      if (n instanceof Element c) {
        if (SCH.equals(c.getNamespaceURI()) && "include".equals(c.getLocalName())) {
          if (base == null) throw new IllegalArgumentException("Cannot resolve include without a system ID");
          String href = java.net.URI.create(base).resolve(c.getAttribute("href")).toString();
          Document inc = this.builder.parse(href);
          Element root = (Element) e.getOwnerDocument().importNode(inc.getDocumentElement(), true);
          expandIncludes(root, href, depth + 1);
          e.replaceChild(root, c);
        } else {
          expandIncludes(c, base, depth);
        }
      }
      n = next;
    }
  }

  private Document toXSLT(Element schema) {
    if (!SCH.equals(schema.getNamespaceURI()) || !"schema".equals(schema.getLocalName()))
      throw new IllegalArgumentException("Not a Schematron schema: " + schema.getNodeName());
    this.xslt = this.builder.newDocument();
    this.stylesheet = xsl(this.xslt, "stylesheet");
    this.stylesheet.setAttribute("version", "1.0");
    this.stylesheet.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:svrl", SVRL);
    Element output = xsl(this.stylesheet, "output");
    output.setAttribute("method", "xml");
    output.setAttribute("indent", "no");

    Element root = xsl(this.stylesheet, "template");
    root.setAttribute("match", "/");
    Element out = svrl(root, "schematron-output");
    if (!optional(schema, "title").isEmpty()) out.setAttribute("title", optional(schema, "title"));

    // collect abstract rules first
    for (Element p : children(schema, "pattern")) {
      for (Element r : children(p, "rule")) {
        if ("true".equals(r.getAttribute("abstract"))) this.abstractRules.put(r.getAttribute("id"), r);
      }
    }
    int index = 0;
    for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element c) || !SCH.equals(c.getNamespaceURI())) continue;
      switch (c.getLocalName()) {
        case "ns" -> {
          this.stylesheet.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + c.getAttribute("prefix"), c.getAttribute("uri"));
          Element ns = svrl(out, "ns-prefix-in-attribute-values");
          ns.setAttribute("prefix", c.getAttribute("prefix"));
          ns.setAttribute("uri", c.getAttribute("uri"));
        }
        case "let" -> {
          Element param = xsl(this.stylesheet, "param");
          param.setAttribute("name", c.getAttribute("name"));
          param.setAttribute("select", c.getAttribute("value"));
        }
        case "pattern" -> {
          // Abstract patterns produce nothing here, and a pattern that instantiates one through
          // is-a gets none of its rules. ISO Schematron instead builds such a pattern from the
          // abstract one, with its parameters substituted.
          if ("true".equals(c.getAttribute("abstract"))) break;
          String mode = "M" + index++;
          Element active = svrl(out, "active-pattern");
          if (c.hasAttribute("id")) active.setAttribute("id", c.getAttribute("id"));
          Element apply = xsl(out, "apply-templates");
          apply.setAttribute("select", "/");
          apply.setAttribute("mode", mode);
          pattern(c, mode);
        }
        default -> { /* titles, phases, diagnostics: not used */ }
      }
    }
    pathTemplate();
    return this.xslt;
  }

  private void pattern(Element pattern, String mode) {
    int priority = 1000;
    // Pattern-level lets become stylesheet-level variables, so the rules of every pattern can see
    // them. In ISO Schematron a pattern's let is scoped to that pattern alone.
    for (Element c : children(pattern, "let")) {
      Element v = xsl(this.stylesheet, "variable");
      v.setAttribute("name", c.getAttribute("name"));
      v.setAttribute("select", c.getAttribute("value"));
    }
    for (Element rule : children(pattern, "rule")) {
      if ("true".equals(rule.getAttribute("abstract"))) continue;
      Element t = xsl(this.stylesheet, "template");
      t.setAttribute("match", rule.getAttribute("context"));
      t.setAttribute("priority", Integer.toString(priority--));
      t.setAttribute("mode", mode);
      Element fired = svrl(t, "fired-rule");
      fired.setAttribute("context", rule.getAttribute("context"));
      ruleBody(rule, t, 0);
      applyChildren(t, mode);
    }
    // Text is not output; other nodes are walked through.
    Element text = xsl(this.stylesheet, "template");
    text.setAttribute("match", "text()");
    text.setAttribute("priority", "-1");
    text.setAttribute("mode", mode);
    Element other = xsl(this.stylesheet, "template");
    other.setAttribute("match", "@*|node()");
    other.setAttribute("priority", "-2");
    other.setAttribute("mode", mode);
    applyChildren(other, mode);
  }

  private void applyChildren(Element template, String mode) {
    Element apply = xsl(template, "apply-templates");
    apply.setAttribute("select", "*|@*");
    apply.setAttribute("mode", mode);
  }

  private void ruleBody(Element rule, Element t, int depth) {
    if (depth > 10) throw new IllegalArgumentException("Abstract rules nested too deep");
    for (Node n = rule.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element c) || !SCH.equals(c.getNamespaceURI())) continue;
      switch (c.getLocalName()) {
        case "let" -> {
          Element v = xsl(t, "variable");
          v.setAttribute("name", c.getAttribute("name"));
          v.setAttribute("select", c.getAttribute("value"));
        }
        case "extends" -> {
          Element base = this.abstractRules.get(c.getAttribute("rule"));
          if (base == null) throw new IllegalArgumentException("Unknown abstract rule: " + c.getAttribute("rule"));
          ruleBody(base, t, depth + 1);
        }
        case "assert" -> {
          Element choose = xsl(t, "choose");
          xsl(choose, "when").setAttribute("test", c.getAttribute("test"));
          message(c, xsl(choose, "otherwise"), "failed-assert");
        }
        case "report" -> {
          Element test = xsl(t, "if");
          test.setAttribute("test", c.getAttribute("test"));
          message(c, test, "successful-report");
        }
        default -> { /* not used */ }
      }
    }
  }

  private void message(Element source, Element parent, String name) {
    Element m = svrl(parent, name);
    m.setAttribute("test", source.getAttribute("test"));
    for (String att : new String[] {"id", "role", "flag"}) {
      if (source.hasAttribute(att)) m.setAttribute(att, source.getAttribute(att));
    }
    Element location = xsl(m, "attribute");
    location.setAttribute("name", "location");
    xsl(location, "apply-templates").setAttribute("select", ".");
    ((Element) location.getLastChild()).setAttribute("mode", "schematron-get-full-path");
    Element text = svrl(m, "text");
    messageContent(source, text);
  }

  private void messageContent(Element source, Element target) {
    for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        Element t = xsl(target, "text");
        t.appendChild(this.xslt.createTextNode(n.getNodeValue()));
      } else if (n instanceof Element c && SCH.equals(c.getNamespaceURI())) {
        if ("value-of".equals(c.getLocalName())) {
          xsl(target, "value-of").setAttribute("select", c.getAttribute("select"));
        } else if ("name".equals(c.getLocalName())) {
          String path = c.hasAttribute("path") ? c.getAttribute("path") : ".";
          xsl(target, "value-of").setAttribute("select", "name(" + path + ")");
        } else {
          messageContent(c, target);
        }
      } else if (n instanceof Element c) {
        // Elements outside the Schematron namespace inside an assert or report lose their markup,
        // and only their text reaches svrl:text.
        messageContent(c, target);
      }
    }
  }

  /** The template that writes the XPath location of a node. */
  private void pathTemplate() {
    Element t = xsl(this.stylesheet, "template");
    t.setAttribute("match", "*");
    t.setAttribute("mode", "schematron-get-full-path");
    Element parent = xsl(t, "apply-templates");
    parent.setAttribute("select", "parent::*");
    parent.setAttribute("mode", "schematron-get-full-path");
    xsl(t, "text").appendChild(this.xslt.createTextNode("/"));
    xsl(t, "value-of").setAttribute("select", "name()");
    xsl(t, "text").appendChild(this.xslt.createTextNode("["));
    Element name = xsl(t, "variable");
    name.setAttribute("name", "n");
    name.setAttribute("select", "name()");
    xsl(t, "value-of").setAttribute("select", "1 + count(preceding-sibling::*[name() = $n])");
    xsl(t, "text").appendChild(this.xslt.createTextNode("]"));
    Element a = xsl(this.stylesheet, "template");
    a.setAttribute("match", "@*");
    a.setAttribute("mode", "schematron-get-full-path");
    Element owner = xsl(a, "apply-templates");
    owner.setAttribute("select", "..");
    owner.setAttribute("mode", "schematron-get-full-path");
    xsl(a, "text").appendChild(this.xslt.createTextNode("/@"));
    xsl(a, "value-of").setAttribute("select", "name()");
    Element other = xsl(this.stylesheet, "template");
    other.setAttribute("match", "/|text()|comment()|processing-instruction()");
    other.setAttribute("mode", "schematron-get-full-path");
  }

  private static String optional(Element e, String child) {
    for (Element c : children(e, child)) return c.getTextContent().trim();
    return "";
  }

  private static Iterable<Element> children(Element parent, String name) {
    java.util.List<Element> list = new java.util.ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element c && SCH.equals(c.getNamespaceURI()) && name.equals(c.getLocalName())) list.add(c);
    }
    return list;
  }

  private Element xsl(Node parent, String name) {
    Element e = this.xslt.createElementNS(XSL, "xsl:" + name);
    parent.appendChild(e);
    return e;
  }

  private Element svrl(Node parent, String name) {
    Element e = this.xslt.createElementNS(SVRL, "svrl:" + name);
    parent.appendChild(e);
    return e;
  }
}

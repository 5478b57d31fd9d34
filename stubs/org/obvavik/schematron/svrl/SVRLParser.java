/*
 * Stand-in for the Schematron library's SVRL parser: reads SVRL XML back into the SVRL model,
 * using the JDK's DOM parser.
 */
package org.obvavik.schematron.svrl;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.obvavik.schematron.SchematronException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses SVRL documents.
 */
public final class SVRLParser {

  private SVRLParser() {
  }

  /**
   * @param svrl the SVRL XML.
   * @return the parsed SVRL.
   * @throws SchematronException if the SVRL cannot be parsed.
   */
  public static SVRL parse(Reader svrl) throws SchematronException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
      return parse(builder.parse(new InputSource(svrl)).getDocumentElement());
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new SchematronException("Unable to parse SVRL: " + ex.getMessage(), ex);
    }
  }

  /**
   * @param root the svrl:schematron-output element.
   * @return the parsed SVRL.
   */
  static SVRL parse(Element root) {
    SVRL svrl = new SVRL();
    NodeList children = root.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (!(children.item(i) instanceof Element e) || !SVRL.NAMESPACE.equals(e.getNamespaceURI())) continue;
      boolean isAssert = "failed-assert".equals(e.getLocalName());
      if (!isAssert && !"successful-report".equals(e.getLocalName())) continue;
      svrl.add(new AssertOrReport(isAssert, attr(e, "id"), attr(e, "role"), attr(e, "flag"),
          e.getAttribute("test"), e.getAttribute("location"), text(e)));
    }
    return svrl;
  }

  private static String attr(Element e, String name) {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  private static AssertOrReport.Text text(Element e) {
    NodeList texts = e.getElementsByTagNameNS(SVRL.NAMESPACE, "text");
    if (texts.getLength() == 0) return new AssertOrReport.Text("", "");
    Element text = (Element) texts.item(0);
    StringWriter xml = new StringWriter();
    try {
      Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      for (Node n = text.getFirstChild(); n != null; n = n.getNextSibling()) {
        t.transform(new DOMSource(n), new StreamResult(xml));
      }
    } catch (TransformerException ex) {
      xml.write(text.getTextContent());
    }
    return new AssertOrReport.Text(xml.toString(), text.getTextContent());
  }
}

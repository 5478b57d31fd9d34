package com.obvavik.base.diff;

import com.obvavik.base.util.XMLHelpers;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.diffx.DiffException;
import org.obvavik.xmlwriter.XML;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Cuts XML into tokens: start tags, end tags, words and spaces, each as escaped XML.
 */
final class XMLTokens {

  /**
   * A token.
   *
   * @param xml    the token as XML
   * @param isText whether it is text (a word or spaces) rather than a tag
   */
  record Token(String xml, boolean isText) {
  }

  private static final Pattern WORDS = Pattern.compile("\\s+|[\\p{L}\\p{N}_]+|[^\\s\\p{L}\\p{N}_]");

  private XMLTokens() {
  }

  /**
   * @param xml well-formed XML, or plain text
   * @return its tokens
   * @throws DiffException if the XML is not well-formed
   */
  static List<Token> tokenize(String xml) throws DiffException {
    List<Token> tokens = new ArrayList<>();
    if (!xml.stripLeading().startsWith("<")) {
      words(xml, tokens);
      return tokens;
    }
    try {
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      factory.setNamespaceAware(false);
      factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          StringBuilder tag = new StringBuilder("<").append(qName);
          for (int i = 0; i < atts.getLength(); i++) {
            tag.append(' ').append(atts.getQName(i)).append("=\"").append(XML.escapeAttr(atts.getValue(i))).append('"');
          }
          tokens.add(new Token(tag.append('>').toString(), false));
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
          tokens.add(new Token("</" + qName + ">", false));
        }

        @Override
        public void characters(char[] ch, int start, int length) {
          words(new String(ch, start, length), tokens);
        }
      });
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new DiffException("Unable to parse content: " + ex.getMessage(), ex);
    }
    return tokens;
  }

  private static void words(String text, List<Token> tokens) {
    Matcher m = WORDS.matcher(text);
    while (m.find()) tokens.add(new Token(XML.escape(m.group()), true));
  }
}

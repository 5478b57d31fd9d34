/*
 * Stand-in for the PSML library's Markdown parser: commonmark parses the Markdown; this class
 * maps the result onto PSML elements, or renders it as HTML.
 */
package org.obvavik.psml.md;

import java.io.IOException;
import java.io.Reader;

import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.model.PSMLElement;

/**
 * Parses Markdown into PSML or HTML.
 */
public final class MarkdownParser {

  private final Parser parser;

  /**
   * Creates a parser for CommonMark.
   */
  public MarkdownParser() {
    this.parser = Parser.builder().build();
  }

  /**
   * Parses Markdown into PSML: a "fragment" element holding the blocks, or a "document" with a
   * section when the Markdown has headings of level 1.
   *
   * @param markdown the Markdown.
   * @return the PSML.
   * @throws IOException if the Markdown cannot be read.
   */
  public PSMLElement parse(Reader markdown) throws IOException {
    Node doc = this.parser.parseReader(markdown);
    PSMLElement fragment = new PSMLElement("fragment").setAttribute("id", "1");
    for (Node n = doc.getFirstChild(); n != null; n = n.getNext()) {
      block(n, fragment);
    }
    PSMLElement document = new PSMLElement("document").setAttribute("level", "portable");
    PSMLElement section = document.add(new PSMLElement("section").setAttribute("id", "content"));
    section.add(fragment);
    return document;
  }

  /**
   * Parses Markdown into HTML.
   *
   * @param markdown the Markdown.
   * @return the HTML.
   * @throws IOException if the Markdown cannot be read.
   */
  public HTMLElement parseToHTML(Reader markdown) throws IOException {
    Node doc = this.parser.parseReader(markdown);
    HtmlRenderer renderer = HtmlRenderer.builder().escapeHtml(true).build();
    return new HTMLElement(renderer.render(doc));
  }

  private void block(Node n, PSMLElement parent) {
    if (n instanceof Heading h) {
      inlines(h, parent.add(new PSMLElement("heading").setAttribute("level", Integer.toString(Math.min(h.getLevel(), 6)))));
    } else if (n instanceof Paragraph) {
      inlines(n, parent.add(new PSMLElement("para")));
    } else if (n instanceof BulletList || n instanceof OrderedList) {
      PSMLElement list = parent.add(new PSMLElement(n instanceof OrderedList ? "nlist" : "list"));
      for (Node item = n.getFirstChild(); item != null; item = item.getNext()) {
        PSMLElement li = list.add(new PSMLElement("item"));
        if (item instanceof ListItem) {
          for (Node c = item.getFirstChild(); c != null; c = c.getNext()) {
            if (c instanceof Paragraph) inlines(c, li);
            else block(c, li);
          }
        }
      }
    } else if (n instanceof FencedCodeBlock code) {
      parent.add(new PSMLElement("preformat")).addText(code.getLiteral());
    } else if (n instanceof IndentedCodeBlock code) {
      parent.add(new PSMLElement("preformat")).addText(code.getLiteral());
    } else if (n instanceof BlockQuote) {
      PSMLElement block = parent.add(new PSMLElement("block").setAttribute("label", "quote"));
      for (Node c = n.getFirstChild(); c != null; c = c.getNext()) block(c, block);
    }
  }

  private void inlines(Node parent, PSMLElement target) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNext()) {
      if (n instanceof Text t) target.addText(t.getLiteral());
      else if (n instanceof SoftLineBreak) target.addText(" ");
      else if (n instanceof HardLineBreak) target.add(new PSMLElement("br"));
      else if (n instanceof Code c) target.add(new PSMLElement("monospace")).addText(c.getLiteral());
      else if (n instanceof Emphasis) inlines(n, target.add(new PSMLElement("italic")));
      else if (n instanceof StrongEmphasis) inlines(n, target.add(new PSMLElement("bold")));
      else if (n instanceof Link l) inlines(n, target.add(new PSMLElement("link").setAttribute("href", l.getDestination())));
      else if (n instanceof Image i) target.add(new PSMLElement("image").setAttribute("src", i.getDestination()));
      else inlines(n, target);
    }
  }
}

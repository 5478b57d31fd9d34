/*
 * Stand-in for the PSML library's publication tree: the documents of a publication, from its
 * root document through the documents it embeds, and its table of contents as XML.
 */
package org.obvavik.psml.toc;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The document trees of a publication.
 */
public final class PublicationTree {

  /** Receives the parts of a publication in order. */
  interface Visitor {
    /**
     * @param tree     the document the part belongs to.
     * @param position the occurrence of that document in the publication, from 1.
     * @param part     the part.
     * @param base     the level added to the part's own level.
     */
    void visit(DocumentTree tree, int position, DocumentTree.Part part, int base);
  }

  private final long root;

  private final Map<Long, DocumentTree> trees = new LinkedHashMap<>();

  /**
   * @param root the tree of the root document.
   */
  public PublicationTree(DocumentTree root) {
    this.root = root.id();
    this.trees.put(root.id(), root);
  }

  /**
   * Adds the tree of an embedded document; loops are found when the tree is walked.
   *
   * @param tree the tree.
   */
  public void add(DocumentTree tree) {
    this.trees.put(tree.id(), tree);
  }

  /**
   * Checks that no document of the publication embeds itself.
   *
   * @throws XRefLoopException if one does.
   */
  public void checkLoops() throws XRefLoopException {
    walk((t, p, part, base) -> { });
  }

  /**
   * @param id a URI ID.
   * @return whether the publication holds the tree of that document.
   */
  public boolean containsTree(long id) {
    return this.trees.containsKey(id);
  }

  /** @return the URI ID of the root document. */
  public long id() {
    return this.root;
  }

  /** @return the title of the root document. */
  public String title() {
    return this.trees.get(this.root).title();
  }

  /**
   * Walks the publication in document order.
   *
   * @throws XRefLoopException if a document embeds itself.
   */
  void walk(Visitor visitor) throws XRefLoopException {
    walk(this.trees.get(this.root), 0, visitor, new ArrayDeque<>(), new HashMap<>());
  }

  private void walk(DocumentTree tree, int base, Visitor visitor, Deque<Long> path, Map<Long, Integer> positions) throws XRefLoopException {
    if (path.contains(tree.id())) throw new XRefLoopException("Document " + tree.id() + " embeds itself through " + path);
    path.push(tree.id());
    int position = positions.merge(tree.id(), 1, Integer::sum);
    for (DocumentTree.Part part : tree.parts()) {
      visitor.visit(tree, position, part, base);
      if (part instanceof DocumentTree.Reference ref) {
        DocumentTree target = this.trees.get(ref.target());
        if (target != null) walk(target, base + ref.level(), visitor, path, positions);
      }
    }
    path.pop();
  }

  /**
   * Writes the table of contents.
   *
   * @param xml            where to write.
   * @param uriid          only the parts of this document, or -1 for the whole publication.
   * @param position       only this occurrence of the document, or -1 for every occurrence.
   * @param numbering      the numbers of the headings.
   * @param config         the publication configuration (which paragraphs show).
   * @param externalrefs   whether references to documents outside the tree are written.
   * @throws IOException if it cannot be written.
   */
  public void toXML(XMLWriter xml, long uriid, int position, FragmentNumbering numbering,
      PublicationConfig config, boolean externalrefs) throws IOException {
    xml.openElement("publication-tree", true);
    xml.attribute("id", Long.toString(this.root));
    xml.attribute("title", title());
    try {
      walk((tree, pos, part, base) -> {
        if (uriid != -1 && (tree.id() != uriid || (position != -1 && pos != position))) return;
        try {
          write(xml, tree, pos, part, base, numbering, config, externalrefs);
        } catch (IOException ex) {
          throw new java.io.UncheckedIOException(ex);
        }
      });
    } catch (XRefLoopException ex) {
      xml.attribute("error", ex.getMessage());
    } catch (java.io.UncheckedIOException ex) {
      throw ex.getCause();
    }
    xml.closeElement();
  }

  private void write(XMLWriter xml, DocumentTree tree, int position, DocumentTree.Part part, int base,
      FragmentNumbering numbering, PublicationConfig config, boolean externalrefs) throws IOException {
    if (part instanceof DocumentTree.Heading h) {
      xml.openElement("heading", true);
      xml.attribute("uriid", Long.toString(tree.id()));
      xml.attribute("position", position);
      xml.attribute("level", base + h.level());
      xml.attribute("fragment", h.fragment());
      xml.attribute("index", h.index());
      String prefix = numbering.getPrefix(tree.id(), position, h.fragment(), h.index());
      if (prefix != null) xml.attribute("prefix", prefix);
      xml.writeText(h.title());
      xml.closeElement();
    } else if (part instanceof DocumentTree.Paragraph p && config.getTocParaIndents().contains(p.indent())) {
      xml.openElement("para", true);
      xml.attribute("uriid", Long.toString(tree.id()));
      xml.attribute("indent", p.indent());
      xml.attribute("fragment", p.fragment());
      xml.attribute("index", p.index());
      xml.writeText(p.title());
      xml.closeElement();
    } else if (part instanceof DocumentTree.Reference r && (externalrefs || this.trees.containsKey(r.target()))) {
      DocumentTree target = this.trees.get(r.target());
      xml.openElement("document", true);
      xml.attribute("uriid", Long.toString(r.target()));
      xml.attribute("level", base + r.level());
      xml.attribute("fragment", r.fragment());
      xml.writeText(target != null ? target.title() : r.title());
      xml.closeElement();
    }
  }
}

/*
 * Stand-in for the PSML library's document template (see Template for the template language).
 */
package org.obvavik.psml.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A template for a whole PSML document, holding the templates of the fragments of each type.
 */
public final class DocumentTemplate extends Template {

  private final Map<String, Template> fragments;

  DocumentTemplate(Element document, Map<String, String> defaults, Map<String, Template> fragments, boolean failOnError) {
    super("document", document, defaults, failOnError);
    this.fragments = fragments;
  }

  /** @return the fragment types this template defines, in document order. */
  public List<String> getFragments() {
    return new ArrayList<>(this.fragments.keySet());
  }

  /**
   * @param type a fragment type.
   * @return its template, or the default fragment template when it has none, or null.
   */
  public @Nullable Template getFragmentTemplate(String type) {
    Template t = this.fragments.get(type);
    return t != null ? t : this.fragments.get(DEFAULT);
  }

  /**
   * Reads the parameter declarations and fragment templates of a document template and removes
   * them from the document.
   */
  static DocumentTemplate of(Element document, boolean failOnError) {
    Map<String, String> defaults = new LinkedHashMap<>();
    Map<String, Template> fragments = new LinkedHashMap<>();
    collect(document, defaults, fragments, failOnError);
    return new DocumentTemplate(document, defaults, fragments, failOnError);
  }

  private static void collect(Element parent, Map<String, String> defaults, Map<String, Template> fragments, boolean failOnError) {
    for (Node n = parent.getFirstChild(); n != null; ) {
      Node next = n.getNextSibling();
      if (n instanceof Element e) {
        if (NAMESPACE.equals(e.getNamespaceURI()) && "param".equals(e.getLocalName())) {
          if (e.hasAttribute("default")) defaults.put(e.getAttribute("name"), e.getAttribute("default"));
          parent.removeChild(e);
        } else if (NAMESPACE.equals(e.getNamespaceURI()) && "fragment".equals(e.getLocalName())) {
          String type = e.hasAttribute("type") ? e.getAttribute("type") : DEFAULT;
          fragments.put(type, new Template(type, e, defaults, failOnError));
          parent.removeChild(e);
        } else {
          collect(e, defaults, fragments, failOnError);
        }
      }
      n = next;
    }
  }
}

package com.obvavik.base.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the IDs of the fragments of a PSML document or structure (its fragment-ref elements),
 * in document order.
 */
public final class FragmentIDsLoader extends DefaultHandler {

  /** The fragment IDs found, in document order. */
  public final List<String> fragmentIDs = new ArrayList<>();

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    // A parser that is not namespace-aware may give an empty local name, so the qualified name is
    // used then.
    String name = localName == null || localName.isEmpty() ? qName : localName;
    // a structure refers to its fragments with "fragment-ref"
    if ("fragment".equals(name) || name.endsWith("-fragment") || "fragment-ref".equals(name)) {
      // Elements with no id attribute are skipped, and duplicate ids are kept, so the list may
      // hold the same id twice.
      String id = atts.getValue("id");
      if (id != null) this.fragmentIDs.add(id);
    }
  }

  /**
   * @return the fragment IDs found, in document order
   */
  public List<String> getFragmentIDs() {
    // This is the same list that parsing fills, so it grows if the handler is reused for another
    // document.
    return this.fragmentIDs;
  }
}

/*
 * Stand-in for the XML writer library's namespace-aware writer.
 */
package org.obvavik.xmlwriter;

import java.io.Writer;

/**
 * An XML writer that handles namespaces: prefix mappings are declared on the next element opened,
 * and elements and attributes in a namespace get its prefix (one is made up for a URI without a
 * mapping).
 */
public class XMLWriterNSImpl extends XMLWriterBase {

  /**
   * A writer without indentation.
   *
   * @param out Where the XML goes.
   */
  public XMLWriterNSImpl(Writer out) {
    this(out, false);
  }

  /**
   * @param out    Where the XML goes.
   * @param indent Whether to indent the output.
   */
  public XMLWriterNSImpl(Writer out, boolean indent) {
    super(out, indent, true);
  }
}

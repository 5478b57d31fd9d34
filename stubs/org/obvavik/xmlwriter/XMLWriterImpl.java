/*
 * Stand-in for the XML writer library's writer without namespace support.
 */
package org.obvavik.xmlwriter;

import java.io.Writer;

/**
 * An XML writer that writes names as given and accepts no namespace URIs.
 */
public class XMLWriterImpl extends XMLWriterBase {

  /**
   * A writer without indentation.
   *
   * @param out Where the XML goes.
   */
  public XMLWriterImpl(Writer out) {
    this(out, false);
  }

  /**
   * @param out    Where the XML goes.
   * @param indent Whether to indent the output.
   */
  public XMLWriterImpl(Writer out, boolean indent) {
    super(out, indent, false);
  }
}

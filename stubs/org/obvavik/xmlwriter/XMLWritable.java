/*
 * Stand-in for the XML writer library's interface of objects that write themselves as XML.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * An object that can write itself as XML.
 */
public interface XMLWritable {

  /**
   * Writes this object as XML.
   *
   * @param xml The writer to use.
   *
   * @throws IOException If thrown by the writer.
   */
  void toXML(XMLWriter xml) throws IOException;
}

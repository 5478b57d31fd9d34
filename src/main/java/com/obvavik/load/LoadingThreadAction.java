package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * One step of a {@link LoadingThread} (or of a preview thread): registering, validating, indexing,
 * running a script, and so on. Each step reports its progress to the thread's status.
 */
public interface LoadingThreadAction {

  /**
   * @return the name of this step, as printed in the thread status (for example "Register").
   */
  String name();

  /**
   * Prints the progress of this step as an "action" object.
   *
   * @param out the printer
   */
  void print(OutputPrinter out);

  /**
   * Writes the progress of this step as XML, as {@link #print(OutputPrinter)} does.
   *
   * @param xml the XML writer
   */
  void toXML(XMLWriter xml);

  /**
   * Asks this step to stop at its next check.
   */
  void cancel();

}

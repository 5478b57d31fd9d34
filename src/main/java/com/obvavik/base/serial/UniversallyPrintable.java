package com.obvavik.base.serial;

/**
 * An object that prints itself with the calls of {@link OutputPrinter}, so as XML or JSON.
 */
public interface UniversallyPrintable {

  /**
   * @param out the printer
   */
  void print(OutputPrinter out);

}

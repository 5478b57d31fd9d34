/*
 * Stand-in for the PSML library's exception for documents that include themselves.
 */
package org.obvavik.psml.toc;

/**
 * Thrown when the cross-references of a publication form a loop.
 */
public class XRefLoopException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message which document loops.
   */
  public XRefLoopException(String message) {
    super(message);
  }
}

package com.obvavik.base.generator;

/**
 * An identified error that a service may report; each package has an enum of them.
 */
public interface ErrorID {

  /**
   * @return the numeric ID of the error (not negative)
   */
  int id();

  /**
   * @return the default message of the error
   */
  String message();

}

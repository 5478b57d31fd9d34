package com.obvavik.base.generator;

/**
 * A named parameter of a service (see {@link com.obvavik.base.web.StandardParameters}).
 */
public interface Parameter {

  /**
   * @return the name of the parameter as sent in the request
   */
  String getName();

}

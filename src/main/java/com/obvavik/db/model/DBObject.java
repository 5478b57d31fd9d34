package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

import java.io.Serializable;

/**
 * A persistent object of the model, identified by its database id.
 */
public interface DBObject extends Serializable {

  /**
   * @return the database identifier, null until the object is inserted
   */
  @Nullable Long getId();
}

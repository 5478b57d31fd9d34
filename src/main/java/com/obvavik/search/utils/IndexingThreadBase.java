package com.obvavik.search.utils;

import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.model.Group;

import java.util.EnumSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A process thread that indexes content of chosen types.
 */
public abstract class IndexingThreadBase extends ProcessThread {

  /**
   * The types of content that can be indexed.
   */
  public enum INDEXTYPE {

    /** Documents and folders. */
    DOCUMENT,

    /** Comments and tasks. */
    COMMENT
  }

  /**
   * The types of content to index.
   */
  private final EnumSet<INDEXTYPE> types = EnumSet.noneOf(INDEXTYPE.class);

  /**
   * @param username the member who started it, null for the system
   * @param name     what the thread does
   * @param group    the group indexed
   */
  protected IndexingThreadBase(@Nullable String username, String name, @Nullable Group group) {
    super(username, name, group);
  }

  /**
   * @param type a type of content to index
   */
  public void addTypeToindex(INDEXTYPE type) {
    // This is a set, so adding a type twice has no effect, and no type is indexed until one is
    // added.
    this.types.add(type);
  }

  /**
   * @return the types of content to index
   */
  protected Set<INDEXTYPE> getTypesToIndex() {
    // Returns a copy, so callers cannot change what the thread indexes. The EnumSet overload of
    // copyOf also accepts an empty set.
    return EnumSet.copyOf(this.types);
  }

}

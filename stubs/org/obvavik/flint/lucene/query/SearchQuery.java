/*
 * Stand-in for the flint indexing library: the query that a search runs.
 */
package org.obvavik.flint.lucene.query;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.jspecify.annotations.Nullable;

/**
 * A query that can be run on indexes: a Lucene query and the order of its results.
 */
public interface SearchQuery {

  /**
   * @return the Lucene query
   */
  Query toQuery();

  /**
   * @return the order of the results, or null for relevance
   */
  @Nullable Sort getSort();

  /**
   * @return <code>true</code> if the query matches nothing because it asks for nothing
   */
  boolean isEmpty();

}

/*
 * Stand-in for the flint indexing library: runs queries on one or more indexes with Lucene 9.
 */
package org.obvavik.flint.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;

/**
 * Runs a query on indexes, together as one: the hits of all indexes are ranked together.
 */
public final class LuceneIndexQueries {

  private LuceneIndexQueries() {
  }

  /**
   * Runs a query and returns a page of its results; indexes not written yet are skipped.
   *
   * @param indexes the indexes to search
   * @param query   the query
   * @param paging  the page to return
   * @return the results, which must be terminated
   * @throws IndexException if an index cannot be read or searched
   */
  public static SearchResults query(List<? extends Index> indexes, SearchQuery query, SearchPaging paging)
      throws IndexException {
    Map<Index, IndexSearcher> acquired = acquire(indexes);
    Runnable release = () -> acquired.forEach(Index::release);
    try {
      IndexSearcher searcher = searcher(acquired);
      Sort sort = query.getSort();
      int n = paging.getHitsToCollect();
      TopDocs hits = sort == null ? searcher.search(query.toQuery(), n) : searcher.search(query.toQuery(), n, sort);
      return new SearchResults(searcher, hits, paging, release);
    } catch (IOException | RuntimeException ex) {
      release.run();
      throw new IndexException("Failed to run query " + query.toQuery() + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Acquires a searcher of each index that exists.
   *
   * @param indexes the indexes
   * @return the searchers acquired, by index, to be released
   * @throws IndexException if an index cannot be opened (those acquired are then released)
   */
  public static Map<Index, IndexSearcher> acquire(List<? extends Index> indexes) throws IndexException {
    Map<Index, IndexSearcher> acquired = new LinkedHashMap<>();
    try {
      for (Index index : indexes) {
        if (index.exists() && !acquired.containsKey(index)) acquired.put(index, index.acquire());
      }
    } catch (IndexException ex) {
      acquired.forEach(Index::release);
      throw ex;
    }
    return acquired;
  }

  /**
   * @param acquired searchers acquired on indexes
   * @return a searcher over all of them
   */
  public static IndexSearcher searcher(Map<Index, IndexSearcher> acquired) {
    if (acquired.size() == 1) return acquired.values().iterator().next();
    List<IndexReader> readers = new ArrayList<>();
    for (IndexSearcher s : acquired.values()) readers.add(s.getIndexReader());
    try {
      // The readers stay owned by their searchers, so closing the multi-reader does not close them.
      return new IndexSearcher(new MultiReader(readers.toArray(new IndexReader[0]), false));
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

}

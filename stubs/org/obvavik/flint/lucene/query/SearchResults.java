/*
 * Stand-in for the flint indexing library: the results of a search, read from Lucene searchers
 * that stay open until the results are terminated.
 */
package org.obvavik.flint.lucene.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One page of the results of a search.
 *
 * <p>The score documents are those of every hit up to the end of the page (the page and the pages
 * before), so that a hit's position in {@link #getScoreDoc()} is its rank; the documents of the
 * page are those from {@link #getFirstHit()} to {@link #getLastHit()}. The results hold searchers
 * open: {@link #terminate()} must be called when done.
 */
public final class SearchResults {

  private static final Logger LOGGER = LoggerFactory.getLogger(SearchResults.class);

  private final IndexSearcher searcher;

  private final TopDocs topDocs;

  private final SearchPaging paging;

  private final Runnable release;

  private volatile boolean terminated = false;

  /**
   * @param searcher the searcher that found the hits
   * @param topDocs  the hits up to the end of the page
   * @param paging   the page
   * @param release  what gives the searchers back
   */
  public SearchResults(IndexSearcher searcher, TopDocs topDocs, SearchPaging paging, Runnable release) {
    this.searcher = searcher;
    this.topDocs = topDocs;
    this.paging = paging;
    this.release = release;
  }

  /**
   * @return the number of hits of the search, on every page
   */
  public int getTotalNbOfResults() {
    return (int) Math.min(Integer.MAX_VALUE, this.topDocs.totalHits.value);
  }

  /**
   * @return the score documents of every hit up to the end of the page
   */
  public ScoreDoc[] getScoreDoc() {
    return this.topDocs.scoreDocs;
  }

  /**
   * @return the index of the first hit of the page, from 0
   */
  public int getFirstHit() {
    return Math.min(this.paging.getFirstHit(), this.topDocs.scoreDocs.length);
  }

  /**
   * @return the index after the last hit of the page (the number of hits up to the end of the page)
   */
  public int getLastHit() {
    return this.topDocs.scoreDocs.length;
  }

  /**
   * @return the number of pages of hits
   */
  public int getPageCount() {
    int total = getTotalNbOfResults();
    int size = this.paging.getHitsPerPage();
    return total == 0 ? 0 : (total - 1) / size + 1;
  }

  /**
   * @param docId the ID of a document in the searcher
   * @return its stored fields, or null if it cannot be read
   */
  public @Nullable Document getDocument(int docId) {
    if (this.terminated) throw new IllegalStateException("Search results already terminated");
    try {
      return this.searcher.storedFields().document(docId);
    } catch (IOException | IllegalArgumentException ex) {
      LOGGER.warn("Unable to read document {} of search results: {}", docId, ex.getMessage());
      return null;
    }
  }

  /**
   * @return the documents of the page, in order
   */
  public List<Document> documents() {
    ScoreDoc[] hits = this.topDocs.scoreDocs;
    List<Document> documents = new ArrayList<>(Math.max(0, hits.length - getFirstHit()));
    for (int i = getFirstHit(); i < hits.length; i++) {
      Document doc = getDocument(hits[i].doc);
      if (doc != null) documents.add(doc);
    }
    return documents;
  }

  /**
   * Gives the searchers back; the results can no longer be read. Calling it again does nothing.
   */
  public synchronized void terminate() {
    if (!this.terminated) {
      this.terminated = true;
      this.release.run();
    }
  }

}

/*
 * Stand-in for the flint indexing library: which page of results a search returns.
 */
package org.obvavik.flint.lucene.query;

/**
 * A page of search results: its number (from 1) and the number of hits per page.
 */
public final class SearchPaging {

  private final int page;

  private final int hitsPerPage;

  /**
   * @param page        the page number, from 1 (lower numbers mean 1)
   * @param hitsPerPage the number of hits per page (lower than 1 means 1)
   */
  public SearchPaging(int page, int hitsPerPage) {
    this.page = Math.max(1, page);
    this.hitsPerPage = Math.max(1, hitsPerPage);
  }

  /**
   * @return the number of hits per page
   */
  public int getHitsPerPage() {
    return this.hitsPerPage;
  }

  /**
   * @return the index of the first hit of the page, from 0
   */
  public int getFirstHit() {
    return (int) Math.min(Integer.MAX_VALUE, (long) (this.page - 1) * this.hitsPerPage);
  }

  /**
   * @return the number of hits to collect to fill the page: the hits of this page and the pages before
   */
  public int getHitsToCollect() {
    return (int) Math.min(Integer.MAX_VALUE - 1, (long) this.page * this.hitsPerPage);
  }

}

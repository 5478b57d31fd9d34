package com.obvavik.action;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.search.queries.ObvaVikQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.Bits;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.lucene.LuceneIndexQueries;

/**
 * The facets of a search: for each field asked for, the values that the results have, with the
 * number of results that have each, most frequent first. They are counted when first asked for.
 *
 * <p>Only fields indexed as single values (not text, dates or numbers) have facets.
 */
public final class AllFacets {

  /**
   * A value of a facet and the number of results that have it.
   *
   * @param text        the value
   * @param cardinality the number of results
   */
  public record FacetTerm(String text, int cardinality) {
  }

  /**
   * The values of a field among the results.
   *
   * @param name  the field
   * @param terms the most frequent values, most frequent first (then in alphabetical order)
   */
  public record Facet(String name, List<FacetTerm> terms) {
  }

  private final List<? extends Index> indexes;

  private final ObvaVikQuery query;

  private final List<String> fields;

  private final int size;

  private @Nullable List<Facet> facets;

  /**
   * @param indexes the indexes searched
   * @param query   the query
   * @param fields  the fields to count the values of
   * @param size    the largest number of values per facet
   */
  public AllFacets(List<? extends Index> indexes, ObvaVikQuery query, List<String> fields, int size) {
    this.indexes = indexes;
    this.query = query;
    // Copied so that later changes to the caller's list cannot change which fields are counted.
    this.fields = List.copyOf(fields);
    // At least one value per facet is kept, e.g. a size of 0 or -5 becomes 1.
    this.size = Math.max(1, size);
  }

  /**
   * @return <code>true</code> if no facet was asked for
   */
  public boolean isEmpty() {
    return this.fields.isEmpty();
  }

  /**
   * @return the facets, in the order asked for
   * @throws IndexException if the indexes cannot be searched
   */
  public synchronized List<Facet> getFacets() throws IndexException {
    // Computed once and then reused; the lock keeps two threads from searching at the same time.
    if (this.facets == null) {
      // No fields or an empty query gives each field an empty facet without acquiring any index.
      this.facets = this.fields.isEmpty() || this.query.isEmpty() ? empty() : count();
    }
    return this.facets;
  }

  /**
   * Writes the facets as a "facets" collection of "facet" objects with their "term"s.
   *
   * @param out the printer
   * @throws IndexException if the indexes cannot be searched
   */
  public void print(OutputPrinter out) throws IndexException {
    List<Facet> all = getFacets();
    out.startCollection("facets");
    for (Facet facet : all) {
      out.startObject("facet");
      out.field("name", facet.name());
      out.startCollection("terms");
      for (FacetTerm term : facet.terms()) {
        out.startObject("term");
        out.field("text", term.text());
        out.field("cardinality", term.cardinality());
        out.endObject();
      }
      out.endCollection();
      out.endObject();
    }
    out.endCollection();
  }

  private List<Facet> empty() {
    List<Facet> empty = new ArrayList<>();
    for (String field : this.fields) empty.add(new Facet(field, List.of()));
    return empty;
  }

  /**
   * @return the values of a field in a segment, none if the field is not indexed as single values
   */
  private static SortedSetDocValues sortedSet(LeafReaderContext leaf, String field) throws IOException {
    try {
      return DocValues.getSortedSet(leaf.reader(), field);
    } catch (IllegalStateException ex) {
      return DocValues.emptySortedSet();
    }
  }

  private List<Facet> count() throws IndexException {
    Map<Index, IndexSearcher> acquired = LuceneIndexQueries.acquire(this.indexes);
    try {
      IndexSearcher searcher = LuceneIndexQueries.searcher(acquired);
      List<Map<String, Integer>> counts = new ArrayList<>();
      for (int i = 0; i < this.fields.size(); i++) counts.add(new HashMap<>());
      // Only which documents match matters, so no scores are computed; the query is rewritten
      // before its weight is built.
      Weight weight = searcher.createWeight(searcher.rewrite(this.query.toQuery()), ScoreMode.COMPLETE_NO_SCORES, 1f);
      for (LeafReaderContext leaf : searcher.getIndexReader().leaves()) {
        Scorer scorer = weight.scorer(leaf);
        // A null scorer means nothing in this segment matches.
        if (scorer == null) continue;
        // A null value means the segment has no deleted documents.
        Bits live = leaf.reader().getLiveDocs();
        SortedSetDocValues[] values = new SortedSetDocValues[this.fields.size()];
        // Counts are kept by ordinal, because ordinals only hold within one segment. Each distinct
        // ordinal is turned into text once, below, rather than once per document.
        List<Map<Long, Integer>> ords = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
          values[i] = sortedSet(leaf, this.fields.get(i));
          ords.add(new HashMap<>());
        }
        DocIdSetIterator docs = scorer.iterator();
        for (int doc = docs.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = docs.nextDoc()) {
          if (live != null && !live.get(doc)) continue;
          for (int i = 0; i < values.length; i++) {
            // advanceExact needs increasing document IDs, which the iterator gives.
            if (values[i].advanceExact(doc)) {
              // A document with several values of a field counts once for each of them.
              for (int n = 0; n < values[i].docValueCount(); n++) ords.get(i).merge(values[i].nextOrd(), 1, Integer::sum);
            }
          }
        }
        for (int i = 0; i < values.length; i++) {
          for (Map.Entry<Long, Integer> e : ords.get(i).entrySet()) {
            // Counts from all segments are merged by text, e.g. "red" seen 2 times in one segment
            // and 3 in another gives 5.
            counts.get(i).merge(values[i].lookupOrd(e.getKey()).utf8ToString(), e.getValue(), Integer::sum);
          }
        }
      }
      List<Facet> result = new ArrayList<>();
      for (int i = 0; i < this.fields.size(); i++) {
        // Highest count first, ties in alphabetical order, then cut to size. For example {b=3,
        // a=3, c=5} with size 2 gives c=5, a=3.
        List<FacetTerm> terms = counts.get(i).entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
            .limit(this.size)
            .map(e -> new FacetTerm(e.getKey(), e.getValue()))
            .toList();
        result.add(new Facet(this.fields.get(i), terms));
      }
      return result;
    } catch (IOException | RuntimeException ex) {
      // Lucene failures, checked or not, reach the caller as IndexException.
      throw new IndexException("Failed to compute facets: " + ex.getMessage(), ex);
    } finally {
      // Every acquired index is released, including when counting fails.
      acquired.forEach(Index::release);
    }
  }

}

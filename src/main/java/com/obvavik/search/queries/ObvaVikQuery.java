package com.obvavik.search.queries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.QueryBuilder;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.query.SearchQuery;

/**
 * A search of the indexes: a question or a predicate in the Lucene query syntax, narrowed by
 * filters and ranges, and sorted.
 *
 * <p>Fields are queried as the catalog says they are indexed: text is analysed, single values are
 * matched whole, and dates and numbers are compared as such. Filters on the same field without an
 * occurrence of their own ({@link BooleanClause.Occur#SHOULD}) match any of their values; filters
 * and ranges do not change the relevance.
 */
public final class ObvaVikQuery implements SearchQuery {

  private final @Nullable String question;

  private final @Nullable String predicate;

  private final Query query;

  private final @Nullable Sort sort;

  private final boolean empty;

  /**
   * Both the question and the predicate are kept as given, even though the query was already built
   * from them.
   */
  private ObvaVikQuery(Builder builder, Query query) {
    this.question = builder.question;
    this.predicate = builder.predicate;
    this.sort = builder.sort;
    this.query = query;
    // This is the same test build() makes, so isEmpty() is true exactly when build() chose the
    // match-nothing query for an empty search.
    this.empty = isBlank(builder.question) && isBlank(builder.predicate)
        && builder.filters.isEmpty() && builder.ranges.isEmpty();
  }

  /**
   * @return the question, if any
   */
  public @Nullable String getQuestion() {
    return this.question;
  }

  /**
   * @return the predicate, if any
   */
  public @Nullable String getPredicate() {
    return this.predicate;
  }

  /**
   * @return <code>true</code> if there is no question, predicate, filter or range: the query matches nothing
   */
  @Override
  public boolean isEmpty() {
    return this.empty;
  }

  @Override
  public Query toQuery() {
    return this.query;
  }

  @Override
  public @Nullable Sort getSort() {
    return this.sort;
  }

  @Override
  public String toString() {
    return this.query.toString();
  }

  private static boolean isBlank(@Nullable String s) {
    return s == null || s.isBlank();
  }

  /**
   * Builds a query; {@link #build()} parses the question and predicate.
   */
  public static final class Builder {

    private Catalog catalog = new Catalog("none");

    private Analyzer analyser = new StandardAnalyzer();

    private @Nullable String question;

    private @Nullable String predicate;

    private String defaultField = "pscontent";

    /**
     * Filters and occurs are parallel lists: the occurrence of filters.get(i) is occurs.get(i).
     */
    private final List<String[]> filters = new ArrayList<>();

    private final List<BooleanClause.Occur> occurs = new ArrayList<>();

    private final List<Query> ranges = new ArrayList<>();

    private @Nullable Sort sort;

    /**
     * @param catalog the catalog of the fields
     * @return this builder
     */
    public Builder catalog(Catalog catalog) {
      this.catalog = catalog;
      return this;
    }

    /**
     * @param analyser the analyser of the indexes searched
     * @return this builder
     */
    public Builder analyser(Analyzer analyser) {
      this.analyser = analyser;
      return this;
    }

    /**
     * @param question what the user asks, in the Lucene query syntax
     * @return this builder
     */
    public Builder question(@Nullable String question) {
      this.question = question;
      return this;
    }

    /**
     * @param predicate a condition in the Lucene query syntax, such as "pstype:document"
     * @return this builder
     */
    public Builder predicate(@Nullable String predicate) {
      this.predicate = predicate;
      return this;
    }

    /**
     * @param field the field searched by terms of the question and predicate without a field
     * @return this builder
     */
    public Builder defaultField(String field) {
      this.defaultField = field;
      return this;
    }

    /**
     * @param field the field
     * @param value the value it must (MUST), must not (MUST_NOT) or may, with the other values of
     *              the field (SHOULD), have
     * @param occur how the filter applies
     * @return this builder
     */
    public Builder addStringFilter(String field, String value, BooleanClause.Occur occur) {
      this.filters.add(new String[] {field, value});
      // FILTER is stored as MUST, and build() turns every MUST back into FILTER. So a required
      // filter never scores, and either constant gives the same query.
      this.occurs.add(occur == BooleanClause.Occur.FILTER ? BooleanClause.Occur.MUST : occur);
      return this;
    }

    /**
     * @param range a range the results must be in (see {@link Ranges})
     * @return this builder
     */
    public Builder addRange(Query range) {
      this.ranges.add(range);
      return this;
    }

    /**
     * @param sort the order of the results, null for relevance
     * @return this builder
     */
    public Builder sort(@Nullable Sort sort) {
      this.sort = sort;
      return this;
    }

    /**
     * @return the query
     * @throws ParseException if the question or predicate is not valid
     */
    public ObvaVikQuery build() throws ParseException {
      BooleanQuery.Builder all = new BooleanQuery.Builder();
      // Set once a clause must match on its own. A Lucene boolean query made only of MUST_NOT
      // clauses matches nothing.
      boolean positive = false;
      CatalogQueryParser parser = new CatalogQueryParser(this.defaultField, this.analyser, this.catalog);
      // The question and the predicate are parsed separately, and each is required; both count for
      // the relevance.
      for (String text : new String[] {this.question, this.predicate}) {
        if (!isBlank(text)) {
          all.add(parser.parse(text), BooleanClause.Occur.MUST);
          positive = true;
        }
      }
      // Insertion order keeps the groups, and so toString(), in the order the fields were first
      // given.
      Map<String, BooleanQuery.Builder> anyOf = new LinkedHashMap<>();
      for (int i = 0; i < this.filters.size(); i++) {
        String field = this.filters.get(i)[0];
        Query q = valueQuery(field, this.filters.get(i)[1]);
        BooleanClause.Occur occur = this.occurs.get(i);
        if (occur == BooleanClause.Occur.SHOULD) {
          // SHOULD values of one field form one group, added below as a single FILTER: any value
          // of a field, but every field. For example, type:document, type:folder and lang:en give
          // (type:document OR type:folder) AND lang:en.
          anyOf.computeIfAbsent(field, f -> new BooleanQuery.Builder()).add(q, BooleanClause.Occur.SHOULD);
        } else {
          // MUST_NOT stays as it is; only MUST counts as positive.
          all.add(q, occur == BooleanClause.Occur.MUST ? BooleanClause.Occur.FILTER : occur);
          positive |= occur == BooleanClause.Occur.MUST;
        }
      }
      for (BooleanQuery.Builder values : anyOf.values()) {
        all.add(values.build(), BooleanClause.Occur.FILTER);
        positive = true;
      }
      for (Query range : this.ranges) {
        all.add(range, BooleanClause.Occur.FILTER);
        positive = true;
      }
      // A search with nothing at all matches no documents, not every document.
      boolean empty = isBlank(this.question) && isBlank(this.predicate) && this.filters.isEmpty() && this.ranges.isEmpty();
      if (empty) return new ObvaVikQuery(this, new MatchNoDocsQuery("empty query"));
      // Only negative clauses: they exclude from everything.
      if (!positive) all.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
      return new ObvaVikQuery(this, all.build());
    }

    /**
     * Makes the query for one filter value, as the catalog types the field.
     */
    private Query valueQuery(String field, String value) {
      Catalog.Type type = this.catalog.getType(field);
      if (type == Catalog.Type.DATE || type == Catalog.Type.NUMBER) {
        try {
          // Dates and numbers match one exact point value, not text.
          return LongPoint.newExactQuery(field, Ranges.toLong(value, type));
        } catch (IllegalArgumentException ex) {
          // A value that is not a date or number of the field's type matches nothing instead of
          // failing the build. A MUST filter then excludes every document, and a MUST_NOT filter
          // excludes none.
          return new MatchNoDocsQuery(ex.getMessage());
        }
      }
      if (this.catalog.isTokenized(field)) {
        // Text fields get the value analysed as a phrase, so the words of a multi-word value must
        // appear in that order.
        Query q = new QueryBuilder(this.analyser).createPhraseQuery(field, value);
        // The result is null when the analyser leaves no terms, for example a value of punctuation
        // only with StandardAnalyzer.
        return q == null ? new MatchNoDocsQuery("no terms in " + value) : q;
      }
      // Fields that are not tokenized are matched whole and unanalysed, so case and spacing must
      // be exact.
      return new TermQuery(new Term(field, value));
    }
  }

  /**
   * The Lucene query parser, with dates and numbers compared as the catalog says.
   */
  private static final class CatalogQueryParser extends QueryParser {

    private final Catalog catalog;

    CatalogQueryParser(String field, Analyzer analyser, Catalog catalog) {
      super(field, analyser);
      this.catalog = catalog;
      // A question starting with * or ? then fails to parse.
      setAllowLeadingWildcard(false);
    }

    @Override
    protected Query getFieldQuery(String field, String text, boolean quoted) throws ParseException {
      Catalog.Type type = this.catalog.getType(field);
      if (type == Catalog.Type.DATE || type == Catalog.Type.NUMBER) {
        try {
          return LongPoint.newExactQuery(field, Ranges.toLong(text, type));
        } catch (IllegalArgumentException ex) {
          // Unlike a filter value, a bad date or number here fails the whole build with a
          // ParseException.
          throw new ParseException(ex.getMessage());
        }
      }
      return super.getFieldQuery(field, text, quoted);
    }

    @Override
    protected Query getRangeQuery(String field, @Nullable String part1, @Nullable String part2,
        boolean startInclusive, boolean endInclusive) throws ParseException {
      Catalog.Type type = this.catalog.getType(field);
      if (type == Catalog.Type.DATE || type == Catalog.Type.NUMBER) {
        try {
          // Open ends are passed as null, which Ranges turns into the lowest or highest long.
          return Ranges.toQuery(field, open(part1), open(part2), startInclusive, endInclusive, this.catalog);
        } catch (IllegalArgumentException ex) {
          throw new ParseException(ex.getMessage());
        }
      }
      return super.getRangeQuery(field, part1, part2, startInclusive, endInclusive);
    }

    /**
     * A * bound, as in [10 TO *], is open like a missing one.
     */
    private static @Nullable String open(@Nullable String bound) {
      return bound == null || "*".equals(bound) ? null : bound;
    }
  }

}

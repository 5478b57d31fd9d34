/*
 * Writes the search response for the query and indexes that SearchBase.process prepares:
 * finishNoIndexes when none of the groups has an index, finish otherwise. finish runs the paged
 * query over all the indexes, counts the facets, and then writes one "search" object. That object
 * holds the optional warning, question and predicate, the facets, the paging totals and the stored
 * fields of each hit. The results are terminated on every exit path.
 */
package com.obvavik.search;

import com.obvavik.action.AllFacets;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.queries.ObvaVikQuery;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.ScoreDoc;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Searches the index of a group (and of the other groups named): writes a page of results with
 * their stored fields, and the facets asked for.
 *
 * <p>Besides the parameters of {@link SearchBase}: "page" (from 1) and "pagesize" (20 by default,
 * at most the global setting "maxPageSize").
 */
@Requires(group = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class Search extends SearchBase {

  private static final Logger LOGGER = LoggerFactory.getLogger(Search.class);

  @Override
  protected void finishNoIndexes(GeneratorRequest req, GeneratorResponse res) throws IOException {
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("search");
    out.startObject("results");
    out.field("page", 1);
    // Nothing was searched, so the totals are zero and the result collection is empty. The page
    // size is echoed from the request, 20 when absent.
    out.field("pagesize", (int) req.getParameter("pagesize", 20L));
    out.field("total-pages", 0);
    out.field("total-results", 0);
    out.startCollection("result", OutputPrinter.CollectionOption.JSON_ONLY);
    out.endCollection();
    out.endObject();
    out.endObject();
    out.flush();
  }

  @Override
  protected void finish(GeneratorRequest req, List<Index> indexes, List<Group> groups, ObvaVikQuery query,
      AllFacets facets, int facetSize, @Nullable String warning, Catalog catalog, Analyzer analyser,
      boolean addURLsFilter, GeneratorResponse res) throws IOException {
    int max = GlobalSettings.getInt("maxPageSize", 10000);
    // The requested size is clamped to the range 1 to maxPageSize before the cast to int. For
    // example, pagesize=0 gives 1, and pagesize=50000 with the default maximum gives 10000.
    int pagesize = (int) Math.min(max, Math.max(1, req.getParameter("pagesize", 20L)));
    // A page below 1, such as page=-3, becomes 1.
    int page = (int) Math.max(1, req.getParameter("page", 1L));
    // Starts as null so that the finally block only terminates results the query actually
    // returned.
    SearchResults results = null;
    UniversalPrinter out = res.getUniversalWriter();
    try {
      results = LuceneIndexQueries.query(indexes, query, new SearchPaging(page, pagesize));
      // Facets are counted before anything is written, so that a failure gives a clean error.
      facets.getFacets();
      out.startObject("search");
      out.optionalField("warning", warning);
      out.optionalField("question", query.getQuestion());
      out.optionalField("predicate", query.getPredicate());
      if (!facets.isEmpty()) facets.print(out);
      out.startObject("results");
      out.field("page", page);
      out.field("pagesize", pagesize);
      out.field("total-pages", results.getPageCount());
      out.field("total-results", results.getTotalNbOfResults());
      // getFirstHit is used below as a zero-based position in the hits array, so adding 1 makes it
      // one-based. For example, 0 is written as 1.
      out.field("first-result", results.getFirstHit() + 1);
      out.field("last-result", results.getLastHit());
      out.startCollection("result", OutputPrinter.CollectionOption.JSON_ONLY);
      ScoreDoc[] hits = results.getScoreDoc();
      // Holds the psid values of the "url" hits already written; it is used only when
      // addURLsFilter is set.
      Set<String> urls = new HashSet<>();
      for (int i = results.getFirstHit(); i < hits.length; i++) {
        Document doc = results.getDocument(hits[i].doc);
        if (doc == null) continue;
        // The same URL is in the index of each group that uses it: it is shown once.
        if (addURLsFilter && "url".equals(doc.get(GroupIndex.KIND_FIELD)) && !urls.add(doc.get("psid"))) continue;
        out.startObject("result");
        // The score is written as a string, and left out when it is NaN.
        if (!Float.isNaN(hits[i].score)) out.field("score", Float.toString(hits[i].score));
        out.startCollection("fields");
        for (IndexableField field : doc.getFields()) {
          // Names starting with '_', such as GroupIndex's _id and _kind fields, are kept out of
          // the output.
          if (field.name().startsWith("_")) continue;
          out.startObject("field");
          out.field("name", field.name());
          out.field("value", field.stringValue());
          out.endObject();
        }
        out.endCollection();
        out.endObject();
      }
      out.endCollection();
      out.endObject();
      out.endObject();
      out.flush();
    } catch (IndexException ex) {
      LOGGER.error("Failed to search", ex);
      // The message carries both the query's string form and the index exception's message.
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to run query " + query + ": " + ex.getMessage());
    } finally {
      // Runs even when writing throws IOException, so the results are always released once
      // obtained.
      if (results != null) results.terminate();
    }
  }

}

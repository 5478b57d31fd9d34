package com.obvavik.search.flint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.action.AllFacets;
import com.obvavik.search.queries.ObvaVikQuery;
import com.obvavik.search.queries.Ranges;
import com.obvavik.search.utils.SearchUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchResults;

class GroupIndexSearchTest {

  @TempDir
  Path folder;

  private GroupIndex index;

  private Catalog catalog;

  @BeforeEach
  void index() throws Exception {
    this.index = new GroupIndex("42", "acme-docs", null, this.folder.resolve("42"));
    this.catalog = Catalogs.getCatalog(this.index.getCatalog());
    for (int i = 1; i <= 25; i++) {
      Document doc = new Document();
      this.index.addField(doc, GroupIndex.ID_FIELD, "uri:" + i);
      this.index.addField(doc, "psid", String.valueOf(i));
      this.index.addField(doc, "pstype", i % 5 == 0 ? "folder" : "document");
      this.index.addField(doc, "psancestor", "/ps/acme/docs");
      this.index.addField(doc, "pstitle", "Report " + i);
      this.index.addDate(doc, "psmodifieddate", new Date(1_700_000_000_000L + i * 86_400_000L));
      this.index.addText(doc, "pscontent", i % 2 == 0 ? "The red car is fast" : "A blue boat floats");
      this.index.updateDocuments(new Term(GroupIndex.ID_FIELD, "uri:" + i), List.of(doc));
    }
  }

  @AfterEach
  void close() {
    this.index.close();
  }

  private ObvaVikQuery.Builder builder() {
    return new ObvaVikQuery.Builder().catalog(this.catalog)
        .analyser(SearchUtils.loadAnalyzer(List.of(this.index), new com.obvavik.db.model.Group()));
  }

  @Test
  void phraseFoundWithFiltersFacetsAndPaging() throws Exception {
    ObvaVikQuery query = builder().question("\"red car\"")
        .addStringFilter("psancestor", "/ps/acme/docs", BooleanClause.Occur.MUST).build();
    SearchResults page1 = LuceneIndexQueries.query(List.of(this.index), query, new SearchPaging(1, 5));
    SearchResults page3 = LuceneIndexQueries.query(List.of(this.index), query, new SearchPaging(3, 5));
    try {
      assertEquals(12, page1.getTotalNbOfResults());
      assertEquals(5, page1.documents().size());
      assertEquals(3, page1.getPageCount());
      // The last page holds the 2 remaining hits; the score documents run from the first hit.
      assertEquals(2, page3.documents().size());
      assertEquals(12, page3.getScoreDoc().length);
      List<String> ids = new ArrayList<>();
      for (Document d : page3.documents()) ids.add(d.get("psid"));
      assertTrue(ids.stream().allMatch(id -> Integer.parseInt(id) % 2 == 0));
    } finally {
      page1.terminate();
      page3.terminate();
    }
    AllFacets facets = new AllFacets(List.of(this.index), query, List.of("pstype"), 10);
    List<AllFacets.FacetTerm> terms = facets.getFacets().getFirst().terms();
    assertEquals(List.of(new AllFacets.FacetTerm("document", 10), new AllFacets.FacetTerm("folder", 2)), terms);
  }

  @Test
  void filtersOnSameFieldMatchAnyValueAndRangesNarrow() throws Exception {
    ObvaVikQuery.Builder b = builder();
    assertTrue(SearchUtils.addFilter("pstype:folder", this.catalog, b));
    assertTrue(SearchUtils.addFilter("pstype:document", this.catalog, b));
    b.addRange(Ranges.createRange("psmodifieddate:[" + "2023-11-24T00:00:00Z;]", this.catalog));
    SearchResults results = LuceneIndexQueries.query(List.of(this.index), b.build(), new SearchPaging(1, 100));
    try {
      // 1_700_000_000_000 is 2023-11-14T22:13:20Z: days 10 to 25 are on or after the 24th.
      assertEquals(16, results.getTotalNbOfResults());
    } finally {
      results.terminate();
    }
  }

  @Test
  void badQueriesRefused() {
    assertThrows(ParseException.class, () -> builder().question("title:(red").build());
    assertThrows(ParseException.class, () -> builder().predicate("psmodifieddate:[yesterday TO *]").build());
    assertThrows(IllegalArgumentException.class, () -> Ranges.createRange("psmodifieddate:2024", this.catalog));
    ObvaVikQuery.Builder b = builder();
    assertTrue(!SearchUtils.addFilter("no-colon", this.catalog, b));
  }

  @Test
  void emptyQueryIsEmpty() throws Exception {
    assertTrue(builder().question("  ").build().isEmpty());
  }

}

package com.obvavik.search.utils;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.flint.IndexAnalyzers;
import com.obvavik.search.queries.ObvaVikQuery;
import com.obvavik.search.queries.Ranges;

import java.util.List;
import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.BooleanClause;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;

/**
 * Helpers shared by the searches: the catalog of every index, analysers, filters.
 */
public final class SearchUtils {

  private SearchUtils() {
  }

  /**
   * @return the catalog that knows the fields of every index
   */
  public static Catalog getGlobalCatalog() {
    Catalog catalog = Catalogs.getCatalog(GroupIndex.GLOBAL_CATALOG);
    // The shared catalog is filled with the index field types only when it does not yet know psid,
    // which is taken as the sign they were added.
    if (catalog.getType("psid") == null) GroupIndex.FIELD_TYPES.forEach(catalog::addFieldType);
    return catalog;
  }

  /**
   * @param indexes the indexes searched
   * @param group   the group of the search
   * @return the analyser of the group's index if searched, else of the first index, else of the group's template
   */
  public static Analyzer loadAnalyzer(List<GroupIndex> indexes, Group group) {
    for (GroupIndex index : indexes) {
      // The group's own index wins even when it is not first. Objects.equals accepts a null ID.
      if (Objects.equals(group.getId(), index.getGroupId())) return index.getAnalyzer();
    }
    // When no index is searched, the analyser of the group's template is used.
    return indexes.isEmpty() ? IndexAnalyzers.getAnalyzer(GroupRule.getTemplate(group)) : indexes.getFirst().getAnalyzer();
  }

  /**
   * Adds a filter to a query: "{field}:{value}" matches one of the values given for the field,
   * "+{field}:{value}" is required and "-{field}:{value}" excluded; a value in brackets is a range
   * (see {@link Ranges}).
   *
   * @param filter  the filter
   * @param catalog the catalog of the fields
   * @param builder the query to add it to
   * @return <code>false</code> if the filter is not valid (and was not added)
   */
  public static boolean addFilter(String filter, Catalog catalog, ObvaVikQuery.Builder builder) {
    BooleanClause.Occur occur = BooleanClause.Occur.SHOULD;
    String f = filter.trim();
    if (f.startsWith("+")) {
      occur = BooleanClause.Occur.MUST;
      f = f.substring(1);
    } else if (f.startsWith("-")) {
      occur = BooleanClause.Occur.MUST_NOT;
      f = f.substring(1);
    }
    int colon = f.indexOf(':');
    // Rejected: no colon, no field before the colon, or nothing after it.
    if (colon < 1 || colon == f.length() - 1) return false;
    String field = f.substring(0, colon);
    String value = f.substring(colon + 1);
    // A bracketed value with a semicolon is a range, except when excluded: "-f:[a;b]" falls
    // through as a plain value. A range is always required, so a leading + changes nothing for it.
    if ((value.startsWith("[") || value.startsWith("{")) && value.contains(";") && occur != BooleanClause.Occur.MUST_NOT) {
      try {
        // createRange gets the filter with its sign removed.
        builder.addRange(Ranges.createRange(f, catalog));
        return true;
      } catch (IllegalArgumentException ex) {
        return false;
      }
    }
    builder.addStringFilter(field, value, occur);
    return true;
  }

}

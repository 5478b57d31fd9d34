package com.obvavik.search;

import com.obvavik.action.AllFacets;
import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.queries.ObvaVikQuery;
import com.obvavik.search.queries.Ranges;
import com.obvavik.search.utils.SearchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.SortedSetSortField;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;

/**
 * The base of the services that search the indexes of a group, and of other groups it names.
 *
 * <p>Parameters: "groups" (more groups, comma-separated, that the member can access), "type"
 * ("question", the default, or "predicate"), "question" or "predicate" (Lucene query syntax),
 * "questionfields" (the field of terms without a field, "pscontent" by default), "filters"
 * (comma-separated, '\' escapes a comma; see {@link SearchUtils#addFilter}), "ranges"
 * (comma-separated; see {@link Ranges}), "sortfields" (comma-separated, '-' before a field for
 * descending order), "facets" (comma-separated fields) and "facetsize" (20 by default).
 * A query that cannot be parsed is refused (400).
 */
public abstract class SearchBase implements Generator, SingleCheck, Cacheable {

  /** The names of the parameters that change the results. */
  private static final String[] SEARCH_PARAMETERS = {"groups", "type", "question", "predicate", "questionfields",
      "filters", "ranges", "sortfields", "facets", "facetsize", "page", "pagesize"};

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only the request's group is checked here; the groups named in "groups" are filtered by
    // access in groups().
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public @Nullable String getETag(GeneratorRequest req) throws DatabaseException {
    // The tag joins "{group id}-{index version}," for each group searched, then ",name=value" for
    // every search parameter and the subclass values, hashed with MD5. Any change to an index or a
    // parameter therefore gives a new tag.
    StringBuilder etag = new StringBuilder();
    Groups groups = groups(req);
    IndexMaster master = IndexMaster.getInstance();
    for (Group g : groups.list) {
      etag.append(g.getId()).append('-').append(master.getIndex(req.getDatabase(), g).getVersion()).append(',');
    }
    for (String name : SEARCH_PARAMETERS) {
      // An absent parameter is written with an empty value, so every tag lists the same names in
      // the same order.
      etag.append(',').append(name).append('=').append(req.getParameter(name, ""));
    }
    addETagValues(req, etag);
    return MD5.hash(etag.toString());
  }

  @Override
  public final void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Database db = req.getDatabase();
    Groups groups = groups(req);
    // The list is empty when the request has no group and none of the named groups could be
    // searched. The refusal is added to the 400 message.
    if (groups.list.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "No group to search" + (groups.warning == null ? "" : ": " + groups.warning));
      return;
    }
    IndexMaster master = IndexMaster.getInstance();
    List<GroupIndex> existing = new ArrayList<>();
    for (Group g : groups.list) {
      GroupIndex index = master.getIndex(db, g);
      // A group whose index does not exist yet is left out of the search and is not an error.
      if (index.exists()) existing.add(index);
    }
    if (existing.isEmpty()) {
      finishNoIndexes(req, res);
      return;
    }
    // The request's own group comes first when there is one. The catalog, however, is taken from
    // the first index that exists, which can belong to another group.
    Group group = groups.list.getFirst();
    Catalog catalog = Catalogs.getCatalog(existing.getFirst().getCatalog());
    Analyzer analyser = SearchUtils.loadAnalyzer(existing, group);
    ObvaVikQuery.Builder builder = new ObvaVikQuery.Builder().catalog(catalog).analyser(analyser)
        .defaultField(req.getParameter("questionfields", "pscontent"));
    // Any type other than "predicate" is run as a question search.
    if ("predicate".equals(req.getParameter("type", "question"))) {
      if (!supportPredicate()) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Predicate searches are not supported by this service");
        return;
      }
      builder.predicate(req.getParameter("predicate"));
    } else {
      builder.question(req.getParameter("question"));
    }
    // Each filter is checked in turn, and the first one that is not valid stops the request with a
    // 400.
    for (String filter : Strings.split(req.getParameter("filters", ""), ',', '\\')) {
      if (!SearchUtils.addFilter(filter, catalog, builder)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid filter " + filter + ": use field:value");
        return;
      }
    }
    try {
      // Ranges are split on every comma with no escape. The message of a range that is not valid
      // becomes the text of the 400.
      for (String range : Strings.split(req.getParameter("ranges", ""), ',')) {
        builder.addRange(Ranges.createRange(range, catalog));
      }
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
      return;
    }
    // addSort has already set the error when it returns false.
    if (!addSort(req, res, catalog, builder)) return;
    ObvaVikQuery query;
    try {
      // The question or predicate is parsed here, so syntax errors are reported as 400 rather than
      // as server errors.
      query = builder.build();
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid query: " + ex.getMessage());
      return;
    }
    // A facetsize below 1 becomes 1. The page parameters are left to the subclass.
    int facetSize = (int) Math.max(1, req.getParameter("facetsize", 20L));
    List<String> fields = Arrays.asList(Strings.split(req.getParameter("facets", ""), ','));
    List<Index> indexes = new ArrayList<>(existing);
    AllFacets facets = new AllFacets(indexes, query, fields, facetSize);
    // External URLs are in the index of each group that uses them: with several groups they repeat.
    boolean addURLsFilter = indexes.size() > 1;
    finish(req, indexes, groups.list, query, facets, facetSize, groups.warning, catalog, analyser, addURLsFilter, res);
  }

  /**
   * Called when none of the groups searched has an index yet.
   *
   * @param req the request
   * @param res the response
   * @throws IOException if the response cannot be written
   */
  protected abstract void finishNoIndexes(GeneratorRequest req, GeneratorResponse res) throws IOException;

  /**
   * Runs the query and writes the response.
   *
   * @param req           the request
   * @param indexes       the indexes to search (those that exist)
   * @param groups        the groups searched
   * @param query         the query
   * @param facets        the facets asked for (counted when first read)
   * @param facetSize     the largest number of values per facet
   * @param warning       what could not be searched, or null
   * @param catalog       the catalog of the fields
   * @param analyser      the analyser of the indexes
   * @param addURLsFilter <code>true</code> if the same external URL can be found in several indexes
   * @param res           the response
   * @throws IOException if the response cannot be written
   */
  protected abstract void finish(GeneratorRequest req, List<Index> indexes, List<Group> groups, ObvaVikQuery query,
      AllFacets facets, int facetSize, @Nullable String warning, Catalog catalog, Analyzer analyser,
      boolean addURLsFilter, GeneratorResponse res) throws IOException;

  /**
   * Adds to the entity tag the parameters of the subclass that change the response.
   *
   * @param req  the request
   * @param etag the entity tag so far
   */
  protected void addETagValues(GeneratorRequest req, StringBuilder etag) {
  }

  /**
   * Sets the order of the results from the parameter "sortfields": fields separated by commas, each
   * with '-' before it for descending order; only single values, dates and numbers can be sorted.
   *
   * @param req     the request
   * @param res     the response, for the error
   * @param catalog the catalog of the fields
   * @param builder the query
   * @return <code>false</code> if the sort is not valid (the error is set)
   */
  protected boolean addSort(GeneratorRequest req, GeneratorResponse res, Catalog catalog, ObvaVikQuery.Builder builder) {
    // A leading '+' is accepted and removed. "-pssize,pstitle" sorts by size in descending order,
    // then by title. Earlier fields take priority.
    String[] names = Strings.split(req.getParameter("sortfields", ""), ',');
    if (names.length == 0) return true;
    List<SortField> fields = new ArrayList<>();
    for (String name : names) {
      boolean reverse = name.startsWith("-");
      String field = reverse || name.startsWith("+") ? name.substring(1) : name;
      Catalog.Type type = catalog.getType(field);
      if (type == Catalog.Type.DATE || type == Catalog.Type.NUMBER) {
        // Dates and numbers sort as longs, matching the SortedNumericDocValuesField that
        // GroupIndex writes for them.
        fields.add(new SortedNumericSortField(field, SortField.Type.LONG, reverse));
      } else if (type == Catalog.Type.STRING) {
        // Strings sort on the SortedSetDocValuesField that GroupIndex writes. Text fields have no
        // doc values, so they are refused below.
        fields.add(new SortedSetSortField(field, reverse));
      } else if ("score".equals(field)) {
        fields.add(new SortField(null, SortField.Type.SCORE, reverse));
      } else {
        res.setError(GeneratorStatus.BAD_REQUEST, "Results cannot be sorted by " + field);
        return false;
      }
    }
    builder.sort(new Sort(fields.toArray(new SortField[0])));
    return true;
  }

  /**
   * @return <code>true</code> if the service takes predicate searches
   */
  protected boolean supportPredicate() {
    return true;
  }

  /**
   * The groups of the request and those named in "groups" that the member can access.
   */
  private static Groups groups(GeneratorRequest req) throws DatabaseException {
    // A named group is refused when it is unknown, when there is no member, or when the member has
    // no access to it. A group named twice, or the request's own group named again, is added only
    // once.
    List<Group> list = new ArrayList<>();
    List<String> refused = new ArrayList<>();
    Group group = req.getGroup();
    if (group != null) list.add(group);
    String[] names = Strings.split(req.getParameter("groups", ""), ',');
    Member member = req.getMember();
    // Member details are loaded only when groups are named and a member is logged in.
    UserDetails details = names.length == 0 || member == null ? null
        : new UserDetailsManager().get(req.getDatabase(), member.getId());
    for (String name : names) {
      Group g = DatabaseQuery.getGroupByName(req.getDatabase(), name);
      if (g != null && details != null && GroupRule.userHasAccess(g, details)) {
        // Duplicates are found by group ID.
        if (list.stream().noneMatch(x -> x.getId().equals(g.getId()))) list.add(g);
      } else {
        refused.add(name);
      }
    }
    return new Groups(list, refused.isEmpty() ? null : "Unable to search groups " + String.join(", ", refused));
  }

  /**
   * The groups to search, and what could not be searched.
   */
  private record Groups(List<Group> list, @Nullable String warning) {
  }

}

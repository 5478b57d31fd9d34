/*
 * Runs a batch action on every hit of a search instead of on an explicit ID list, by overriding
 * the SearchBase hooks. finish receives the built query and indexes, creates the processor,
 * gathers numeric IDs from the hits, passes them to ActionProcessor.execute, and writes either the
 * publisher response or the started thread; finishNoIndexes only echoes the request. The number of
 * hits is capped by the maxPageSize global setting, and each hit's type must suit the object
 * parameter. The ETag covers the action parameters, and sorting and predicates are turned off.
 */
package com.obvavik.action;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Group;
import com.obvavik.search.SearchBase;
import com.obvavik.search.queries.ObvaVikQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.ScoreDoc;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A batch action applied to search results.
 */
@Requires(member=true, group=true, parameters={"object", "action"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class RunBatchActionOnSearchResults extends SearchBase {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(RunBatchActionOnSearchResults.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new ViewGroupCheck(req.getGroup()));
  }

  /**
   * Post results, nothing to process
   */
  @Override
  protected void finishNoIndexes(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Determine the object to be performed
    String object = req.getParameter(StandardParameters.object);

    // Determine the object performing the batch action
    String action = req.getParameter(StandardParameters.action);

    // The @Requires annotation lists object and action, and the assert only runs when assertions
    // are enabled.
    assert object != null && action != null;
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("batch-action");
    out.field("name", action);
    out.field("object", object);
    // An empty indexes field tells the client that no search ran; no processor is created and no
    // action is executed on this path.
    out.field("indexes", "");
    out.endObject();
    out.flush();
  }

  /**
   * <p>Post results
   */
  @Override
  protected void finish(GeneratorRequest req, List<Index> indexes, List<Group> groups, ObvaVikQuery query,
      AllFacets facets, int facetSize, String warning, Catalog catalog, Analyzer analyser,
      boolean addURLsFilter, GeneratorResponse res) throws IOException {
    // Determine the object to be performed
    String object = req.getParameter(StandardParameters.object);

    // Determine the object performing the batch action
    String action = req.getParameter(StandardParameters.action);

    // Determine the processor
    assert object != null && action != null;
    // The processor is built before the search, so an unknown object or action is reported by
    // createProcessor without running the query.
    ActionProcessor<? extends DBObject> processor = ActionUtils.createProcessor(req, res);
    if (processor == null) {
      // Error already set
      return;
    }

    // Now run the query to get the IDs
    int max = GlobalSettings.getInt("maxPageSize", 10000);
    Collection<Long> ids = new ArrayList<>();
    SearchResults results = null;
    try {
      // An empty query leaves ids empty, which is then reported as "No results found".
      if (!query.isEmpty()) {
        // The page holds up to max + 1 hits, but the check uses the total count; with the default
        // max of 10000, a total of 10001 rejects the whole batch rather than truncating it.
        results = LuceneIndexQueries.query(indexes, query, new SearchPaging(1, max + 1));
        if (results.getTotalNbOfResults() > max) {
          res.setError(GeneratorStatus.BAD_REQUEST, "Too many results (more than maxPageSize global property: " + max + ")");
          return;
        }
        // special handling for tasks
        List<String> filtersParam = Arrays.asList(Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\'));
        // The filters are split on commas with backslash as escape; with a task type filter, a
        // hit's pstaskdefinitionid replaces its psid when present.
        boolean tasks = filtersParam.contains("pstype:task") || filtersParam.contains("+pstype:task");
        for (ScoreDoc doc : results.getScoreDoc()) {
          Document result = results.getDocument(doc.doc);
          if (result != null) {
            String id = result.get("psid");
            if (tasks) {
              String defid = result.get("pstaskdefinitionid");
              if (defid != null) {
                id = defid;
              }
            }
            String type = result.get("pstype");
            // For uri, only document, url and folder hits are allowed, and for xlink only task and
            // comment; a null type also fails, and a single mismatching hit rejects the whole
            // request.
            if (("uri".equals(object) && !"document".equals(type) && !"url".equals(type) && !"folder".equals(type)) ||
                ("xlink".equals(object) && !"task".equals(type) && !"comment".equals(type))) {
              LOGGER.warn("Search result {} with type {} does not match object {}", id, type, object);
              res.setError(GeneratorStatus.BAD_REQUEST, "Search result " + id + " with type " + type + " does not match object " + object);
              return;
            }
            // Hits whose ID is not all digits are logged and skipped instead of failing the
            // request.
            if (Strings.isDigits(id)) {
              ids.add(Long.valueOf(id));
            } else {
              LOGGER.warn("Ignoring search result with invalid id {}", id);
            }
          }
        }
      }
    } catch (IndexException ex) {
      LOGGER.error("Failed to search index", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to run query " + query + ": " + ex.getMessage());
      return;
    } finally {
      // The results are terminated whether the loop finished, returned early with an error, or the
      // search threw.
      if (results != null) {
        results.terminate();
      }
    }

    if (ids.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "No results found");
      return;
    }

    // If execute finds disallowed IDs, it returns before starting any thread or publisher, and it
    // may stop collecting after more than 10 of them, so the list can be partial.
    ActionProcessor.ActionResult result;
    try {
      result = processor.execute(ids.toArray(new Long[0]));
    } catch (ActionException ex) {
      // The exception's client-error flag chooses between BAD_REQUEST and SERVER_ERROR.
      res.setError(ex.isClientError() ? GeneratorStatus.BAD_REQUEST : GeneratorStatus.SERVER_ERROR,
          ex.getMessage());
      return;
    }

    Collection<Long> forbidden = result.getDisallowed();
    if (!forbidden.isEmpty()) {
      // For example, if IDs 4 and 9 are disallowed, the message is "Forbidden for 2 objects: 4,
      // 9".
      String msg = "Forbidden for " + forbidden.size() + " object" + (forbidden.size() == 1 ? "" : "s") + ": " +
          forbidden.stream()
          .map(Object::toString)
          .collect(Collectors.joining(", "));
      // TODO could set error code in exception
      res.setError(GeneratorStatus.FORBIDDEN, msg);
      return;
    }

    // Got here - everything OK
    UniversalPrinter out = res.getUniversalWriter();
    // The ids field echoes the IDs gathered from the search, joined by commas, since this request
    // has no ids parameter.
    out.startObject("batch-action");
    // the name of the batched action
    out.field("name", action);
    // the object to batch
    out.field("object", object);
    // the data value
    out.field("ids", ids.stream()
        .map(Object::toString)
        .collect(Collectors.joining(",")));
    // send the processor back to the browser
    if (result.getPublisherResponse() != null) {
      // A publisher response is written first if present; otherwise the started thread prints its
      // own fields.
      out.field("publisherxml", result.getPublisherResponse(), OutputPrinter.FieldOption.XML_COPY);
    } else if (result.getThread() != null) {
      result.getThread().print(out);
    }

    // Finish the XML response
    out.endObject();
    out.flush();
    // Set the final status
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  /**
   * <p>Adds the action and object parameters, and those prefixed with "action.", to the ETag.
   */
  @Override
  protected void addETagValues(GeneratorRequest req, StringBuilder etag) {
    // The object and action parameters, and every parameter prefixed with "action.", go into the
    // ETag, so changing any of them changes the ETag.
    for (Map.Entry<String, String> param : req.getParameters().entrySet()) {
      String pname = param.getKey();
      if (StandardParameters.action.getName().equals(pname) || StandardParameters.object.getName().equals(pname) || param.getKey().startsWith("action.")) {
        etag.append(',').append(pname).append('=').append(param.getValue());
      }
    }
  }

/**
   * <p>No sorting for batch actions.
   *
   * @return true (not an error);
   */
  @Override
  protected boolean addSort(GeneratorRequest req, GeneratorResponse res, Catalog catalog, ObvaVikQuery.Builder builder) {
    // Returning true means success without adding a sort; order does not matter because every hit
    // is used.
    return true;
  }

  @Override
  protected boolean supportPredicate() {
    // Predicates are turned off for this search.
    return false;
  }

}

/*
 * Starts a background scan of the PSML documents beneath a folder for a search term, and replies
 * with a reference to that scan. process checks the folder and group, then builds a
 * PSMLContentMatchThread that carries the term and the case-sensitive, word and regex flags. It
 * loads the thread with URI ids and only then hands it to ProcessManager. canUseIndex decides
 * where those ids come from: listMatchingDescendants narrows them with a phrase search on the
 * group index, while listDescendants lists every non-folder PSML URI under the folder path from
 * the database. Either way, the thread receives the same term and flags.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.queries.ObvaVikQuery;
import com.obvavik.search.utils.SearchUtils;
import com.obvavik.thread.PSMLContentMatchThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.query.SearchResults;
import org.slf4j.LoggerFactory;

/**
 * Scan all the PSML content files under a folder to match specific strings. The scan is done in 
 * background.
 * 
 * By default the search is case sensitive and not done as a word value only.
 */
@Requires(group = true, member = true, uri = true, parameters="term")
@PublicAPI
public final class MatchPSMLContentFolder implements Generator, MultipleCheck {

  /**
   * Requires the user has <code>Editor</code> privileges on the group.
   */
  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) {
    // Builds two checks: one on the requesting member, and an edit check tied to both the group
    // and the requested folder URI.
    Group group = req.getGroup();
    List<PermissionCheck> checks = new ArrayList<>();
    checks.add(new ViewMemberCheck(req.getMember()));
    checks.add(new EditURICheck(group, req.getURI()));
    return checks;
  }

  /**
   * Processing request via ObvaVik.
   *
   * @param req  The generator request
   * @param res  The response for the generator
   *
   * @throws IOException if there is a problem writing response
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // get information
    Member member = req.getMember();
    URI folder = req.getURI();
    Group group = req.getGroup();
    assert member != null && group != null && folder != null;

    // the URI should be a folder
    if (folder == null || !"folder".equals(folder.getType())) {
      // Any URI whose type is not folder is rejected here, before a thread is created.
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NOT_A_FOLDER);
      return;
    }

    // The group is not a project
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, group.getName() + " is a project");
      return;
    }

    String term = req.getParameter(StandardParameters.term);
    // When the parameters are absent, the scan defaults to case-sensitive, literal and not
    // whole-word; the regex flag is inverted into setLiteral below.
    boolean caseSensitive = req.getParameter("case-sensitive", true);
    boolean isRegex = req.getParameter("regex", false);
    boolean isWord = req.getParameter("word", false);

    assert term != null;

    // create thread
    PSMLContentMatchThread thread = PSMLContentMatchThread.newInstance(member.getUsername(), group, term);
    thread.setCaseSensitive(caseSensitive);
    thread.setWord(isWord);
    thread.setLiteral(!isRegex);

    // The folder is recorded by both path and id among the thread's result attributes, so results
    // can be traced back to it.
    thread.setResultAttribute("folder", folder.getPath());
    thread.setResultAttribute("folderuri", folder.getId().toString());

    String path = folder.getPath();
    if (!path.endsWith("/")) {
      path += "/";
    }

    // The index route is taken only when canUseIndex accepts the term; otherwise every PSML
    // descendant is listed and the thread scans them all.
    try {
      // add all the urids we need to process
      Collection<Long> documents = canUseIndex(isWord, term) ?
          listMatchingDescendants(req.getDatabase(), group, folder, term) :
          listDescendants(req.getDatabase(), folder);

      boolean foundOne = false;
      for (Long doc : documents) {
        thread.addURI(doc);
        foundOne = true;
      }

      // An empty list ends the request with BAD_REQUEST, and the thread is never started.
      if (!foundOne) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_URIS_TO_PROCESS, "No documents to search!");
        return;
      }
    } catch (QueryFailedException | IndexException | ParseException ex) {
      // Database, index and query-syntax failures are all reported as SERVER_ERROR with the
      // exception message, and no thread is started.
      LoggerFactory.getLogger(MatchPSMLContentFolder.class).error("Failed to load documents", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load documents in folder: " + ex.getMessage());
      return;
    }

    // start
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    // write out the reference to the process
    UniversalPrinter out = res.getUniversalWriter();
    // The reference is written after start, and ACCEPTED tells the caller that the scan continues
    // in the background.
    out.startObject("folder-scan");
    thread.print(out);
    out.endObject();

    // all done
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  /**
   * Asks the group's index for PSML documents whose pscontent matches the search string and whose
   * psancestor is the folder path, and returns their psid values. The double quotes are phrase
   * syntax in the Lucene classic query parser, whose ParseException this method declares.
   */
  private List<Long> listMatchingDescendants(Database db, Group group, URI folder, String searchString)
      throws ParseException, IndexException {

    Catalog catalog = SearchUtils.getGlobalCatalog();
    GroupIndex index = IndexMaster.getInstance().getIndex(db, group);
    Analyzer analyser = SearchUtils.loadAnalyzer(Collections.singletonList(index), group);

    ObvaVikQuery query = new ObvaVikQuery.Builder()
        .catalog(catalog)
        .analyser(analyser)
        .question("\"" + searchString + "\"")
        .defaultField("pscontent")
        .addStringFilter("pstype", "document", BooleanClause.Occur.MUST)
        .addStringFilter("psmediatype", "application/vnd.obvavik.psml+xml", BooleanClause.Occur.MUST)
        .addStringFilter("psancestor", folder.getPath(), BooleanClause.Occur.MUST)
        .build();

    SearchResults results = IndexMaster.getInstance().search(db, group, query, 10_000, 1);

    // The list is presized from getLastHit, and each hit's psid field is parsed as a long URI id.
    List<Long> ids = new ArrayList<>(results.getLastHit());
    for (Document r : results.documents()) {
      ids.add(Long.parseLong(r.getField("psid").stringValue()));
    }
    return ids;
  }

  /**
   * Lists PSML URIs under the folder by its scheme, host, port and path, drops folder entries and
   * keeps their ids. For example, a folder at /docs is queried with the subpath /docs/.
   */
  private List<Long> listDescendants(Database db, URI folder) throws QueryFailedException {
    // list of URI to process
    String mediatype = "application/vnd.obvavik.psml+xml";
    String path = folder.getPath();
    if (!path.endsWith("/")) {
      path += "/";
    }

    return DatabaseQuery.getURIsBySchemeHostPortSubpathMediaDocumentType(db,
            folder.getScheme(), folder.getHost().getName(), folder.getPort(), path, mediatype, null)
        .stream()
        .filter(f -> !"folder".equals(f.getType()))
        .map(URI::getId)
        .toList();
  }

  /**
   * Accepts only whole-word searches made of lowercase a-z and whitespace in which no word is in
   * Lucene's English stop-word set. For example, "quick fox" passes; "Quick fox" fails on the
   * capital, "the fox" fails on "the", and any search with word off returns false at once.
   */
  boolean canUseIndex(boolean isWord, String searchString) {
    if (!isWord || searchString.matches("(?s).*[^a-z\\s].*")) return false;
    // split the search string into terms, need to handle multiple space
    String[] terms = searchString.split("\\s+");
    for (String term: terms) {
     if (EnglishAnalyzer.ENGLISH_STOP_WORDS_SET.contains(term)) return false;
    }
    return true;
  }

}

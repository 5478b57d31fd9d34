/*
 * Starts a background scan of the PSML content of the documents in one of the group's
 * publications, and replies with a reference to the scan. process looks up the publication by its
 * id within the group. It then configures a PSMLContentMatchThread with the term and the
 * case-sensitive, word and regex flags, loads it with URI ids and hands it to ProcessManager.
 * canUseIndex chooses the source of those ids: listMatchingDocuments runs a phrase search on the
 * group index filtered by the publication id, while listDocuments takes the URIs the database
 * links to the publication's XLink and keeps those belonging to the group.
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
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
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
 * Scan the PSML content of the documents in a publication to match a specific string.
 * The scan is done in background.
 *
 **/
@Requires(group = true, member = true, parameters = {"term", "publicationid"})
@PublicAPI
public final class MatchPSMLContentPublication implements Generator, MultipleCheck {

  /**
   * Requires the user has <code>Editor</code> privileges on the group.
   */
  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) {
    // Builds two checks: one on the requesting member, and an edit check built from the group
    // alone, since this request carries no URI.
    Group group = req.getGroup();
    List<PermissionCheck> checks = new ArrayList<>();
    checks.add(new ViewMemberCheck(req.getMember()));
    checks.add(new EditURICheck(group));
    return checks;
  }

  /**
   * Processing request via ObvaVik.
   *
   * @param req  The generator request
   * @param res  The response for the generator
   *
   * @throws IOException if there is an IO problem
   * @throws DatabaseException if there is a problem with the database
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    // get information
    Database db = req.getDatabase();
    Member member = req.getMember();
    Group group = req.getGroup();
    assert group != null && member != null;

    // The group is not a project
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, group.getName() + " is a project");
      return;
    }

    // the publication ID
    String  pubid      = req.getParameter(StandardParameters.publicationid);
    assert  pubid != null;

    // The publication must be found within this group; otherwise the request ends with NOT_FOUND
    // before any thread is made.
    Publication pub = Publications.getPublicationByPublicationIDGroup(db, pubid, group);
    if (pub == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Publication not found with ID: " + pubid);
      return;
    }
    // The publication's XLink is the key listDocuments uses to find the publication's URIs.
    XLink pub_xlink =  DatabaseQuery.getXLinkById(db, pub.getXLinkId());

    String  term  = req.getParameter(StandardParameters.term);
    // When the parameters are absent, the scan defaults to case-sensitive, literal and not
    // whole-word; regex is inverted into setLiteral below.
    boolean caseSensitive = req.getParameter("case-sensitive", true);
    boolean isRegex = req.getParameter("regex", false);
    boolean isWord = req.getParameter("word", false);

    assert term != null;

    // create thread
    PSMLContentMatchThread thread = PSMLContentMatchThread.newInstance(member.getUsername(), group, term);
    thread.setCaseSensitive(caseSensitive);
    thread.setWord(isWord);
    thread.setLiteral(!isRegex);

    // Stores the publication id among the thread's result attributes, so results can be traced
    // back to the publication.
    thread.setResultAttribute("publicationid", pubid);

    // The index route is taken only when canUseIndex accepts the term; otherwise every URI linked
    // to the XLink is checked for group membership and passed on.
    try {
      // add all the urids we need to process
      Collection<Long> documents = canUseIndex(isWord, term) ?
          listMatchingDocuments(db, group, pubid, term) :
          listDocuments(db, group, pub_xlink);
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
      LoggerFactory.getLogger(MatchPSMLContentPublication.class).error("Failed to load documents", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load documents in publication: " + ex.getMessage());
      return;
    }

    // start
    ProcessManager manager = ProcessManager.getInstance();
    // Starts the thread only after every URI id has been added to it.
    manager.start(thread);

    // write out the reference to the process
    UniversalPrinter out = res.getUniversalWriter();
    // The reference is written after start, and ACCEPTED tells the caller that the scan continues
    // in the background.
    out.startObject("publication-scan");
    thread.print(out);
    out.endObject();

    // all done
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  // Searches the group index for entries of pstype document whose pspublicationid equals the given
  // id and whose pscontent matches the quoted term as a phrase, then returns their psid values.
  private List<Long> listMatchingDocuments(Database db, Group group, String pubid, String searchString)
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
        .addStringFilter("pspublicationid", pubid, BooleanClause.Occur.MUST)
        .build();

    SearchResults results = IndexMaster.getInstance().search(db, group, query, 10_000, 1);

    // The list is presized from getLastHit, and each hit's psid field is parsed as a long URI id.
    List<Long> ids = new ArrayList<>(results.getLastHit());
    for (Document r : results.documents()) {
      ids.add(Long.parseLong(r.getField("psid").stringValue()));
    }
    return ids;
  }

  // Keeps only the URIs that URIRule.belongsToGroup reports as part of the group, checked by group
  // name; any others are left out without an error.
  private List<Long> listDocuments(Database db, Group group, XLink pub_xlink) throws DatabaseException {
    Collection<URI> uris =  DatabaseQuery.getURIsForPublication(db, pub_xlink);
    List<Long> uriids = new ArrayList<>();
    for (URI uri : uris)
    if (URIRule.belongsToGroup(db, uri.getId(), group.getName()))
      uriids.add(uri.getId());

    return uriids;
  }

  // Whole-word searches pass only if the entire string is lowercase a-z and whitespace and no word
  // is an English stop word. For example, "red car" passes, "red-car" fails on the hyphen, and "a
  // car" fails on "a".
  boolean canUseIndex(boolean isWord, String searchString) {
    if (!isWord || !searchString.matches("[a-z\\s]*")) return false;
    // split the search string into terms, need to handle multiple space
    String[] terms = searchString.split("\\s+");
    for (String term: terms) {
      if (EnglishAnalyzer.ENGLISH_STOP_WORDS_SET.contains(term)) return false;
    }
    return true;
  }

}

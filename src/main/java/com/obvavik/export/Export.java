/*
 * Resolves an export request to a set of documents and runs an export thread over them. The same
 * resolution, retrieveURIs, runs twice: once from getPermissionChecks with no response, so
 * failures are only logged and folders are not expanded, and once from process, which writes
 * errors to the response and expands folders through filterURIs. That second pass feeds the URI
 * IDs and request options into an ExportThread. Small sets run inline in the request transaction
 * and larger ones run in the background, and the thread's status is always written as XML.
 */
package com.obvavik.export;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.queries.ObvaVikQuery;
import com.obvavik.search.queries.Ranges;
import com.obvavik.search.utils.SearchUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.ScoreDoc;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This web generator exports a document or a group of documents.
 *
 * <p>The following parameters are understood by this class:
 *
 * <ul>
 *   <li>path - the folder to export, or
 *   <li>uri - the document to export, or
 *   <li>uris - the comma-separated IDs of the documents to export (requires context)
 *   <li>context - the context folder, required if using groups without group URI
 *   <li>group - the group name, required if using contexts
 *   <li>version or release - the version of the documents
 *   <li>compare - compare to the given version
 * </ul>
 *
 */
@Requires(member=true)
public final class Export implements MultipleCheck, Generator {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Export.class);

  /**
   * Separator for the 'uris' parameter. An empty 'uris' value still splits into one empty ID,
   * which then fails to parse and gives a BAD_REQUEST.
   */
  private static final String COMMA = ",";

  /**
   * Threshold between inline and background export, also passed to processURIs as its limit. With
   * 20 URIs the export starts inline; with 21 it goes straight to the background.
   */
  private static final int SYNCHRONOUS_MAX_URI = 20;

  /**
   * {@inheritDoc}
   */
  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) {
    // The member is required by the Requires annotation, so it is only asserted here.
    Member member = req.getMember();
    assert member != null;
    boolean showArchived = false;
    UserDetails userDetails = new UserDetailsManager().get(req.getDatabase(), member.getId(), showArchived);
    // Resolves in permission mode with a null response, so errors are logged rather than written,
    // and folders and group URIs yield their own URI instead of their contents.
    ExportDetails details = retrieveURIs(req, null, userDetails, true);
    List<PermissionCheck> checks = new ArrayList<>();
    checks.add(new ViewMemberCheck(req.getMember()));
    // A failed resolution still leaves the member check in place; NoCheck only fills the slot that
    // would hold the document checks.
    if (details == null) {
      checks.add(new NoCheck());
    } else if (details.groupURI != null) {
      // A group URI is checked as one unit instead of per document, because permission mode never
      // expands it into documents.
      checks.add(new ViewURICheck(details.groupURI));
    } else if (!details.allURIs.isEmpty()) {
      // Check each URI when there is no group URI
      for (URI uri : details.allURIs) {
        // With 'context' and 'group' but no path or uris, allURIs is empty and no URI check is
        // added, leaving only the member and group checks.
        checks.add(new ViewURICheck(uri));
      }
    }
    // The group comes from the request or is derived from a URI. The details field allows null, so
    // this check may receive null.
    if (details != null) {
      checks.add(new ViewGroupCheck(details.group));
    }
    // Checks are in a fixed order: the member check first, then the document checks, then the
    // group check.
    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Get the list of URI
    Member member = req.getMember();
    // The same database handle is used for resolution, the folder probe and the inline export.
    Database db = req.getDatabase();
    assert member != null;
    // We need the list of details to know what URIs to export
    boolean showArchived = false;
    // The user details are needed to derive a group when the request names none.
    UserDetails userDetails = new UserDetailsManager().get(db, member.getId(), showArchived);
    // Resolves again, this time writing errors to the response and expanding folders and group
    // URIs into their documents.
    ExportDetails details = retrieveURIs(req, res, userDetails, false);
    // A null result means an error status has already been set on the response.
    if (details == null) return;
    // Check if independent folders required
    int independent = checkIndependentFolders(db, req, res, details.context);
    // Stops here so no thread is created after a database failure.
    if (independent == -1) return;

    // create the thread
    ExportThread thread = new ExportThread(member.getUsername(), details.group, details.context, userDetails);
    // Set the export settings
    String types = req.getParameter(StandardParameters.xref_types);
    // Depths default to 0. Types are lowercased and split on commas, so "Link,Embed" becomes
    // ["link","embed"]; a missing value stays null.
    thread.setXRefFilter(
        (int)req.getParameter(StandardParameters.forward_depth, 0L),
        (int)req.getParameter(StandardParameters.reverse_depth, 0L),
         types == null? null : types.toLowerCase().split(","));
    // Set the export settings
    thread.setRelease(req.getParameter(StandardParameters.version, req.getParameter(StandardParameters.release)));
    // The 'version' parameter wins over 'release' when both are sent.
    thread.setCompare(req.getParameter(StandardParameters.compare));
    // Position defaults to 1 when no position parameter is given.
    thread.setPublication(req.getParameter(StandardParameters.publicationid),
                            req.getParameter(StandardParameters.process_publication, false),
                            (int) req.getParameter(StandardParameters.position, 1L));

    // URL options
    thread.setAllUrls(req.getParameter(StandardParameters.allurls, false));

    // metadata only
    thread.setMetadataOnly(req.getParameter(StandardParameters.metadata_only, false),
                           req.getParameter(StandardParameters.binary_metadata_only,
                               req.getParameter(StandardParameters.image_metadata_only, false)));
    // Cross references between publications are off unless requested.
    thread.setInterpublicationXrefs(req.getParameter(StandardParameters.interpublication_xrefs, false));
    // Set the independent folder
    thread.setIndependent(independent);
    // Set if we load images
    thread.setLoadDetails(req.getParameter(StandardParameters.load_images, req.getParameter(StandardParameters.resolve_images, true)),
                          req.getParameter(StandardParameters.load_alternates, false));
    // Compared as an exact string, so any value other than "true", including "TRUE", turns
    // fail-on-error off; an absent parameter keeps it on.
    thread.setFailOnError("true".equals(req.getParameter(StandardParameters.fail_on_error, "true")));

    // Create export thread, feed it the URI ids to copy
    // and name it appropriately
    // Build a list of URI ids to export
    for (URI uri : details.allURIs) {
      // Only IDs are handed over; the thread reloads whatever it needs.
      thread.addURIToExport(uri.getId());
    }

    // One document names the process after its decoded path, such as "Export of /docs/a.xml";
    // otherwise it uses the count, such as "Export of 35 documents".
    if (details.allURIs.size() == 1) {
      thread.setName("Export of " + details.allURIs.iterator().next().getDecodedPath());
    } else {
      thread.setName("Export of " + details.allURIs.size() + " documents");
    }

    // start the process, synchronously when there are only a few URIs
    ProcessManager manager = ProcessManager.getInstance();
    // Large sets skip the inline attempt and report ACCEPTED at once.
    if (details.allURIs.size() > SYNCHRONOUS_MAX_URI) {
      manager.start(thread);
      res.setStatus(GeneratorStatus.ACCEPTED);
    } else {
      // Registered with the manager before running inline, so its state is tracked while it
      // processes within the request transaction.
      manager.prepareForStart(thread, true);
      // Runs inline on the request's own database and transaction, with the threshold as the
      // limit.
      boolean shouldKeepGoing = thread.processURIs(req.getDatabase(), req.getTransaction(), SYNCHRONOUS_MAX_URI);
      // When processURIs reports more work, the thread is handed to the manager at normal priority
      // and the request reports ACCEPTED.
      if (shouldKeepGoing) {
        manager.execute(thread, false); // not of high priority
        res.setStatus(GeneratorStatus.ACCEPTED);
      } else {
        // An error becomes BAD_REQUEST. A cancellation without an error keeps the default status.
        if (thread.hasError()) {
          res.setStatus(GeneratorStatus.BAD_REQUEST);
        }
        if (thread.hasError() || thread.wasCancelled()) {
          // On error or cancellation, the request transaction is aborted so the inline work is not
          // committed with it.
          req.getTransaction().abort();
        }
      }
      // remove the thread from ProcessManager if it has finished
      manager.clearIfFinished(thread.getThreadID());
    }
    // detail status
    XMLWriter xml = res.getXMLWriter();
    // Reached on every path that created a thread, so the response always carries its detail
    // status.
    thread.toXML(xml);
  }

  /**
   * Probes for the first free pair of folder names under the context. With context "/a/b", slot 1
   * tests "/a/b/local" and "/a/b/external", and slot 2 tests "/a/b/local2" and "/a/b/external2".
   */
  private int checkIndependentFolders(Database db, GeneratorRequest req, GeneratorResponse res,
      String context) {
    int independent = 0;
    // Without the 'independent' flag the probe is skipped and 0 is returned.
    if (req.getParameter(StandardParameters.independent, false)) {
      // The host parameter defaults to the request's host name, as in retrieveURIs, so both look
      // in the same place.
      String host = req.getParameter(StandardParameters.host, req.getHostName());
      String scheme = Settings.getDocumentScheme();
      int port = Settings.getDocumentPort();
      // Try 100 different local and external folders
      for (int i = 1; i <= 100; i++) {
        String path1 = context + "/local" + (i == 1 ? "" : i);
        String path2 = context + "/external" + (i == 1 ? "" : i);
        try {
          URI uri1 = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, RuleUtils.urlEncodeFilepath(path1));
          URI uri2 = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, RuleUtils.urlEncodeFilepath(path2));
          // A slot is taken only when both its local and its external folder are absent; one
          // existing folder moves the search to the next number.
          if (uri1 == null && uri2 == null) {
            independent = i;
            break;
          }
        } catch (QueryFailedException ex) {
          serverError("Failed to load URI with scheme " + scheme + ", host " + host + ", port " + port
              + " and path " + path1 + " or path " + path2, ex, res);
          // The error has already been written to the response, and -1 tells process to stop.
          return -1;
        }
      }
      // With all 100 slots taken, the export still goes ahead with 0 and only a warning.
      if (independent == 0) {
        LOGGER.warn("Failed to create independent folder for export of host: {} , context: {}", host, context);
      }
    }
    return independent;
  }

  /**
   * Resolution order: the request's URI first, then 'uris', then 'path', then 'context' plus
   * 'group'. Every failure returns null, after setting an error when a response is given.
   */
  private @Nullable ExportDetails retrieveURIs(GeneratorRequest req, @Nullable GeneratorResponse res, UserDetails userdetails, boolean forPermissions) {
    final Database db = req.getDatabase();
    Group group = req.getGroup();
    // The context is normalised, so it can be compared with decoded paths as a string prefix.
    String context = cleanupContext(req.getParameter(StandardParameters.context));

    // Get the URI if one was specified
    URI uri = req.getURI();
    if (uri == null) {
      String host = req.getParameter(StandardParameters.host, req.getHostName());
      String scheme = Settings.getDocumentScheme();
      int port = Settings.getDocumentPort();

      String path    = req.getParameter(StandardParameters.path);
      String uris    = req.getParameter(StandardParameters.uris);

      // With no URI, path or uris, both a context and a group are needed; the context folder
      // itself then becomes the root to export.
      if (path == null && uris == null) {
        if (context != null && group != null) {
          // Permission mode returns details with a group and no URIs, so only the member and group
          // checks apply.
          if (forPermissions) {
            ExportDetails details = new ExportDetails(context);
            details.setGroup(group);
            return details;
          } else {
            // The context serves as both the query path and the decoded root for pattern
            // filtering.
            return filterURIs(scheme, host, port, context, context, group, req, res);
          }
        }
        if (res != null) {
          res.setError(GeneratorStatus.BAD_REQUEST, "'path', 'uris' or ('context' and 'group') are required if there is no URI specified.");
        }
        return null;
      } else if (uris != null) {
        if (context == null) {
          if (res != null) {
            res.setError(GeneratorStatus.BAD_REQUEST, "'context' is required if 'uris' is specified.");
          }
          return null;
        }
        // Repeated IDs are not removed, so "5,5" adds the same URI twice.
        ExportDetails details = new ExportDetails(context);
        // Add all the requested uris
        URI u = null;
        boolean oneURIBelongsToGroup = false;
        // Each ID must parse as a long, exist, and sit under the context or be external; the first
        // failure aborts the whole list.
        for (String uid : uris.split(COMMA)) {
          try {
            u = DatabaseQuery.getURIById(db, Long.parseLong(uid));
            if (u == null) {
              if (res != null) {
                res.setError(GeneratorStatus.BAD_REQUEST, "Failed to load URI with ID "+uid);
              }
              return null;
            } else if (u.getDecodedPath().startsWith(details.context)
                || u.isExternal()) {
              details.addURI(u);
            } else {
              if (res != null) {
                res.setError(GeneratorStatus.BAD_REQUEST, "A source URI ("+u.getDecodedPath()+") is not within the context ("+details.context+")");
              }
              return null;
            }
            // Membership is only queried until one URI is found in the group, which saves database
            // calls on long lists.
            if (!oneURIBelongsToGroup && group != null && URIRule.belongsToGroup(db, u.getId(), group.getName())) {
              oneURIBelongsToGroup = true;
            }
          } catch (DatabaseException ex) {
            return serverError("Failed to load URI with ID "+uid+" from DB", ex, res);
          } catch (NumberFormatException ex) {
            if (res != null) {
              res.setError(GeneratorStatus.BAD_REQUEST, "Invalid URI ID "+uid);
            }
            return null;
          }
        }
        // With no group given, the group is derived from the last URI in the list only.
        if (group == null) {
          // We need a group before we can export, determine it by looking at the last URI
          if (u != null) {
            try {
              group = URIRule.getGroupForURI(db, u.getId(), userdetails);
            } catch (DatabaseException ex) {
              return serverError("Failed to load groups for URI with ID "+u.getId(), ex, res);
            }
          }
        } else if (!oneURIBelongsToGroup) {
          if (res != null) {
            res.setError(GeneratorStatus.BAD_REQUEST, "No URIs belong to group ("+group.getName()+")");
          }
          return null;
        }
        details.setGroup(group);
        return details;
      }
      // Normalises the path. If the site prefix were "/ps", then "docs/a/" becomes "/docs/a/",
      // then "/ps/docs/a/", and finally "/ps/docs/a".
      if (!path.startsWith("/")) path = "/" + path;
      String prefix = GlobalSettings.getSitePrefix();
      if (!path.startsWith(prefix)) {
        path = prefix + path;
      }
      if (path.endsWith("/")) path = path.substring(0, path.length()-1);

      try {
        // The lookup uses the encoded form of the normalised path.
        uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, RuleUtils.urlEncodeFilepath(path));
      } catch (QueryFailedException ex) {
        return serverError("Failed to load URI with scheme "+scheme+", host "+host+", port "+port+" and path "+path, ex, res);
      }
      if (uri == null) {
        try {
          // No uri exists, but maybe this is a group uri?
          GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, host, port, path+"/*");
          if (guri == null) {
            if (res != null) {
              res.setError(GeneratorStatus.NOT_FOUND, "Failed to find URI or Group URI with scheme "+scheme+", host "+host+", port "+port+" and path "+path);
            }
            return null;
          }
          else if (context != null && !guri.getPath().startsWith(context)) {
            if (res != null) {
              res.setError(GeneratorStatus.BAD_REQUEST, "Source is not within context ("+context+")");
            }
            return null;
          } else {
            // The group is derived from the group URI when none was given; otherwise the group URI
            // must belong to it.
            if (group == null) {
              try {
                group = GroupURIRule.getGroupForGroupURI(db, guri.getId(), userdetails);
              } catch (DatabaseException ex) {
                return serverError("Failed to load groups for Group URI with ID "+guri.getId(), ex, res);
              }
            } else if (!GroupURIRule.belongsToGroup(guri, group.getName())) {
              if (res != null) {
                res.setError(GeneratorStatus.BAD_REQUEST, "Group URI does not belong to group ("+group.getName()+")");
              }
              return null;
            }
            if (forPermissions) {
              // Keeps the group URI so getPermissionChecks can check it as one unit.
              ExportDetails details = new ExportDetails(context != null? context : GroupURIs.truncatePath(guri.getPath()));
              details.setGroupURI(guri);
              details.setGroup(group);
              return details;
            } else {
              // Expands the group URI into documents under its truncated path, which serves as
              // both the query path and the filter root.
              return filterURIs(guri.getScheme(), guri.getHost().getName(), guri.getPort(),
                  GroupURIs.truncatePath(guri.getPath()),
                  GroupURIs.truncatePath(guri.getPath()), group, req, res);
            }
          }
        } catch (DatabaseException ex) {
          return serverError("Failed to load Group URI with scheme "+scheme+", host "+host+", port "+port+" and path "+path+"/*", ex, res);
        }
      }
    }

    // Reached with the request's URI or one found by path. The context check comes first, then
    // group membership is checked or the group is derived.
    if (context != null && !uri.getDecodedPath().startsWith(context)) {
      if (res != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Source is not within context ("+context+")");
      }
      return null;
    } else if (group != null) {
      try {
        if (!URIRule.belongsToGroup(db, uri.getId(), group.getName())) {
          if (res != null) {
            res.setError(GeneratorStatus.BAD_REQUEST, "Source does not belong to group ("+group.getName()+")");
          }
          return null;
        }
      } catch (DatabaseException ex) {
        return serverError("Failed to check if URI "+uri.getId()+" belongs to Group", ex, res);
      }
    } else {
      try {
        group = URIRule.getGroupForURI(db, uri.getId(), userdetails);
      } catch (DatabaseException ex) {
        return serverError("Failed to load group for URI "+uri.getId(), ex, res);
      }
    }

    // Folders are filtered, documents are exported directly
    if (("folder".equals(uri.getType()) || "unverified".equals(uri.getType())) && !forPermissions) {
      // The encoded path drives the database query, and the decoded path serves as the filter root
      // and the search ancestor.
      return filterURIs(uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath(), uri.getDecodedPath(), group, req, res);
    } else {
      // Without a context, the parent folder is used, so "/ps/docs/a.xml" gives "/ps/docs".
      ExportDetails details = new ExportDetails(context != null? context : uri.getDecodedPath().replaceAll("/[^/]+$", ""));
      details.addURI(uri);
      details.setGroup(group);
      return details;
    }
  }

  /**
   * Loads all URIs for the specified host, path and group under the specified context.
   *
   * @return The filtered collection of URIs.
   */
  private @Nullable ExportDetails filterURIs(String scheme, String host, int port, String path, String decoded, Group group, GeneratorRequest req, GeneratorResponse res) {
    // Re-read from the request, so a context the caller passed as path or decoded does not replace
    // the context stored in the details.
    String context = cleanupContext(req.getParameter(StandardParameters.context));
    final Database db = req.getDatabase();
    String with = req.getParameter(StandardParameters.with);
    String since = req.getParameter(StandardParameters.since);
    String ranges = req.getParameter(StandardParameters.ranges);

    String includes = req.getParameter(StandardParameters.includes);
    String excludes = req.getParameter(StandardParameters.excludes);
    // Patterns are judged relative to the decoded root. Each list is comma-separated.
    URIPathPatternFilter filter = new URIPathPatternFilter(decoded);
    if (includes != null) filter.addIncludePatterns(includes.split(","));
    if (excludes != null) filter.addExcludePatterns(excludes.split(","));

    if (with != null || since != null || ranges != null) {
      // General query

      // Load the group index
      IndexMaster master = IndexMaster.getInstance();
      // The group's index supplies the analyser and catalog for the query.
      GroupIndex index = master.getIndex(db, group);
      Catalog catalog = Catalogs.getCatalog(index.getCatalog());

      // check there is no bulk operation happening
      List<IndexJob> jobs = master.getIndexJobs(db, group);
      for (IndexJob job : jobs) {
        // A running batch job on the group's index aborts the export with a server error.
        if (job.isBatch()) return serverError("There is a bulk indexing operation currently running", null, res);
      }

      try {
        // Create query
        ObvaVikQuery.Builder builder = new ObvaVikQuery.Builder()
          .analyser(index.getAnalyzer())
          .catalog(catalog)
          .defaultField("pstype")
          .predicate("pstype:document")
          .addStringFilter("psancestor", decoded, BooleanClause.Occur.MUST);
        // add with tags
        if (with != null && !with.isEmpty()) {
          // Tags are trimmed as a whole and split on commas, and empty entries are skipped, so
          // "a,,b" adds two filters.
          String[] tags = Strings.split(with.trim(), ',');
          for (String tag : tags) {
            if (!tag.isEmpty())
              SearchUtils.addFilter(tag, catalog, builder);
          }
        }
        if (since != null) {
          try {
            // Any date format accepted by parseAuto is rewritten as an ISO 8601 datetime, forming
            // an open-ended range from that moment on.
            builder.addRange(Ranges.createRange("psmodifieddate:[" + ISO8601.DATETIME.format(ISO8601.parseAuto(since).getTime()) + ";]", catalog));
          } catch (ParseException ex) {
            return serverError("Failed to parse since date " + since, ex, res);
          }
        }
        if (ranges != null && !ranges.isEmpty()) {
          // Each non-empty comma-separated entry is parsed by Ranges against the group's catalog.
          String[] rangesParam = Strings.split(ranges, ',');
          for (String range : rangesParam) {
            if (!range.isEmpty()) {
              builder.addRange(Ranges.createRange(range, catalog));
            }
          }
        }
        // Build the query
        ObvaVikQuery query;
        try {
          query = builder.build();
        } catch (org.apache.lucene.queryparser.classic.ParseException ex) {
          return serverError("Failed to create filtering query", ex, res);
        }

        // create export details
        ExportDetails details = new ExportDetails(context != null ? context : decoded);
        details.setGroup(group);

        // run paginated queries until all results are found
        int page = 1;
        int pageSize = 1000;
        int counter = 0;
        paging: while (true) {
          SearchResults results = master.search(db, group, query, pageSize, page++);
          // A null result ends the paging with whatever has been collected so far.
          if (results == null) {
            // nothing found in this group
            break paging;
          }
          if (results.getTotalNbOfResults() > 0) {
            ScoreDoc[] sd = results.getScoreDoc();
            docs: while (counter < sd.length) {
              Document doc = results.getDocument(sd[counter++].doc);
              // Patterns are tested against the indexed folder and file name joined with a slash.
              if (filter.hasPatterns()) {
                String subpath = doc.get("psfolder") + "/" + doc.get("psfilename");
                if (!filter.isIncluded(subpath) || filter.isExcluded(subpath)) {
                  continue docs;
                }
              }
              // The index gives only the ID; the URI itself is reloaded from the database.
              long uriid = Long.parseLong(doc.get("psid"));
              // load the URI
              try {
                URI uri = DatabaseQuery.getURIById(db, uriid);
                if (uri != null) {
                  details.addURI(uri);
                } else {
                  // A stale index entry is logged and skipped rather than failing the export.
                  LOGGER.error("Failed to load a URI from an indexed URI ID {}", uriid);
                }
              } catch (DatabaseException ex) {
                return serverError("Failed to load indexed URI " + uriid, ex, res);
              }
            }
          }
          // Stops once the counter has reached the reported total; each page's results are
          // terminated before the next page is requested.
          if (counter == results.getTotalNbOfResults()) {
            results.terminate();
            break paging; // all results have been checked
          }
          results.terminate();
        } // end paging
        // return the export details containing URIs that fit the filter
        return details;
      } catch (IndexException ex) {
        return serverError("Failed to apply filters", ex, res);
      }
    } else {
      // Quick query in case we just need folders and docs
      try {
        ExportDetails details = new ExportDetails(context != null? context : decoded);
        details.setGroup(group);
        // Forces exactly one trailing slash, so "/ps/docs" and "/ps/docs/" both query "/ps/docs/".
        for (URI u : DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, scheme, host, port, path.replaceFirst("/$", "")+"/")) {
          // With no patterns, every URI returned by the subpath query is added.
          if (!filter.hasPatterns() || (filter.isIncluded(u.getDecodedPath()) && !filter.isExcluded(u.getDecodedPath()))) {
            details.addURI(u);
          }
        }
        return details;
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to load list of uris", ex);
        // When there is no response, serverError logs again, so this failure is logged twice.
        return serverError("Failed to load list of URIs with scheme "+scheme+", host "+host+", port "+port+" and path "+decoded, ex, res);
      }
    }
  }

  /**
   * Set the error on the generator response, or log it if no response is available.
   *
   * <p>Always returns null.
   *
   * @param message the error message
   * @param ex      the optional exception
   * @param res     the generator response
   *
   * @return null
   */
  private @Nullable ExportDetails serverError(String message, @Nullable Exception ex, @Nullable GeneratorResponse res) {
    // With a response, the exception message is appended after a colon and the status is
    // SERVER_ERROR; without one, the message and exception are only logged.
    if (res != null) {
      res.setError(GeneratorStatus.SERVER_ERROR, message+(ex == null? "" : ": "+ex.getMessage()));
    } else {
      LOGGER.error(message, ex);
    }
    // Returning null lets callers write return serverError(...) in methods that return details.
    // checkIndependentFolders ignores this value and returns -1 instead.
    return null;
  }

  /**
   * Clean up context (add / before if missing, add the site prefix if missing and remove / after if present).
   *
   * @param c the context
   *
   * @return the cleaned up context
   */
  private static @Nullable String cleanupContext(@Nullable String c) {
    // A missing context stays null, which callers treat as having no context restriction.
    if (c == null) return null;
    String cleaned = c;
    // With a site prefix of "/ps", "docs/" becomes "/docs/", then "/ps/docs/", then "/ps/docs".
    if (!cleaned.isEmpty() && cleaned.charAt(0) != '/') cleaned = "/" + cleaned;
    String prefix = GlobalSettings.getSitePrefix();
    if (!cleaned.startsWith(prefix)) {
      // A bare "/" is replaced by the prefix itself, which avoids a doubled slash from
      // concatenation.
      if ("/".equals(cleaned)) {
        cleaned = prefix;
      } else {
        cleaned = prefix + cleaned;
      }
    }
    if (cleaned.endsWith("/")) cleaned = cleaned.substring(0, cleaned.length()-1);
    return cleaned;
  }

  /**
   * Provides the export details that the thread needs.
   */
  private static class ExportDetails {

    /**
     * The context folder of the export
     */
    private final String context;

    /**
     * The URIs to export
     */
    private final Collection<URI> allURIs = new ArrayList<>();

    /**
     * The group for the export, may be null
     */
    private @Nullable Group group = null;

    /**
     * The group uri, may be null
     */
    private @Nullable GroupURI groupURI = null;

    /**
     * The context is fixed at construction. Callers fall back to a folder derived from the source
     * when no context was given.
     */
    ExportDetails(String context) {
      this.context = context;
    }

    /**
     * Called on every successful path of retrieveURIs and filterURIs, though the group passed in
     * may itself be null.
     */
    public void setGroup(Group group) {
      this.group = group;
    }

    /**
     * Only set in permission mode, where a group URI replaces per-document checks.
     */
    void setGroupURI(GroupURI guri) {
      this.groupURI = guri;
    }

    /**
     * Keeps insertion order and allows duplicates; process uses the first entry to name a
     * single-document export.
     */
    void addURI(URI uri) {
      this.allURIs.add(uri);
    }
  }
}

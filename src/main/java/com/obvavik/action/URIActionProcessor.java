package com.obvavik.action;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A batched action for URIs.
 *
 */
public final class URIActionProcessor extends ActionProcessor<URI> {

  /**
   * The supported action types.
   * Used for internal exceptions - externally only string names
   */
  private enum URIActionName {
    addlabel,
    removelabel,
    addversion,
    addworkflow,
    move,
    archive,
    archiveurl,
    usageschema,
    usagereport,
    validate,
    publish
  }

  /**
   * Constructor.
   *
   * @param name       The name of the action to run.
   * @param params     The (pre-filtered) parameters (e.g. all prefixed with "action.").
   * @param member     The member performing the action.
   * @param gname      The groupname.
   * @param details    The member's details.
   * @param token      The user token or null.
   * @param db         The database.
   * @param tr         The database transaction.
   */
  public URIActionProcessor(String name, Map<String, String> params, Member member, String gname, UserDetails details, @Nullable String token, Database db, Transaction tr) {
    super(name, params, member, gname, details, token, db, tr);
  }


  @Override
  public Action<URI> createAction(String name) {
    // valueOf throws IllegalArgumentException for any unknown name, so the default branch is
    // reached only if a constant is added to the enum without a case here.
    switch (URIActionName.valueOf(name)) {
      // One class handles both label actions; the flag chooses adding or removing.
      case addlabel: return new URIUpdateLabels(true);
      case removelabel: return new URIUpdateLabels(false);
      case addversion: return new URIAddVersion();
      case addworkflow: return new URIAddWorkflow();
      case move: return new URIMove();
      case archive: return new URIArchive();
      case archiveurl: return new URIArchiveURL();
      case usageschema: return new URIUsageSchema();
      case usagereport: return new URIUsageReport();
      case validate: return new URIValidate();
      case publish: return new URIPublish();
      default: throw new IllegalArgumentException("'" + name + " is not a valid batch action for a URI.");
    }

  }

  @Override
  public @Nullable URI loadObject(Database database, Long id) throws ActionException {
    try {
      // A null result for a missing URI makes execute skip that ID.
      return DatabaseQuery.getURIById(database, id);
    } catch (QueryFailedException e) {
      // A query failure aborts the whole batch as a server error.
      throw new ActionException("Failed to load URI with ID " + id, e);
    }
  }

}

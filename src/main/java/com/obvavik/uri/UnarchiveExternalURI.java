package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.PSML;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unarchive a URL.
 *
 * <h3>Permission</h3>
 *
 * <p>Users with ROLE {@link com.obvavik.base.permission.Role#EDIT_ALL_URLS} are allowed to call
 * this service.
 *
 * <h3>Request</h3>
 *
 * <ul>
 *   <li><code>uriid</code> [<i>required</i>]: The ID of the URI to unarchive.</li>
 * </ul>
 *
 * <h3>Response</h3>
 *
 * <p>If the URI was successfully unarchived, the URI is returned to the caller, otherwise an
 * error is returned.
 */
@Requires(database = true, member = true, uri = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class UnarchiveExternalURI implements Generator, SingleCheck {

  // Used only for debug tracing of unarchive operations.
  private static final Logger LOGGER = LoggerFactory.getLogger(UnarchiveExternalURI.class);

  /**
   * {@inheritDoc}
   *
   * <p>Permission EditAllURLsCheck is required.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only external URLs may be handled here; any other URI is refused outright regardless of
    // role.
    if (!URIs.isExternal(req.getURI()))
      return new ForbiddenCheck();
    return new ViewMemberCheck(req.getMember(),
                               new EditAllURLsCheck());
  }

  /**
   * Generates the output response.
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Member member = req.getMember();
    // Guaranteed by @Requires(member, uri); the assert only documents that guarantee.
    assert uri != null && member != null;
    UniversalPrinter out = res.getUniversalWriter();
    // Open summary tag
    out.startObject("uri-unarchive");
    // Unarchive the URI
    LOGGER.debug("Unarchiving URL {}", uri.getId());
    // Clears both the flag and the archive date so the URI is fully restored; no path change is
    // needed for external URLs.
    uri.setArchived(Boolean.FALSE);
    uri.setDateArchived(null);
    uri.setLastModified(new Date());
    // Records the change in the URI history before committing.
    URIRule.addURIHistoryXLink(uri, member, db);
    // Force last modified date update of XRefs
    URIRule.updateLastModifiedForXRefs(uri, new Date(), db);
    // Commits so the change-manager event and reindexing below see the saved state; a new
    // transaction starts for any later work.
    req.getTransaction().commitAndStart();
    // Send event to change manager.
    ChangesManager.getInstance().modifyURI(db, uri, Collections.emptyList());
    // Reindexes the documents that reference this URL so search reflects the unarchived target.
    PSML.indexXRefSourceTargetURIs(db, uri, "External URI unarchived");
    // Output the unarchived URI and close summary tag
    out.writeExternalURI(uri);
    out.endObject();
    out.flush();
  }

}

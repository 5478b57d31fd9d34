/*
 * Marks an external URI as archived on behalf of a member and records the change.
 * getPermissionCheck forbids any URI that URIs.isExternal rejects and otherwise requires the
 * member to pass an edit-all-URLs check. process opens the "uri-archive" output object and sets
 * the archive flag and dates on the URI. It then adds a history link and bumps last-modified on
 * cross-references, commits, notifies the changes manager, reindexes, and finally writes the URI
 * and closes the object.
 */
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

@Requires(database=true, member=true, uri=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ArchiveExternalURI implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveExternalURI.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only external URIs are archived here; ArchiveURI refuses exactly the external ones, so each
    // URI has one archiving path.
    if (!URIs.isExternal(req.getURI()))
      return new ForbiddenCheck();
    return new ViewMemberCheck(req.getMember(), new EditAllURLsCheck());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Member member = req.getMember();
    assert uri != null && member != null;

    // start writing output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("uri-archive");

    // archive and update
    archiveURI(uri);
    URIRule.addURIHistoryXLink(uri, member, db);
    URIRule.updateLastModifiedForXRefs(uri, new Date(), db);

    // release db resources
    req.getTransaction().commitAndStart();
    // This runs after the commit above, so the changes manager and the indexer see the archived
    // state already persisted.
    ChangesManager.getInstance().archiveURI(db, uri, Collections.emptyList());

    PSML.indexXRefSourceTargetURIs(db, uri, "External URI archived");

    out.writeExternalURI(uri);
    out.endObject();
    out.flush();
  }

  /**
   * Archive this URI.
   *
   * @param uri The URI
   */
  private void archiveURI(URI uri) {
    LOGGER.debug("Archiving URL {}", uri.getId());
    uri.setArchived(Boolean.TRUE);
    // A single Date instance is shared, so the archive date and the last-modified date are always
    // identical.
    Date date = new Date();
    uri.setDateArchived(date);
    uri.setLastModified(date);
  }

}

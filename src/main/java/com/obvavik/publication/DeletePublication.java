/*
 * Handles a request to delete one publication, named by the publicationid parameter, within the
 * request's group. Only a system administrator passes its permission check. process finds the
 * publication and removes it through Publications.delete, then updates the root URI's modification
 * date. It commits the transaction, passes the affected URIs to the ChangesManager, and writes the
 * deleted publication out as XML or JSON. The commit comes before the changes-manager call and the
 * output, so both happen only after the deletion is saved.
 */
package com.obvavik.publication;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.jspecify.annotations.Nullable;

@Requires(database = true, group = true, parameters = "publicationid")
@Output(types = {OutputType.XML, OutputType.JSON})
public final class DeletePublication implements Generator, SingleCheck {

  // The check ignores the request, so it is the same whichever publication is targeted.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // only a system admin can delete
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    // When neither lookup finds a publication the response is NOT_FOUND, and nothing is deleted or
    // committed.
    Publication pub = loadPublication(req);
    if (pub == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Invalid publicationid");

    } else {

      // The URIs returned by the delete are kept so the changes manager can be told which URIs
      // were affected.
      Collection<URI> publicationURIs = Publications.delete(db, pub);
      // A root URI id of -1 means there is no root document to touch. Otherwise its last-modified
      // date is set to now, and a URI id with no row is skipped.
      if (pub.getRootURIId() != -1L) {
        URI uri = DatabaseQuery.getURIById(db, pub.getRootURIId());
        if (uri != null)
          uri.setLastModified(new Date());
      }

      // save the changes to the database
      req.getTransaction().commitAndStart();

      // update changes manager
      ChangesManager manager = ChangesManager.getInstance();
      // The null second argument is passed through unchanged.
      manager.deletePublication(db, null, pub, publicationURIs);

      // it was saved to the db
      UniversalPrinter out = res.getUniversalWriter();
      // The output comes from the Publication object loaded before the delete, so its details can
      // still be printed after the row is gone.
      out.startObject("publication-delete");
      Publications.print(pub, out);
      out.endObject();
      out.flush();

    }

  }

  // A match on the id and the host of the group's default URI wins; only when it fails is the id
  // looked up ignoring the host. The assertion relies on @Requires supplying the group and the
  // parameter.
  private @Nullable Publication loadPublication(GeneratorRequest req) throws DatabaseException {
    String publicationid = req.getParameter(StandardParameters.publicationid);

    Group group = req.getGroup();
    assert group != null && publicationid != null;

    Host host = GroupURIRule.getDefaultGroupURI(group).getHost();

    Publication pub = DatabaseQuery.getPublicationByPublicationIDHost(req.getDatabase(), publicationid, host);
    if (pub == null) {
      pub = DatabaseQuery.getPublicationByPublicationNoHost(req.getDatabase(), publicationid);
    }
    return pub;
  }

}

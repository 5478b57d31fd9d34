/*
 * Deletes a URI that is external and then reports the deletion through a change batch. The
 * permission check forbids any URI that is not external and otherwise requires delete rights on
 * it. process gathers the URI's details first, updates the last-modified date of its
 * cross-references, deletes the URI and commits. From the gathered details it then announces the
 * deleted URL, its workflow and its comments, and marks each affected group's comments as
 * modified.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DeleteURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;

@Requires(uri = true)
@PublicAPI
public final class DeleteExternalURI implements Generator, SingleCheck {


  @Override
  @ContentPermission(DeleteURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if (!URIs.isExternal(req.getURI()))
        return new ForbiddenCheck();
    return new DeleteURICheck(req.getURI()); 
  }


  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws IOException, DatabaseException {
    URI uri = req.getURI();
    Database db = req.getDatabase();
    assert uri != null;
    
    // The details are gathered before deleteURI, which takes them as an argument. Their fields
    // then drive every notification that is sent after the commit.
    URIRule.URIToIndex uti = new URIRule.URIToIndex(uri, db);
    
    URIRule.updateLastModifiedForXRefs(uri, new Date(), db);

    URIRule.deleteURI(db, uri, uti);
    // commit before changes notification
    req.getTransaction().commitAndStart();

    // create change
    ChangesManager changes = ChangesManager.getInstance();
    ChangesBatch batch =
        new ChangesBatch("Deleting URL");
    changes.startBatch(db, batch);
    // The URL deletion is announced with an empty group list, while the workflow and comment
    // deletions use the URI's groups.
    changes.deleteURL(db, batch, uti.uid, uti.docid, uti.path, Collections.<Group> emptyList());
    // workflowid is null when the URI had no workflow, in which case no workflow deletion is
    // announced.
    if (uti.workflowid != null)
      changes.deleteWorkflow(db, batch, uti.workflowid, uti.groups);
    for (Long id : uti.commentids)
      changes.deleteComment(db, batch, id, uti.groups);
    changes.completeBatch(db, batch);

    // tell group state about the modified comments
    Date current = new Date();
    for (Group grp : uti.groups)
      GroupStateManager.singleton().setCommentsModified(grp, current);

    XMLWriter xml = res.getXMLWriter();
    xml.emptyElement("uri-delete");

  }


}

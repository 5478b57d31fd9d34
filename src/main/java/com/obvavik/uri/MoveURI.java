package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Move or rename a URI
 */
@Requires(group=true, member=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class MoveURI implements Generator, MultipleCheck {

  // Checks build up, so every one returned must pass. External URIs are always refused.
  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException {
    List<PermissionCheck> checks = new ArrayList<PermissionCheck>();
    URI uri = req.getURI();

    //check that we are not moving external urls
    if (URIs.isExternal(uri)) {
      return List.of(new ForbiddenCheck());
    }

    // if we move a folder that contains a shared folder,
    // then the member needs to be able to configure the project
    if (URIRule.isFolder(uri)) {

      // get group-uris for top "folder" and all descendants
      Collection<GroupURI> guris = DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(req.getDatabase(), uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath(), true, true);

      // One ConfigureProjectCheck is added for each shared group-URI at or below the folder.
      // Duplicates are harmless because all must pass.
      for (GroupURI gu : guris) {
	if (GroupURIRule.isShared(req.getDatabase(), gu)) {
	  checks.add(new ConfigureProjectCheck(URIRule.getDefaultGroupForURI(uri)));
        }
      }
    }

    checks.add(new EditURICheck(req.getGroup(), uri)); // check that we can edit the source uri in this group

    // if a destination uri was specified, check that we can edit it (it gives us permission to edit within it)
    long id = req.getParameter(StandardParameters.destination_uri, -1L);
    // -1 means no destination was given, and the same holds for destination_guri.
    if (id != -1L) {
      checks.add(new EditURICheck(DatabaseQuery.getURIById(req.getDatabase(), id)));
    }

    // if a destination group-uri was specified, check that we can edit it (it gives us permission to edit within it)
    id = req.getParameter(StandardParameters.destination_guri, -1L);
    if (id != -1L) {
      checks.add(new EditURICheck(DatabaseQuery.getGroupURIById(req.getDatabase(), id)));
    }

    // if comment moved and added to additional groups, check permissions to add to additional groups
    String commentgroups = req.getParameter(StandardParameters.comment_groups, "");
    // Adding the comment to further groups also requires edit rights on the request group.
    if (!commentgroups.isEmpty())
      checks.add(new EditGroupCheck(req.getGroup()));

    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    String newName = req.getParameter(StandardParameters.name);
    // An empty name would throw StringIndexOutOfBoundsException at charAt(0), because only null is
    // guarded.
    if (newName != null && newName.charAt(0) == '.') {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_FILENAME, "Filename cannot start with a '.'.");
      return;
    }
    // Access the objects we need
    URI uri = req.getURI();
    Group grp = req.getGroup();
    Member member = req.getMember();
    Database db = req.getDatabase();
    assert uri != null && grp != null && member != null;

    Long uriid = uri.getId();

    String group_param = req.getParameter(StandardParameters.comment_groups, "");
    List<String> commentGroups = "".equals(group_param)
                               ? new ArrayList<String>()
                               : Arrays.asList(req.getParameter(StandardParameters.comment_groups, "").split(","));

    //Create Thread and add parameters
    MoveURIThread thread = MoveURIThread.newInstance(false, member.getUsername(), grp);
    thread.addURIToMove(uriid, newName);
    thread.setCommentGroups(commentGroups);
    thread.setDestinationURIID(req.getParameter(StandardParameters.destination_uri, -1L));
    thread.setDestinationGroupURIID(req.getParameter(StandardParameters.destination_guri, -1L));

    // If moving a folder, run as a background thread
    if ("folder".equals(uri.getType())) {

      // Start the thread
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      res.setStatus(GeneratorStatus.ACCEPTED);
      //Output the XML

      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("uri-move");
      thread.print(out);
      out.endObject();
      out.flush();

    // If moving document, run in a transaction, return location of new document
    } else {
      ProcessManager manager = ProcessManager.getInstance();
      // A document move runs synchronously inside the request transaction. On failure the
      // transaction is aborted so partial changes are not kept.
      manager.prepareForStart(thread, true);
      if (!thread.run(db, req.getTransaction())) {
        res.setError(GeneratorStatus.BAD_REQUEST, thread.getCurrentStatus().getMessage());
        req.getTransaction().abort();
      } else {
        //Output the XML
        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("uri-move");
        out.field("threadid", thread.getThreadID());
        if (thread.hasWarning())
          out.field("warning", true);
        // The URI is loaded again by ID so the output shows its name and location after the move.
        out.writeURI(DatabaseQuery.getURIById(db, uriid));
        out.endObject();
        out.flush();
      }
      // The thread is removed from the manager only if it has finished, on both success and
      // failure.
      manager.clearIfFinished(thread.getThreadID());
    }
  }

}

/*
 * Restores an archived group whose name starts with "archive-" by removing that prefix and
 * renaming it in a background thread. Before the rename, each hyphen-separated ancestor of the
 * restored name must exist and be a project. Once the checks pass, a RenameGroupThread is handed
 * to the ProcessManager, and its description is written back with ACCEPTED status.
 * getPermissionCheck ties access to an ArchiveGroupCheck on the request's group. Any failed check
 * sets an error and returns before the thread is created.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ArchiveGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Unarchive a project/group
 *
 */
@Requires(group=true, database=true, member=true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class UnarchiveGroup implements Generator, SingleCheck {

  @Override
  @ContentPermission(ArchiveGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ArchiveGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    Member member = req.getMember();
    assert group != null && member != null;
    // The bare name "archive" and any name without the "archive-" prefix skip this block and reach
    // the BAD_REQUEST at the end.
    if (!group.getName().equals("archive") && group.getName().startsWith("archive-")) {
      // The ^ anchor makes replaceFirst remove only a leading prefix, so "archive-acme-docs"
      // becomes "acme-docs".
      String newName = group.getName().replaceFirst("^archive-","");
      // check that any parent project actually exist
      // TODO check for previously archived parents that have been unarchived ?
      boolean hasParent = newName.indexOf('-') != -1;
      if (hasParent) {
        String name = newName.substring(0, newName.lastIndexOf('-'));
        // Each pass checks one ancestor and then drops its last hyphen segment: for
        // "acme-web-docs" it checks "acme-web", then "acme", and stops after the name with no
        // hyphen left.
        while (true) {
          Group project;
          try {
            project = DatabaseQuery.getGroupByName(db, name);
          } catch (QueryFailedException ex) {
            res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load parent project from DB: " + ex.getMessage());
            return;
          }
          if (project == null) {
            res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.PROJECT_MISSING, "Parent project " + name + " is missing");
            return;
          }
          if (!GroupRule.isProject(project)) {
            res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.PROJECT_MISSING, "Parent project " + name + " is a group");
            return;
          }
          if (name.indexOf('-') == -1) break;
          name = name.substring(0, name.lastIndexOf('-'));
        }
      }
      // Only the exact string "true" turns either option on; allgroups defaults to false and
      // reindex defaults to true.
      boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups, "false"));
      boolean reindex = "true".equals(req.getParameter(StandardParameters.index, "true"));
      RenameGroupThread thread = RenameGroupThread.unarchive(member.getUsername(), group, reindex, allgroups);
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("group-unarchive");
      thread.print(out);
      out.endObject();
      out.flush();
      // ACCEPTED rather than a plain success, because the rename is still running when the
      // response is sent.
      res.setStatus(GeneratorStatus.ACCEPTED);
      return;
    }
    res.setError(GeneratorStatus.BAD_REQUEST, "This group con not be unarchived");
  }
}

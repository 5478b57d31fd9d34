/*
 * Deletes a group, or a project that has no remaining groups, along with its group folder and, for
 * projects, its template directory. The group data is written to the output first, because the
 * group is gone once GroupRule.deleteGroup succeeds, and the output is flushed only after
 * everything else succeeds. The cached user details of every member are then dropped and the
 * transaction is committed. Deletion changes are recorded last, using the ID and name saved before
 * the delete.
 */
package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.DeleteGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Delete the group and its group folder.
 * For a project, the project template directory is removed as well.
 *
 */
@Requires(database = true, group = true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class DeleteGroup implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The permission check is DeleteGroupCheck on the request's group, while the content
    // permission annotation names AdminSystemCheck.
    return new DeleteGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws IOException, QueryFailedException, CommitTransactionException {

    Database db = req.getDatabase();
    Group group = req.getGroup();
    assert group != null;
    // Computed before deletion because the group record cannot be inspected afterwards.
    boolean isProject = GroupRule.isProject(group);

    // If the group is a project, the groups/sub-projects also need to be deleted or archived
    if (isProject) {
      // Project groups are found by name prefix: for project "acme", a group named "acme-docs"
      // blocks the deletion while it exists.
      Collection<Group> groups = DatabaseQuery.getGroupsByNameStartsWith(db, group.getName() + "-");
      if (!groups.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST,
            "Project's groups/subprojects must be deleted or archived before deleting the project.");
        return;
      }
    }

    // Save the XML to output once the group has been deleted
    UniversalPrinter out = res.getUniversalWriter();
    // Written now because the group's fields are needed for output and will not be available once
    // it is deleted.
    out.startObject("group-delete");
    out.writeGroup(group);
    out.endObject();

    // Save the id
    Long groupId = group.getId();
    // Kept for the security log, the template directory and the change records, all of which run
    // after the group is deleted.
    String groupName = group.getName();

    // Try deleting the group
    try {
      GroupRule.deleteGroup(db, group);
      // A successful deletion is recorded as a security event naming whether a project or a group
      // was removed.
      SecurityLog.error(SecurityLog.EventType.DELETION,
          "{} {} was deleted", isProject? "Project":"Group", groupName);
    } catch (DatabaseException ex) {
      // Database failures and group-folder failures are reported separately; only the folder
      // failure carries the FAILED_DELETE_GROUPURI error ID.
      res.setError(GeneratorStatus.SERVER_ERROR,
          "Failed to delete the group from the database: " + ex.getMessage());
      return;
    } catch (FoundationException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, GroupErrorID.FAILED_DELETE_GROUPURI,
          "Failed to delete group folder: " + e.getMessage());
      return;
    }

    // Delete the template directory associated with this group
    if (isProject) {
      // Get the template directory
      File webapp = new File(Settings.getContextPath());
      // The template directory is located from the project name under the web application's
      // context path.
      Template template = new Template(groupName);
      File templateDir = TemplateFiles.getTemplateDirectory(template, webapp);
      if (templateDir.exists()) {
        try {
          // Only attempted when the directory exists, so a project without a template is not an
          // error.
          URIRule.deleteDir(templateDir);
        } catch (DatabaseException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR,
              "Failed to delete project template: " + ex.getMessage());
          return;
        }
      }
    }

    // Clear all cached user details
    UserDetailsManager userManager = new UserDetailsManager();
    // Every cached entry is cleared, since any member could have had access through the deleted
    // group or its subgroups.
    userManager.removeAll();

    // Committed before change records are created, so a failed commit leaves no deletion change
    // behind.
    req.getTransaction().commit();

    // Create changes
    if (isProject) {
      // The saved ID and name identify the deleted group, because the group record no longer
      // exists.
      ChangesManager.getInstance().deleteProject(db, groupId, groupName);
    } else {
      ChangesManager.getInstance().deleteGroup(db, groupId, groupName);
    }

    // The group output written before the deletion is flushed only after the delete, commit and
    // change records have succeeded.
    out.flush();
  }

}

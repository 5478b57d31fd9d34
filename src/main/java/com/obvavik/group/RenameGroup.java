package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.CreateProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rename a group or a project.
 *
 * <p>Can only be called by a global administrator.
 *
 * <p>Arguments:
 * <ul>
 *   <li>group: the name or ID of the group
 *   <li>name: the new group name
 *   <li>index (optional, default is true): whether to (re)index
 * </ul>
 *
 * <p>Output: XML/JSON
 *
 * <p>Success: A renaming thread is started.
 *
 * <p>It will return one of the following error:
 * <ul>
 *   <li>{@link GroupErrorID#ILLEGAL_GROUPNAME}</li>
 *   <li>{@link GroupErrorID#GROUPNAME_EXISTS}</li>
 *   <li>{@link GroupErrorID#FOLDER_EXISTS}</li>
 *   <li>{@link GroupErrorID#GROUP_TO_PROJECT}</li>
 *   <li>{@link GroupErrorID#CONFIG_FOLDER_EXISTS}</li>
 *   <li>{@link GroupErrorID#PROJECT_MISSING}</li>
 * </ul>
 *
 * <p>Fails if the database or IO error occurs.
 */
@Requires(group = true, member = true, parameters = {"name"})
@PublicAPI
public final class RenameGroup implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(RenameGroup.class);

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The check actually enforced is the project-creation check, while the annotation names the
    // system-admin check.
    return new CreateProjectCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group  group  = req.getGroup();
    Member member = req.getMember();
    assert group != null && member != null;

    // arguments
    String  newName = req.getParameter(StandardParameters.name);
    // Defaults to reindexing when the parameter is absent.
    boolean reindex = req.getParameter(StandardParameters.index, true);
    assert newName != null;

    // Every validation runs before the thread starts; on failure the error is already set on the
    // response.
    if (!isNewNameValid(newName, group, req.getDatabase(), res)) return;

    // rename group or project
    // start the renaming thread
    RenameGroupThread thread = RenameGroupThread.rename(member.getUsername(), group, newName, reindex);
    ProcessManager manager = ProcessManager.getInstance();
    // The rename runs asynchronously, so the response only reports that it started.
    manager.start(thread);

    // success
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-renaming");
    thread.print(out);
    out.endObject();
    // ACCEPTED, not OK, because the rename may still be running or may fail after this response is
    // sent.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  private boolean isNewNameValid(String newName, Group current, Database db, GeneratorResponse res) {

    // check on group name (either team or project)
    if (!GroupRule.isValidGroupName(newName)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.ILLEGAL_GROUPNAME);
      return false;
    }
    // check on length
    else if (newName.length() > 60) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.ILLEGAL_GROUPNAME,
          "The group name must not be more than 60 characters.");
      return false;
    }
    // check if the group already exists
    Group newGroup;
    try {
      newGroup = DatabaseQuery.getGroupByName(db, newName);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load group from DB: {}", ex.getMessage(), ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load group from DB: " + ex.getMessage());
      return false;
    }
    if (newGroup != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.GROUPNAME_EXISTS);
      return false;
    }

    // check for existing folder
    File docFolder = new File(Settings.getDocumentPath(), newName.replace('-', '/'));
    if (docFolder.exists()) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.FOLDER_EXISTS);
      return false;
    }
    // A hyphen means the new name sits under a parent project, e.g. "acme-team" has parent "acme".
    boolean hasParent = newName.indexOf('-') != -1;

    // make sure it is not a group that is being renamed to a project
    if (!GroupRule.isProject(current) && !hasParent) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.GROUP_TO_PROJECT,
          "Cannot turn a group into a project");
      return false;
    }
    // check there is no folder on the config
    File webapp = new File(Settings.getContextPath());
    // Only projects own template and web folders, so these clashes are checked only for them.
    if (GroupRule.isProject(current)) {
      Template newKit = new Template(newName);
      File template =TemplateFiles.getTemplateDirectory(newKit, webapp);
      if (template.exists()) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.CONFIG_FOLDER_EXISTS,
            "Template folder " + newName + " already exists");
        return false;
      }
      File web = TemplateFiles.getWebDirectory(newKit, webapp);
      if (web.exists()) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.CONFIG_FOLDER_EXISTS,
            "Woconfig folder " + newName + " already exists");
        return false;
      }
    }
    // check that containing project exists & is a project
    if (hasParent) {
      // Walks up each ancestor, e.g. "a-b-c" checks "a-b" then "a"; every one must exist and be a
      // project.
      String name = newName.substring(0, newName.lastIndexOf('-'));
      while (true) {
        Group project;
        try {
          project = DatabaseQuery.getGroupByName(db, name);
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to load parent project from DB: {}", ex.getMessage(), ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load parent project from DB: " + ex.getMessage());
          return false;
        }
        if (project == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.PROJECT_MISSING,
              "Parent project " + name + " is missing");
          return false;
        }
        else if (!GroupRule.isProject(project)) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.PROJECT_MISSING,
              "Parent project " + name + " is a group");
          return false;
        } else if (name.indexOf('-') == -1) {
          return true;
        }
        name = name.substring(0, name.lastIndexOf('-'));
      }
    }
    return true;
  }
}

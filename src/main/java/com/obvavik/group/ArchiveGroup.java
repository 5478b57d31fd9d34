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
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * A generator to archive a group.
 *
 */
@Requires(group = true, member = true)
@Output(types = { OutputType.XML, OutputType.JSON })
@PublicAPI
public final class ArchiveGroup implements Generator, SingleCheck {

  // The name length cap applies to every archive name, including the "archive-" prefix and any
  // "_n" suffix.
  private static final int MAX_GROUP_LENGTH = 55;

  // This is the upper bound on "_n" suffixes tried. If all are taken, archiving fails instead of
  // looping forever.
  private static final int MAX_RENAME_ATTEMPTS = 10000;

  @Override
  @ContentPermission(ArchiveGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ArchiveGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Group group = req.getGroup();
    Member member = req.getMember();
    assert group != null && member != null;

    // Check this is not already archived
    if (GroupRule.isArchived(group)) {
      // Archiving twice is refused, so an archived name never gets a second prefix.
      res.setError(GeneratorStatus.BAD_REQUEST,
          GroupErrorID.GROUP_ARCHIVED, "Group is already archived");
      return;
    }

    // Find a name that has not been already used
    String newname = findGroupName(group, req.getDatabase());
    if (newname == null) {
      res.setError(GeneratorStatus.BAD_REQUEST,
          "Failed to find valid archived name for group " + group.getName());
      return;
    }

    // Ensure that the parent projects exist
    GroupRule.ensureParentProjectsExist(newname, group, req.getDatabase());

    // Create the thread
    RenameGroupThread thread = RenameGroupThread.archive(
        member.getUsername(), group, newname,
        req.getParameter(StandardParameters.note));

    // Start the thread
    ProcessManager manager = ProcessManager.getInstance();
    // The rename runs in the background, which is why the reply is 202 Accepted and not the final
    // result.
    manager.start(thread);

    // Return message
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-archive");
    thread.print(out);
    out.endObject();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  /**
   * Returns a name that has not been used.
   *
   * @param group The group to rename
   * @param db    the database
   *
   * @return a name that has not been used
   *
   * @throws QueryFailedException if there was a database problem
   */
  private @Nullable String findGroupName(Group group, Database db) throws QueryFailedException {
    String originalName = group.getName();
    // A name that already starts with "archive-" is reused unchanged and is not checked for
    // clashes.
    if (!originalName.startsWith("archive-")) {
      String groupName = validateGroupNameLength("archive-" + originalName);
      Group match = null;
      // The first try has no suffix. Later tries use "_1", "_2" and so on up to
      // MAX_RENAME_ATTEMPTS - 1.
      for (int j = 1; j < MAX_RENAME_ATTEMPTS; j++) {
        match = DatabaseQuery.getGroupByName(db, groupName);
        if (match == null)
          break;

        // try again
        groupName = validateGroupNameLength("archive-" + originalName + "_" + j);
      }

      // Return null if we didn't find a valid group name
      if (match != null)
        return null;
      return groupName;

    } else {
      // Return as is
      return originalName;
    }
  }

  /**
   * Remove until we get to allowed group name length.
   *
   * @param name name
   *
   * @return validated length
   */
  private String validateGroupNameLength(String name) {
    if (name.length() > MAX_GROUP_LENGTH) {
      // cut the part before the last underscore so that the suffix is kept
      int lastUnderscore = name.lastIndexOf('_');
      if (lastUnderscore == -1)
        return name.substring(0, MAX_GROUP_LENGTH);
      // Characters are cut from just before the last underscore so that the "_n" suffix survives.
      // For example, with 60 characters and "_3" at index 58, 5 characters are removed, giving
      // name[0..53) + "_3", which is 55 characters.
      return name.substring(0, lastUnderscore - (name.length() - MAX_GROUP_LENGTH)) + name.substring(lastUnderscore);
    }
    return name;
  }

}

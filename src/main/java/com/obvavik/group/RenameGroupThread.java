/*
 * Renames, archives or unarchives a group or project as a background process thread, moving its
 * records, document folder and template folder to match the new name. process() opens a database
 * and one transaction, checks the group exists and the target name is free, then collects the URIs
 * under the default group URI path. It then renames the group, its group URIs, URIs and folders,
 * and the child groups of a project. Each folder moved on disk is recorded so revert() can move it
 * back on failure or cancel. After the commit it records the change through ChangesManager and
 * calls reindex(); total and current feed the progress that writeThreadElements reports.
 */
package com.obvavik.group;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Thumbnails;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Flags;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.URIs;
import com.obvavik.search.GroupIndexingThread;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;
import com.obvavik.search.utils.IndexingThreadBase;
import com.obvavik.uri.URILocker;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ProcessThread used to rename a group.
 */
public final class RenameGroupThread extends ProcessThread {

  private static final Logger LOGGER = LoggerFactory.getLogger(RenameGroupThread.class);

  /**
   * ARCHIVE adds the 'd' flag and archive details to the description, UNARCHIVE removes both, and
   * RENAME is the only type that resets the owner directory of the group and its children.
   */
  public enum RenameType {
    RENAME, ARCHIVE, UNARCHIVE
  }

  private final String newGroupName;
  private final RenameType type;
  /**
   * When true, reindex() starts a GroupIndexingThread after a rename or unarchive; archive()
   * always passes false.
   */
  private final boolean reindex;
  /**
   * Whether a project's child groups, URIs and document folder move with it; rename() and
   * archive() always pass true, so only unarchive() can rename a project alone.
   */
  private final boolean allgroups;
  private final String archiveNote;

  /**
   * Progress counters; -1 means no progress is reported, because writeThreadElements only writes
   * when total is above zero.
   */
  private int total = -1;
  private int current = -1;

  public static RenameGroupThread rename(String username, Group gp, String newname, boolean reindex) {
    return new RenameGroupThread(username, gp, newname, RenameType.RENAME, reindex, true, null);
  }

  public static RenameGroupThread archive(String username, Group gp, String newname, @Nullable String note) {
    return new RenameGroupThread(username, gp, newname, RenameType.ARCHIVE, false, true, note);
  }

  public static RenameGroupThread unarchive(String username, Group gp, boolean reindex, boolean allgroups) {
    // Only a leading "archive-" prefix is stripped, so "archive-acme-docs" becomes "acme-docs".
    return new RenameGroupThread(username, gp, gp.getName().replaceFirst("^archive-", ""), RenameType.UNARCHIVE, reindex, allgroups, null);
  }

  /**
   * The group passed to the superclass is what getGroupID() and getGroup() return inside
   * process().
   */
  private RenameGroupThread(String username, Group group, String newname, RenameType t, boolean reindex, boolean allgroups, @Nullable String note) {
    super(username, "Renaming group " + group.getName() + " to " + newname, group);
    this.newGroupName = newname;
    this.type = t;
    this.reindex = reindex;
    this.allgroups = allgroups;
    this.archiveNote = note;
  }

  /**
   * Runs the whole rename in one transaction; every return inside the try still passes through the
   * finally block, which closes the database, releases the folder lock and calls complete().
   */
  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (DatabaseException e) {
      // The database never opened, so there is nothing to abort or close, and the thread completes
      // here without entering the try.
      fail("Failed to open database: " + e.getMessage());
      complete("Fail");
      return;
    }
    // movingFolder is non-null only once the folder lock is held. successMessage also records the
    // outcome: null while running or after a cancel, "fail" on failure, and the success text once
    // committed, which the catch blocks use to decide whether to revert.
    String movingFolder = null;
    String successMessage = null;
    Transaction tr = new Transaction(db);
    // Maps each folder's new location to its old one, so revert() can rename them back.
    Map<File, File> moved = new HashMap<>();
    try {
      tr.begin();

      // the member performing the operation (used for the archive details)
      Member member = DatabaseQuery.getMemberByUsername(db, getUsername());

      // First, we get the group by ID
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      if (group == null) {
        fail("Missing group");
        successMessage = "fail";
        tr.abort();
        return;
      }

      // check if group/project with target name exists
      Group existing = DatabaseQuery.getGroupByName(db, newGroupName);
      // A group named newGroupName already exists, so nothing is changed.
      if (existing != null) {
        fail("There is already a group/project with this name");
        successMessage = "fail";
        tr.abort();
        return;
      }

      // are we unarchiving?
      boolean isProject = GroupRule.isProject(group);
      // Derived from the names rather than from type, so a RENAME from an "archive-" name to a
      // plain name also runs the document ID and publication checks below.
      boolean unarchiving = group.getName().startsWith("archive-") && !newGroupName.startsWith("archive-");

      String existingName = group.getName();

      GroupURI defGuri = GroupURIRule.getDefaultGroupURI(group);

      Collection<Group> children = Collections.emptyList();

      if (isProject) {
        // get all the children groups
        children = DatabaseQuery.getGroupsByNameStartsWith(db, existingName+"-");
        // A project with no default group URI gets one built from its first child's scheme, host
        // and port; the path puts dashes as slashes, so project "acme" gets the site prefix plus
        // "/acme/%".
        if (defGuri == null && !children.isEmpty()) {
          GroupURI dadguri = GroupURIRule.getDefaultGroupURI(children.iterator().next());
          if (dadguri != null) {
            defGuri = GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, Collections.emptyList(), group, group.getGroupURIsCol(), dadguri.getScheme(), dadguri.getHost().getName(), dadguri.getPort(), GlobalSettings.getSitePrefix()+"/"+group.getName().replace('-', '/')+"/%", false, false);
          } else {
            LOGGER.error("Group {} does not have a default Group URI", group.getName());
          }
        }
      }

      // get the defGuri path
      String defGuriPath = defGuri != null ? defGuri.getPath() : null;

      // the uris of all the docs/folders that will be moving
      List<Long> uriidsToMove = new ArrayList<>();

      // the uris that need updating
      Set<Long> uriidsToUpdate = new HashSet<>();

      // When a project is renamed without its groups, the scan is skipped and uriidsToMove stays
      // empty.
      if (defGuri != null && (!isProject || allgroups)) { // not needed for a project renamed without its groups
        // The trailing slash stops a folder "/acme/docs" from matching a sibling such as
        // "/acme/docsold".
        String defpathTruncated = GroupURIs.truncatePath(defGuriPath)+"/";

        // get all documents inside the group folder
        String host = defGuri.getHost().getName();
        Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, defGuri.getScheme(), host, defGuri.getPort(), defpathTruncated);
        updateStatus(ProcessStage.Status.INPROGRESS, "Checking "+uris.size()+" folders/documents before moving");

        uriidsToMove = new ArrayList<>(uris.size());

        // Two units per URI, one for this check pass and one for the move pass; 500 URIs give a
        // total of 1000.
        total =  uris.size()*2;
        current = 0;
        for (URI uri : uris) {
          String path = uri.getPath();
          if (path != null && path.toLowerCase().startsWith(defpathTruncated)) {

            // check we're not wrongly unarchiving a URI that some other group is already using (document ID, publication ID)
            if (unarchiving) {
              // Moving would give two URIs on this host the same document ID or publication, so
              // the thrown Exception ends in the Throwable handler, which aborts and reverts.
              if (uri.getDocID() != null) {
                URI otherOne = DatabaseQuery.getUriByHostDocumentID(db, host, uri.getDocID());
                if (otherOne != null) {
                  throw new Exception("Cannot move URI "+uri.getId()+" because URI "+otherOne.getId()+" already has the document ID "+uri.getDocID());
                }
              }
              List<Publication> publications = DatabaseQuery.getPublicationsByRootURIGroups(db, uri.getId(), Collections.singletonList(getGroup()), false);
              if (publications != null && !publications.isEmpty()) {
                for (Publication publication : publications) {
                  Publication otherOne = DatabaseQuery.getPublicationByPublicationIDHost(db, publication.getId(), uri.getHost());
                  if (otherOne != null) {
                    throw new Exception("Cannot move URI "+uri.getId()+" because URI "+otherOne.getRootURIId()+" already has the publication "+otherOne.getId());
                  }
                }
              }
            }

            uriidsToMove.add(uri.getId());

            // check xrefs not in this group...
            Collection<URI> xuris = DatabaseQuery.getURIsByURIXRefsAllGroups(db, uri, false);
            for (URI xuri : xuris) {
              String xpath = xuri.getPath();
              if (xpath != null && !xpath.toLowerCase().startsWith(defpathTruncated)) {
                uriidsToUpdate.add(xuri.getId());
              }
            }
          }

          current++;

          // commit at regular intervals
          if (current % 1000 == 0) {
            tr.commitAndStart();
          }
          // Nothing has been moved on disk yet, so aborting the transaction is enough.
          if (wasCancelled()) {
            tr.abort();
            return;
          }
        }

        // all good... let's move

        tr.commitAndStart();

        // The outside xrefs are counted on top of the two passes over the group's URIs.
        total += uriidsToUpdate.size();

      }

      // archiving or unarchiving?
      if (type == RenameType.ARCHIVE) {
        // archive group flagged as archived "d"
        group.setFlags(Flags.add(group.getFlags(), 'd'));

        // details
        addArchiveDetails(db, group, member, archiveNote);

      } else if (type == RenameType.UNARCHIVE) {
        // unarchive group
        group.setFlags(Flags.remove(group.getFlags(), 'd'));

        removeArchiveDetails(group);
      }

      // rename the group & set the owner
      group.setName(newGroupName);

      // A project owns its own directory; a group is owned by its parent project, whose name
      // GroupRule derives from the new name.
      if (type == RenameType.RENAME) {
        group.setOwnerDirectory(GroupRule.isProject(group) ? newGroupName : GroupRule.getParentProjectName(newGroupName));
      } else if (type == RenameType.UNARCHIVE && isProject && group.getOwnerDirectory() == null) {
        group.setOwnerDirectory(group.getName());
      }

      String visibility = group.getControlGroupName();
      // Non-public control group names follow the group name, so they are renamed with it.
      if (!GroupRule.isPublicGroup(visibility)) {
        group.setControlGroupName(newGroupName);
      }

      updateStatus(ProcessStage.Status.INPROGRESS, "DB Object has been renamed");

      // a project renamed without its groups only gets its own group URIs updated
      if (isProject && !allgroups) {

        // update the project's group URIs
        if (defGuri != null) {
          // With site prefix "/ps" and new name "beta-docs", this gives "/ps/beta/docs/", which
          // replaces the old prefix in each matching path.
          String newpathTruncated = GlobalSettings.getSitePrefix()+"/"+newGroupName.replace('-', '/')+"/";
          String defpathTruncated = GroupURIs.truncatePath(defGuriPath)+"/";

          Collection<GroupURI> guris = group.getGroupURIsCol();
          updateStatus(ProcessStage.Status.INPROGRESS, "Found "+guris.size()+" group folder"+(guris.size()==1 ? "" : "s")+" to move");
          for (GroupURI guri : guris) {
            String path = guri.getPath();
            if (path != null && path.startsWith(defpathTruncated)) {
              guri.setPath(newpathTruncated+path.substring(defpathTruncated.length()));
            }
          }
        }

        // The children still carry the old prefix, so GroupRule.createArchivedProject gets the old
        // name along with the renamed group.
        if (!children.isEmpty()) {
          // create archived projects for subprojects that have been archived
          GroupRule.createArchivedProject(existingName, group, db);
        }

      } else {
        // Document folders mirror the group name with dashes as directory levels under the
        // document path, e.g. "acme-docs" maps to "acme/docs".
        File existingDocFolder = new File(Settings.getDocumentPath(), existingName.replace('-', '/'));
        File newDocFolder = new File(Settings.getDocumentPath(), newGroupName.replace('-', '/'));

        String folderPath = existingDocFolder.getCanonicalPath();
        // Another thread holds the folder lock, so the thread fails before anything is moved.
        String threadid = URILocker.getLocker(folderPath);
        if (threadid != null) {
          fail("There are documents/folders currently being moved/shared");
          successMessage = "fail";
          tr.abort();
          return;
        }

        // rename the folder
        if (existingDocFolder.exists()) {
          // The lock is taken only when the folder exists. movingFolder is set only once the lock
          // is taken, so the finally block unlocks only a lock held by this thread.
          URILocker.lock(folderPath, getThreadID());
          movingFolder = folderPath;

          // File.renameTo needs the parent folder to exist and only returns false on failure, so
          // both steps throw IOException, whose handler reverts earlier moves.
          if (!newDocFolder.getParentFile().exists()) {
            if (!newDocFolder.getParentFile().mkdirs()) {
              throw new IOException("Failed creating folder "+newDocFolder.getParentFile().getCanonicalPath());
            }
          }

          if (existingDocFolder.renameTo(newDocFolder)) {
            // Recorded only after a successful rename, so revert() never moves back a folder that
            // did not move.
            moved.put(newDocFolder, existingDocFolder);
          } else {
            throw new IOException("Failed moving "+existingDocFolder.getCanonicalPath()+" to "+newDocFolder.getCanonicalPath());
          }
          updateStatus(ProcessStage.Status.INPROGRESS, "Folder has been renamed");
        }

        if (defGuri != null) {
          String newpathTruncated = GlobalSettings.getSitePrefix()+"/"+newGroupName.replace('-', '/')+"/";
          String defpathTruncated = GroupURIs.truncatePath(defGuriPath)+"/";

          // update groupuris ~ there could potentially be more than one here if the path has a // and is /projnam-groupname and /guri-groupname
          Collection<GroupURI> guris = DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(db, defGuri.getScheme(), defGuri.getHost().getName(), defGuri.getPort(), defpathTruncated);
          updateStatus(ProcessStage.Status.INPROGRESS, "Found "+guris.size()+" group folder"+(guris.size()==1 ? "" : "s")+" to move");
          for (GroupURI guri : guris) {
            String path = guri.getPath();
            if (path != null && path.startsWith(defpathTruncated)) {
              guri.setPath(newpathTruncated+path.substring(defpathTruncated.length()));
            }
          }

          // update the default folder record ~ note it might have an extra-slash
          URI defUri = DatabaseQuery.getURIBySchemeHostPortPath(db, defGuri.getScheme(), defGuri.getHost().getName(), defGuri.getPort(), defpathTruncated.substring(0, defpathTruncated.length()-1));
          if (defUri != null) {
            defUri.setPath(newpathTruncated.substring(0, newpathTruncated.length()-1));
          }

          // now the URIs
          updateStatus(ProcessStage.Status.INPROGRESS, "Moving "+uriidsToMove.size()+" folders/documents");
          String root = defGuri.getHost().getName();
          Date modified = new Date();
          for (Long uriid : uriidsToMove) {
            // Each URI is reloaded by id because the scan transaction was committed and restarted;
            // the prefix check is repeated on the stored path.
            URI uri = DatabaseQuery.getURIById(db, uriid);
            String path = uri.getPath();
            if (path != null && path.toLowerCase().startsWith(defpathTruncated)) {
              uri.setPath(newpathTruncated+path.substring(defpathTruncated.length()));
              // Update last modified date
              uri.setLastModified(modified);
              // delete thumbnails if we're archiving
              if (type == RenameType.ARCHIVE) {
                Thumbnails.deleteThumbnails(uri.getId(), uri.getType());
              }
              current++;
              if (wasCancelled()) {
                // Aborting the transaction does not touch the disk, so moved folders are renamed
                // back first.
                revert(moved);
                tr.abort();
                return;
              }
            }
          }

          // update external xrefs
          updateStatus(ProcessStage.Status.INPROGRESS, "Updating "+uriidsToUpdate.size()+" outside xrefs");
          // Outside xrefs keep their path and only get the shared modified date.
          for (Long xuriid : uriidsToUpdate) {
            URI xuri = DatabaseQuery.getURIById(db, xuriid);

            // we update the lastmodified date
            xuri.setLastModified(modified);

            current++;

            if (wasCancelled()) {
              revert(moved);
              tr.abort();
              return;
            }
          }
          // Progress is reset so nothing more is reported once the moves are done.
          total = -1;
          current = -1;
        }
      }

      // for renaming projects - rename all the children groups + template folders to correspond
      Map<Group, String> renamed = new HashMap<>();
      List<Group> notRenamed = new ArrayList<>();
      // there are no groups undergoing erase etc. while the transaction is open,
      // so they should be correctly named, i.e. with a group prefix
      if (isProject) {
        if (allgroups) {
          for (Group child : children) {
            // The old project prefix is swapped for the new one: project "acme" to "beta" turns
            // child "acme-docs" into "beta-docs".
            String newName = newGroupName + child.getName().substring(existingName.length());
            // check it doesn't exist already
            if (DatabaseQuery.getGroupByName(db, newName) != null) {
              // The child keeps its old name; ensureParentProjectsExist is then called for it
              // below.
              notRenamed.add(child);
              continue;
            }
            // keep track of the group for reindexing
            renamed.put(child, child.getName());
            // rename
            child.setName(newName);

            if (type == RenameType.ARCHIVE) {
              // archive group flagged as archived "d"
              child.setFlags(Flags.add(child.getFlags(), 'd'));
              // add details to description
              addArchiveDetails(db, child, member, archiveNote);
            } else if (type == RenameType.UNARCHIVE) {
              // unarchive group
              child.setFlags(Flags.remove(child.getFlags(), 'd'));
              // remove details from description
              removeArchiveDetails(child);
            }

            // set the owner
            if (type == RenameType.RENAME) {
              // Only a RENAME resets the children's owner directory, by the same rule as the
              // parent group.
              child.setOwnerDirectory(GroupRule.isProject(child) ? newName : GroupRule.getParentProjectName(newName));
            }
            // set the control group too if visible to 'group users'
            visibility = child.getControlGroupName();
            if (!GroupRule.isPublicGroup(visibility)) {
              child.setControlGroupName(newName);
            }
          }

          // now we check the project/group structure once more
          for (Group g : notRenamed) {
            GroupRule.ensureParentProjectsExist(g.getName(), g, db);
          }

          // update status
          updateStatus(ProcessStage.Status.INPROGRESS, "Renamed " + children.size() + " groups/projects");
        }

        // then template folder
        File webapp =  new File(Settings.getContextPath());
        Template oldKit = new Template(existingName);
        Template newKit = new Template(newGroupName);
        File oldtemplate = TemplateFiles.getTemplateDirectory(oldKit, webapp);
        if (oldtemplate != null && oldtemplate.exists()) {
          File newtemplate = TemplateFiles.getTemplateDirectory(newKit, webapp);
          if (!newtemplate.getParentFile().exists()) {
            if (!newtemplate.getParentFile().mkdirs()) {
              throw new IOException("Failed creating template folder "+newtemplate.getParentFile().getCanonicalPath());
            }
          }
          if (oldtemplate.renameTo(newtemplate)) {
            moved.put(newtemplate, oldtemplate);
          } else {
            throw new IOException("Failed moving "+oldtemplate.getCanonicalPath()+" to "+newtemplate.getCanonicalPath());
          }
        }

        updateStatus(ProcessStage.Status.INPROGRESS, "Moved template folder");
      }

      // USER TICKETS
      UserDetailsManager userManager = new UserDetailsManager();
      // Runs on every path that reaches the commit, before the commit itself.
      userManager.removeAll();
      updateStatus(ProcessStage.Status.INPROGRESS, "Committing changes");

      // commit all that
      tr.commit();

      // From here on the database changes are committed, so the DatabaseException and Throwable
      // handlers no longer revert folder moves.
      successMessage = "Successfully renamed group "+existingName+" to "+newGroupName;

      // now reindex all content from all concerned groups
      // Renamed will only be populated if archiving or renaming allgroups.
      if (isProject) {
        // renamed is filled only when a project was renamed with its groups, so otherwise only the
        // project itself is recorded here.
        if (type == RenameType.ARCHIVE) {
          ChangesManager.getInstance().archiveProject(db, group, existingName);
          for (Map.Entry<Group, String> r : renamed.entrySet()) {
            Group gp = r.getKey();
            if (GroupRule.isProject(gp)) {
              // we have change to record for this
              ChangesManager.getInstance().archiveProject(db, gp, r.getValue());
            } else {
              ChangesManager.getInstance().archiveGroup(db, gp, r.getValue());
            }
            // now reindex...
            reindex(gp, db);
          }
        } else {
          ChangesManager.getInstance().renameProject(db, group, existingName);
          for (Map.Entry<Group, String> r : renamed.entrySet()) {
            Group gp = r.getKey();
            if (GroupRule.isProject(gp)) {
              // we have change to record for this
              ChangesManager.getInstance().renameProject(db, gp, r.getValue());
            } else {
              ChangesManager.getInstance().renameGroup(db, gp, r.getValue());
            }
            // now reindex...
            reindex(gp, db);
          }
        }

      } else{
        if (type == RenameType.ARCHIVE) {
          ChangesManager.getInstance().archiveGroup(db, group, existingName);
        } else {
          ChangesManager.getInstance().renameGroup(db, group, existingName);
        }
        reindex(group, db);
      }

    } catch (IOException ex) {
      // Reverts without checking successMessage, unlike the two handlers below.
      LOGGER.error("Failed to move folder", ex);
      revert(moved);
      fail("Failed to move folder: " + ex.getMessage());
      successMessage = "fail";
      tr.abort();

    } catch (DatabaseException e) {
      // Folders are moved back only if the failure came before the commit.
      if (successMessage == null || "fail".equals(successMessage)) {
        revert(moved);
      }
      fail("Failed to query database: " + e.getMessage());
      successMessage = "fail";
      tr.abort();

    } catch (Throwable e) {
      LOGGER.error("Failed error", e);
      if (successMessage == null || "fail".equals(successMessage)) {
        revert(moved);
      }
      fail("Failed error: " + e.getMessage());
      successMessage = "fail";
      // just in case!
      tr.abort();

    } finally {
      // On a cancel, successMessage is still null when complete() is called.
      db.close();
      db = null;
      if (movingFolder != null) {
        URILocker.unlock(movingFolder);
      }
      // Flag the thread as complete
      complete(successMessage);
    }
  }

  /**
   * Renames each recorded folder back to its old place; a failed move is logged and shown as a
   * warning, and the rest are still tried.
   */
  private void revert(Map<File, File> moved) {
    for (Map.Entry<File, File> m : moved.entrySet()) {
      File newone = m.getKey();
      File oldone = m.getValue();
      if (!newone.renameTo(oldone)) {
        LOGGER.error("Failed to move folder {} to {}", newone.getAbsolutePath(), oldone.getAbsoluteFile());
        updateStatus(ProcessStage.Status.WARNING, "Failed to move a folder back");
      }
    }
  }

  /**
   * Queues external URLs used by the group's documents or comments for indexing in one batch, then
   * either removes the group's index when archiving or, if reindex is set, starts a separate
   * GroupIndexingThread for documents and comments; otherwise the index is left as it is.
   */
  private void reindex(Group group, Database db) throws QueryFailedException {
    // reindex all the external URLs/resources
    // which are used by a document or a comment in this group
    String request = (type == RenameType.ARCHIVE? "Archiving" : "Renaming")+" group " + group.getName();
    IndexBatch batch = new IndexBatch(group.getId()+"/"+group.getName()+"/"+request);
    PSRequester requester = new PSRequester(request);

    // get external links and resources
    Collection<Long> urlids = DatabaseQuery.getExternalURIsUsedOrCommentsInGroupByType(db, group.getId(), null);

    IndexMaster master = IndexMaster.getInstance();

    Collection<Long> indexids = new ArrayList<>();
    for (Long urlid : urlids) {
      URI uri = DatabaseQuery.getURIById(db, urlid);
      // URIs that no longer exist or that URIs.canBeIndexedAsURL rejects are dropped before the
      // batch total is set.
      if (uri != null && URIs.canBeIndexedAsURL(uri)) {
        indexids.add(urlid);
      }
    }
    batch.increaseTotal(indexids.size());
    // The batch total is fixed and marked computed before any URL is queued.
    batch.setComputed();
    for (Long id : indexids) {
      master.indexURL(id, false, batch, requester);
    }

    // now remove the entire index for that group
    if (type == RenameType.ARCHIVE) {
      master.removeIndex(group.getId());
    } else if (reindex) {
      // start group re-indexing thread
      updateStatus(ProcessStage.Status.INPROGRESS, "Starting group re-indexing (in another process thread)");
      GroupIndexingThread thread = GroupIndexingThread.newInstance(getUsername(), "Indexing group after unarchive for "+group.getName(), group);
      // we should allow document and comments to be re-indexed
      thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.DOCUMENT);
      thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.COMMENT);

      ProcessManager.getInstance().start(thread);
    }

  }

  /**
   * Appends ". Archived by" with the member's full name and the date as dd-MM-yyyy, then the
   * document and comment counts for a non-project group, then the note, and cuts the result to 250
   * characters.
   */
  private void addArchiveDetails(Database db, Group group, Member member, @Nullable String note) throws QueryFailedException {
    StringBuilder description = new StringBuilder(group.getDescription()+". Archived by "+MemberRule.getFullName(member)+" on "+LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));

    if (!GroupRule.isProject(group)) { // add info about number of documents and comments
      int documents = DatabaseQuery.getNumberURIFilesByGroup(db, group);
      int comments = DatabaseQuery.getNumberCommentsByGroup(db, group);
      description.append(" (").append(documents)
        .append(" documents, ").append(comments)
        .append(" comments)");
    }

    description.append(". ");

    if (!Strings.isEmpty(note)) {
      description.append(note).append(".");
    }

    // removeArchiveDetails can strip the details only while the ". Archived by " marker survives
    // this cut.
    if (description.length() > 250) {
      description.setLength(250);
    }
    group.setDescription(description.toString());
  }

  /**
   * Keeps the text before the first ". Archived by "; a description without the marker is left
   * unchanged.
   */
  private void removeArchiveDetails(Group group) {
    String description = group.getDescription();
    int i = description.indexOf(". Archived by ");
    if (i != -1) {
      group.setDescription(description.substring(0, i));
    }
  }


  @Override
  public void writeThreadElements(OutputPrinter out) {
    // Progress is written only while a scan or move pass is running, when total is above zero.
    if (total > 0) {
      out.startObject("progress");
      out.field("total", total);
      out.field("current", current);
      out.endObject();
    }
  }

}

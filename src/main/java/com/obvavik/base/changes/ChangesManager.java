package com.obvavik.base.changes;

import com.obvavik.base.publication.UpdateQueue;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.webhook.manager.WebhookManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the changes made to the model, in batches: the changes of a batch are written to the
 * log "com.obvavik.changes" (one line each) when the batch completes, and the documents changed
 * are passed on to the listeners (the queue of publications to update).
 *
 * <p>A change made without a batch is recorded at once. The last changes are kept in memory.
 */
public final class ChangesManager {

  /**
   * One line per change, written when the change is recorded.
   */
  private static final Logger CHANGES = LoggerFactory.getLogger("com.obvavik.changes");

  private static final ChangesManager INSTANCE = new ChangesManager();

  /**
   * Copy-on-write so that record can iterate while listeners are registered. A queue already
   * present, by equals, is not added again.
   */
  private static final List<UpdateQueue> LISTENERS = new CopyOnWriteArrayList<>();

  /** How many changes are kept in memory. */
  private static final int RECENT = 1000;

  /**
   * Guarded by synchronizing on itself. It is bounded to RECENT entries, and the oldest are
   * dropped first.
   */
  private final Deque<ChangesBatch.Change> recent = new ArrayDeque<>();

  private ChangesManager() {
  }

  /**
   * @return the changes manager
   */
  public static ChangesManager getInstance() {
    return INSTANCE;
  }

  /**
   * @param queue receives the IDs of the documents changed
   */
  public static void registerListener(UpdateQueue queue) {
    if (!LISTENERS.contains(queue)) LISTENERS.add(queue);
  }

  /**
   * @param db    the database
   * @param batch a batch of changes about to be made
   */
  public void startBatch(Database db, ChangesBatch batch) {
    if (batch.start()) CHANGES.debug("Start batch: {}", batch.getName());
  }

  /**
   * Records the changes of the batch and passes the documents changed to the listeners.
   *
   * @param db    the database
   * @param batch the batch
   */
  public void completeBatch(Database db, ChangesBatch batch) {
    // complete() empties and closes the batch before recording. A change made afterwards for this
    // batch is therefore recorded at once.
    record(batch.getName(), batch.complete());
  }

  /**
   * @return the last changes recorded, oldest first
   */
  List<ChangesBatch.Change> recent() {
    synchronized (this.recent) {
      return new ArrayList<>(this.recent);
    }
  }

  private void record(String batchName, List<ChangesBatch.Change> changes) {
    List<Long> uris = new ArrayList<>();
    for (ChangesBatch.Change c : changes) {
      // Fields in order: instant, action, type, ID, name in quotes (empty when null), comma-joined
      // group names, and the batch name in quotes. For example: modify document 42 "/a/b.xml"
      // groups=g1,g2 batch="".
      CHANGES.info("{} {} {} {} \"{}\" groups={} batch=\"{}\"", c.when().toInstant(), c.action(), c.type(), c.id(),
          c.name() == null ? "" : c.name(), String.join(",", c.groups()), batchName);
      // Only documents and URLs with an ID reach the listeners. Folders, versions and all others
      // do not. The ID must be a decimal number or Long.valueOf throws.
      if (c.id() != null && ("document".equals(c.type()) || "url".equals(c.type()))) uris.add(Long.valueOf(c.id()));
      // The index and webhooks are told of every change, one at a time, whatever its type.
      IndexMaster.changed(c.type(), c.id());
      WebhookManager.getInstance().changed(c);
      synchronized (this.recent) {
        this.recent.addLast(c);
        while (this.recent.size() > RECENT) this.recent.removeFirst();
      }
    }
    // Listeners get all the IDs of one call at once, after the loop. A document changed twice in a
    // batch appears twice.
    if (!uris.isEmpty()) {
      for (UpdateQueue q : LISTENERS) q.addAll(uris);
    }
  }

  /**
   * Group names: a Group gives its name, any other element its toString, and null elements are
   * skipped. The ID is stored as its toString, or null.
   */
  private void change(@Nullable ChangesBatch batch, String action, String type, @Nullable Object id, @Nullable String name,
      @Nullable Collection<?> groups) {
    List<String> names = new ArrayList<>();
    if (groups != null) {
      for (Object g : groups) {
        if (g instanceof Group group) names.add(group.getName());
        else if (g != null) names.add(g.toString());
      }
    }
    ChangesBatch.Change c = new ChangesBatch.Change(new Date(), action, type, id == null ? null : id.toString(), name, names);
    // Buffered only while the batch is started and not completed. Otherwise the change is recorded
    // at once under the batch name, which is empty when there is no batch.
    if (batch != null && batch.isStarted() && !batch.isCompleted()) batch.add(c);
    else record(batch == null ? "" : batch.getName(), List.of(c));
  }

  private static String typeOf(URI uri) {
    // Tested first, so an external URI is "url" even if it is also a folder.
    if (uri.isExternal()) return "url";
    // A URI counts as a folder either by its folder flag or by its type string "folder".
    if (uri.isFolder() || "folder".equals(uri.getType())) return "folder";
    return "document";
  }

  /**
   * A null group gives an empty list, so the change is recorded with no groups.
   */
  private static List<Group> one(@Nullable Group group) {
    return group == null ? List.of() : List.of(group);
  }

  // URIs

  /** Records a URI created. @param db the database @param batch the batch @param uri the URI @param groups its groups */
  public void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    change(batch, "create", typeOf(uri), uri.getId(), uri.getPath(), groups);
  }

  /** Records a URI created. @param db the database @param uri the URI @param groups its groups */
  public void createURI(Database db, URI uri, Collection<Group> groups) {
    createURI(db, null, uri, groups);
  }

  /** Records a URI modified. @param db the database @param batch the batch @param uri the URI @param groups its groups */
  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    change(batch, "modify", typeOf(uri), uri.getId(), uri.getPath(), groups);
  }

  /** Records a URI modified. @param db the database @param batch the batch @param uri the URI @param group its group */
  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, @Nullable Group group) {
    modifyURI(db, batch, uri, one(group));
  }

  /** Records a URI modified. @param db the database @param batch the batch @param uri the URI */
  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri) {
    modifyURI(db, batch, uri, List.of());
  }

  /** Records a URI modified. @param db the database @param uri the URI @param groups its groups */
  public void modifyURI(Database db, URI uri, Collection<Group> groups) {
    modifyURI(db, null, uri, groups);
  }

  /** Records a URI removed from groups. @param db the database @param batch the batch @param uri the URI @param groups the groups */
  public void deleteURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    change(batch, "delete", typeOf(uri), uri.getId(), uri.getPath(), groups);
  }

  /** Records a URI archived. @param db the database @param batch the batch @param uri the URI @param groups its groups */
  public void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    change(batch, "archive", typeOf(uri), uri.getId(), uri.getPath(), groups);
  }

  /** Records a URI archived. @param db the database @param uri the URI @param groups its groups */
  public void archiveURI(Database db, URI uri, Collection<Group> groups) {
    archiveURI(db, null, uri, groups);
  }

  /** Records a document deleted. @param db the database @param batch the batch @param id its ID @param docid its document ID @param path its path @param groups its groups */
  public void deleteDocument(Database db, @Nullable ChangesBatch batch, Long id, @Nullable String docid, String path,
      Collection<Group> groups) {
    change(batch, "delete", "document", id, path, groups);
  }

  /** Records a folder deleted. @param db the database @param batch the batch @param id its ID @param docid its document ID @param path its path @param groups its groups */
  public void deleteFolder(Database db, @Nullable ChangesBatch batch, Long id, @Nullable String docid, String path,
      Collection<Group> groups) {
    change(batch, "delete", "folder", id, path, groups);
  }

  /** Records a URL deleted. @param db the database @param batch the batch @param id its ID @param docid its document ID @param path its path @param groups its groups */
  public void deleteURL(Database db, @Nullable ChangesBatch batch, Long id, @Nullable String docid, String path,
      Collection<Group> groups) {
    change(batch, "delete", "url", id, path, groups);
  }

  // Versions, workflows and comments

  /** Records a version created. @param db the database @param batch the batch @param uri the document @param version the version @param groups its groups */
  public void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    // Recorded with the version's ID and title. The document itself is not recorded, so it is not
    // passed to the listeners.
    change(batch, "create", "version", version.getId(), version.getContentTitle(), groups);
  }

  /** Records a version created. @param db the database @param uri the document @param version the version @param groups its groups */
  public void createVersion(Database db, URI uri, XLink version, Collection<Group> groups) {
    createVersion(db, null, uri, version, groups);
  }

  /** Records a version archived. @param db the database @param batch the batch @param uri the document @param version the version @param groups its groups */
  public void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    change(batch, "archive", "version", version.getId(), version.getContentTitle(), groups);
  }

  /** Records a version archived. @param db the database @param uri the document @param version the version @param groups its groups */
  public void archiveVersion(Database db, URI uri, XLink version, Collection<Group> groups) {
    archiveVersion(db, null, uri, version, groups);
  }

  /** Records a workflow created. @param db the database @param batch the batch @param workflow the workflow @param groups its groups */
  public void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups) {
    change(batch, "create", "workflow", workflow.getId(), workflow.getStatus(), groups);
  }

  /** Records a workflow created. @param db the database @param workflow the workflow @param groups its groups */
  public void createWorkflow(Database db, XLink workflow, Collection<Group> groups) {
    createWorkflow(db, null, workflow, groups);
  }

  /** Records a workflow deleted. @param db the database @param batch the batch @param id its ID @param groups its groups */
  public void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long id, Collection<Group> groups) {
    change(batch, "delete", "workflow", id, null, groups);
  }

  /** Records a task updated. @param db the database @param batch the batch @param id the ID of the thread @param groups its groups */
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, Long id, Collection<Group> groups) {
    change(batch, "modify", "task", id, null, groups);
  }

  /** Records a comment created. @param db the database @param batch the batch @param comment the comment @param groups its groups */
  public void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    change(batch, "create", "comment", comment.getId(), comment.getContentTitle(), groups);
  }

  /** Records a comment created. @param db the database @param comment the comment @param groups its groups */
  public void createComment(Database db, XLink comment, Collection<Group> groups) {
    createComment(db, null, comment, groups);
  }

  /** Records a comment modified. @param db the database @param batch the batch @param comment the comment @param groups its groups */
  public void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    change(batch, "modify", "comment", comment.getId(), comment.getContentTitle(), groups);
  }

  /** Records a comment modified. @param db the database @param comment the comment @param groups its groups */
  public void modifyComment(Database db, XLink comment, Collection<Group> groups) {
    modifyComment(db, null, comment, groups);
  }

  /** Records a comment deleted. @param db the database @param batch the batch @param id its ID @param groups its groups */
  public void deleteComment(Database db, @Nullable ChangesBatch batch, Long id, Collection<Group> groups) {
    change(batch, "delete", "comment", id, null, groups);
  }

  /** Records a comment archived. @param db the database @param comment the comment @param groups its groups */
  public void archiveComment(Database db, XLink comment, Collection<Group> groups) {
    // Always recorded at once, as there is no batch.
    change(null, "archive", "comment", comment.getId(), comment.getContentTitle(), groups);
  }

  /** Records a comment unarchived. @param db the database @param comment the comment @param groups its groups */
  public void unarchiveComment(Database db, XLink comment, Collection<Group> groups) {
    change(null, "unarchive", "comment", comment.getId(), comment.getContentTitle(), groups);
  }

  // Publications

  /** Records a publication created. @param db the database @param batch the batch @param pub the publication @param uris its documents */
  public void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<?> uris) {
    // The publication has no groups. Each of its documents is then recorded as modified so that
    // the listeners receive it. Elements that are not URIs are skipped.
    change(batch, "create", "publication", pub.getId(), pub.getPublicationId(), List.of());
    for (Object u : uris) if (u instanceof URI uri) modifyURI(db, batch, uri, List.of());
  }

  /** Records a publication deleted. @param db the database @param batch the batch @param pub the publication @param uris its documents */
  public void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<?> uris) {
    change(batch, "delete", "publication", pub.getId(), pub.getPublicationId(), List.of());
    for (Object u : uris) if (u instanceof URI uri) modifyURI(db, batch, uri, List.of());
  }

  /**
   * Records a publication modified.
   *
   * @param db       the database
   * @param batch    the batch
   * @param pub      the publication
   * @param added    the documents added
   * @param modified the documents modified
   * @param removed  the documents removed
   * @param deleted  the documents (or their IDs) deleted
   */
  public void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<?> added,
      Collection<?> modified, Collection<?> removed, Collection<?> deleted) {
    change(batch, "modify", "publication", pub.getId(), pub.getPublicationId(), List.of());
    // Only added, modified and removed documents are recorded. Deleted ones are not, as they may
    // be bare IDs.
    for (Collection<?> uris : List.of(added, modified, removed)) {
      for (Object u : uris) if (u instanceof URI uri) modifyURI(db, batch, uri, List.of());
    }
  }

  // Group folders

  /** Records a group folder shared. @param db the database @param batch the batch @param guri the folder @param groups the groups */
  public void createGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI guri, Collection<Group> groups) {
    change(batch, "create", "groupfolder", guri.getId(), guri.getPath(), groups);
  }

  /** Records a group folder shared. @param db the database @param guri the folder @param groups the groups */
  public void createGroupfolder(Database db, GroupURI guri, Collection<Group> groups) {
    createGroupfolder(db, null, guri, groups);
  }

  /** Records a group folder modified. @param db the database @param batch the batch @param guri the folder @param groups the groups */
  public void modifyGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI guri, Collection<Group> groups) {
    change(batch, "modify", "groupfolder", guri.getId(), guri.getPath(), groups);
  }

  /** Records a group folder modified. @param db the database @param guri the folder @param groups the groups */
  public void modifyGroupfolder(Database db, GroupURI guri, Collection<Group> groups) {
    modifyGroupfolder(db, null, guri, groups);
  }

  /** Records a group folder unshared. @param db the database @param batch the batch @param id its ID @param path its path @param groups the groups */
  public void deleteGroupfolder(Database db, @Nullable ChangesBatch batch, Long id, String path, Collection<Group> groups) {
    change(batch, "delete", "groupfolder", id, path, groups);
  }

  /** Records a group folder unshared. @param db the database @param id its ID @param path its path @param groups the groups */
  public void deleteGroupfolder(Database db, Long id, String path, Collection<Group> groups) {
    deleteGroupfolder(db, null, id, path, groups);
  }

  // Groups and projects

  /** Records a group created. @param db the database @param batch the batch @param group the group */
  public void createGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    change(batch, "create", "group", group.getId(), group.getName(), one(group));
  }

  /** Records a group created. @param db the database @param group the group */
  public void createGroup(Database db, Group group) {
    createGroup(db, null, group);
  }

  /** Records a project created. @param db the database @param batch the batch @param project the project */
  public void createProject(Database db, @Nullable ChangesBatch batch, Group project) {
    change(batch, "create", "project", project.getId(), project.getName(), one(project));
  }

  /** Records a group modified. @param db the database @param group the group */
  public void modifyGroup(Database db, Group group) {
    // Group, project and member changes below take no batch and are always recorded at once.
    change(null, "modify", "group", group.getId(), group.getName(), one(group));
  }

  /** Records a project modified. @param db the database @param project the project */
  public void modifyProject(Database db, Group project) {
    change(null, "modify", "project", project.getId(), project.getName(), one(project));
  }

  /** Records the properties of a group modified. @param db the database @param group the group */
  public void modifyGroupProperties(Database db, Group group) {
    change(null, "modify", "group-properties", group.getId(), group.getName(), one(group));
  }

  /** Records a group renamed. @param db the database @param group the group @param previous its previous name */
  public void renameGroup(Database db, Group group, String previous) {
    // The name field holds the old and new names, for example "Alpha -> Beta". archiveGroup and
    // archiveProject use the same form.
    change(null, "rename", "group", group.getId(), previous + " -> " + group.getName(), one(group));
  }

  /** Records a project renamed. @param db the database @param project the project @param previous its previous name */
  public void renameProject(Database db, Group project, String previous) {
    change(null, "rename", "project", project.getId(), previous + " -> " + project.getName(), one(project));
  }

  /** Records a group archived. @param db the database @param group the group @param previous its previous name */
  public void archiveGroup(Database db, Group group, String previous) {
    change(null, "archive", "group", group.getId(), previous + " -> " + group.getName(), one(group));
  }

  /** Records a project archived. @param db the database @param project the project @param previous its previous name */
  public void archiveProject(Database db, Group project, String previous) {
    change(null, "archive", "project", project.getId(), previous + " -> " + project.getName(), one(project));
  }

  /** Records a group deleted. @param db the database @param id its ID @param name its name */
  public void deleteGroup(Database db, Long id, String name) {
    // The group no longer exists, so its name stands in for the group list.
    change(null, "delete", "group", id, name, List.of(name));
  }

  /** Records a project deleted. @param db the database @param id its ID @param name its name */
  public void deleteProject(Database db, Long id, String name) {
    change(null, "delete", "project", id, name, List.of(name));
  }

  // Members and memberships

  /** Records a member created. @param db the database @param member the member */
  public void createMember(Database db, Member member) {
    change(null, "create", "member", member.getId(), member.getUsername(), List.of());
  }

  /** Records a member modified. @param db the database @param member the member */
  public void modifyMember(Database db, Member member) {
    change(null, "modify", "member", member.getId(), member.getUsername(), List.of());
  }

  /** Records a member deleted. @param db the database @param id its ID @param username its username @param email its email */
  public void deleteMember(Database db, Long id, String username, @Nullable String email) {
    // The email is not recorded.
    change(null, "delete", "member", id, username, List.of());
  }

  /** Records a membership created. @param db the database @param batch the batch @param mfg the membership */
  public void createMembership(Database db, @Nullable ChangesBatch batch, @Nullable MemberForGroup mfg) {
    // A null membership records nothing.
    if (mfg == null) return;
    // When the membership has no member, the name is null, which is logged as "".
    change(batch, "create", "membership", mfg.getId(), mfg.getMember() == null ? null : mfg.getMember().getUsername(), one(mfg.getGroup()));
  }

  /** Records a membership created. @param db the database @param mfg the membership */
  public void createMembership(Database db, MemberForGroup mfg) {
    createMembership(db, null, mfg);
  }

  /** Records a membership modified. @param db the database @param mfg the membership */
  public void modifyMembership(Database db, MemberForGroup mfg) {
    change(null, "modify", "membership", mfg.getId(), mfg.getMember() == null ? null : mfg.getMember().getUsername(), one(mfg.getGroup()));
  }

  /** Records a membership deleted. @param db the database @param id its ID @param group its group */
  public void deleteMembership(Database db, Long id, Group group) {
    change(null, "delete", "membership", id, null, one(group));
  }
}

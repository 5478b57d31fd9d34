package com.obvavik.db.model;

import com.obvavik.db.Database;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A discussion thread: its root comment, the replies loaded so far and the URI it is about, as
 * seen by the given groups. Not persistent.
 */
public final class Discussion {

  private final XLink root;

  private final List<String> groups;

  private final List<XLink> replies = new ArrayList<>();

  private @Nullable XLink rootComment;

  private @Nullable URI uri;

  private @Nullable XLink draft;

  private @Nullable Integer replyCount;

  private boolean forModeration;

  /**
   * @param root   the first XLink of the thread
   * @param groups the names of the groups the replies must belong to
   */
  public Discussion(XLink root, Collection<String> groups) {
    this.root = root;
    // The names are copied, so later changes to the caller's collection do not change the filter.
    // An empty list means replies are not filtered by group.
    this.groups = new ArrayList<>(groups);
  }

  /**
   * @return the id of the thread (of its root)
   */
  public @Nullable Long getThreadID() {
    return this.root.getId();
  }

  /**
   * @return the root XLink of the thread
   */
  public XLink getRoot() {
    return this.root;
  }

  /**
   * @return the root comment once loaded, else null
   */
  public @Nullable XLink getRootComment() {
    return this.rootComment;
  }

  /**
   * @return the replies loaded, oldest first
   */
  public List<XLink> getReplies() {
    return this.replies;
  }

  /**
   * @return the number of replies once counted, else null
   */
  public @Nullable Integer getReplyCount() {
    return this.replyCount;
  }

  /**
   * @return the URI once loaded, else null
   */
  public @Nullable URI getURI() {
    return this.uri;
  }

  /**
   * @return the draft reply of the member once loaded, else null
   */
  public @Nullable XLink getDraftComment() {
    return this.draft;
  }

  /**
   * @return the names of the groups
   */
  public List<String> getGroups() {
    return this.groups;
  }

  /**
   * @return {@code true} if the root is attached to another XLink
   */
  public boolean isAttached() {
    return !this.root.getAttached().isEmpty();
  }

  /**
   * @return {@code true} if unaccepted replies are included, for moderation
   */
  public boolean isForModeration() {
    return this.forModeration;
  }

  /**
   * @param forModeration {@code true} to include unaccepted replies, for moderation
   */
  public void setForModeration(boolean forModeration) {
    this.forModeration = forModeration;
  }

  /**
   * @param db the open database
   */
  public void loadRootComment(Database db) {
    // The root XLink itself serves as the root comment.
    this.rootComment = this.root;
  }

  /**
   * Loads the root and every live reply, up to a number.
   *
   * @param db  the open database
   * @param max the most replies, or zero or less for all
   */
  public void loadAllComments(Database db, int max) {
    loadRootComment(db);
    this.replies.clear();
    List<XLink> all = visibleReplies(false);
    for (XLink r : all) {
      // A max of zero or less keeps every reply. With max 3 and 5 visible replies, the 3 oldest
      // are kept.
      if (max > 0 && this.replies.size() >= max) break;
      this.replies.add(r);
    }
    // This is the total of visible live replies, not the number loaded. With max 3 and 5 replies
    // it is 5.
    this.replyCount = all.size();
  }

  /**
   * Loads the root and every archived reply, up to a number.
   *
   * @param db  the open database
   * @param max the most replies, or zero or less for all
   */
  public void loadArchiveComments(Database db, int max) {
    loadRootComment(db);
    this.replies.clear();
    // Unlike loadAllComments, this leaves replyCount as it was.
    for (XLink r : visibleReplies(true)) {
      if (max > 0 && this.replies.size() >= max) break;
      this.replies.add(r);
    }
  }

  /**
   * Loads the root only.
   *
   * @param db the open database
   */
  public void loadFirstComment(Database db) {
    loadRootComment(db);
    this.replies.clear();
  }

  /**
   * Loads the root and the last reply.
   *
   * @param db    the open database
   * @param count {@code true} to count the replies too
   */
  public void loadLastComment(Database db, boolean count) {
    loadRootComment(db);
    List<XLink> all = visibleReplies(false);
    this.replies.clear();
    // The last reply is the one with the highest id, since visibleReplies sorts ascending. With no
    // replies the list stays empty.
    if (!all.isEmpty()) this.replies.add(all.getLast());
    // When count is false, replyCount keeps its earlier value.
    if (count) this.replyCount = all.size();
  }

  /**
   * Counts the live replies.
   *
   * @param db the open database
   */
  public void loadReplyCount(Database db) {
    this.replyCount = visibleReplies(false).size();
  }

  /**
   * Loads the draft reply of a member.
   *
   * @param db     the open database
   * @param member the member
   */
  public void loadDraftComment(Database db, @Nullable Member member) {
    this.draft = null;
    if (member == null) return;
    for (XLink r : this.root.getRepliesCol()) {
      // The member is compared by identity. If the member has several drafts, the last one met in
      // iteration wins.
      if ("Draft".equals(r.getStatus()) && r.getMember() == member) this.draft = r;
    }
  }

  /**
   * Loads the URI of the discussion (of the root, or of the XLink it is attached to).
   *
   * @param db    the open database
   * @param group the group it is loaded for (the URI does not depend on it)
   */
  public void loadUri(Database db, @Nullable Group group) {
    this.uri = this.root.getUri();
    for (XLinkForAttachedXLink a : this.root.getAttached()) {
      // The root's own URI takes precedence. Otherwise the first attached XLink with a URI gives
      // it.
      if (this.uri == null && a.getAttachedXLink() != null) this.uri = a.getAttachedXLink().getUri();
    }
  }

  private List<XLink> visibleReplies(boolean archived) {
    List<XLink> list = new ArrayList<>();
    for (XLink r : this.root.getRepliesCol()) {
      String role = r.getContentRole();
      // Replies without a content role are never shown. The "archive-" prefix decides whether a
      // reply counts as archived or live.
      if (role == null || role.startsWith("archive-") != archived) continue;
      if ("Draft".equals(r.getStatus())) continue;
      // Only an explicit FALSE hides a reply. A null accepted flag counts as accepted.
      if (!this.forModeration && Boolean.FALSE.equals(r.getAccepted())) continue;
      // A reply must belong to at least one group whose name is in the list.
      if (!this.groups.isEmpty() && r.getGroupsCol().stream().noneMatch(g -> this.groups.contains(g.getName()))) continue;
      list.add(r);
    }
    // Replies are sorted by id, oldest first. A null id sorts as 0, so replies not yet inserted
    // come first.
    list.sort((a, b) -> Long.compare(a.getId() == null ? 0 : a.getId(), b.getId() == null ? 0 : b.getId()));
    return list;
  }
}

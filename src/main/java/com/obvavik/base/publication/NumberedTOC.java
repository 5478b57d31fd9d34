package com.obvavik.base.publication;

import java.util.Date;

import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationTree;

/**
 * The table of contents of a publication with the numbers of its headings, as cached.
 */
public final class NumberedTOC {

  /**
   * Tree and numbering are kept as given, not copied, so their own state is shared with the
   * caller.
   */
  private final PublicationTree tree;

  private final FragmentNumbering numbering;

  /**
   * A primitive, so every TOC has a group ID.
   */
  private final long groupId;

  private final String type;

  private final boolean current;

  private final Date lastUpdated;

  private final boolean draft;

  /**
   * @param tree        the publication tree
   * @param numbering   the numbers of its headings
   * @param groupId     the default group of the publication
   * @param type        the publication type
   * @param current     whether it is the TOC of the current content (not of a version)
   * @param lastUpdated when it was built
   * @param draft       whether it includes draft content
   */
  public NumberedTOC(PublicationTree tree, FragmentNumbering numbering, long groupId, String type,
      boolean current, Date lastUpdated, boolean draft) {
    this.tree = tree;
    this.numbering = numbering;
    this.groupId = groupId;
    this.type = type;
    this.current = current;
    // Date is mutable, so a copy is kept and the caller's later changes cannot move the cached
    // time.
    this.lastUpdated = new Date(lastUpdated.getTime());
    this.draft = draft;
  }

  /** @return the publication tree */
  public PublicationTree getPublicationTree() {
    return this.tree;
  }

  /** @return the numbers of the headings */
  public FragmentNumbering getFragmentNumbering() {
    return this.numbering;
  }

  /** @return when it was built */
  public Date getLastUpdated() {
    // Returns a copy for the same reason, so callers cannot alter the cached time through it.
    return new Date(this.lastUpdated.getTime());
  }

  /** @return the default group of the publication */
  public long getGroupId() {
    return this.groupId;
  }

  /** @return the publication type */
  public String getType() {
    return this.type;
  }

  /** @return whether it is the TOC of the current content */
  public boolean isCurrent() {
    return this.current;
  }

  /** @return whether it includes draft content */
  public boolean isDraft() {
    return this.draft;
  }
}

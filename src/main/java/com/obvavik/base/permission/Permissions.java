package com.obvavik.base.permission;

import org.jspecify.annotations.Nullable;

/**
 * What a permission check found out about the requester: who they are and what more they may do.
 * {@link PermissionManager} fills in the member; the checks set the rest.
 */
public final class Permissions {

  /**
   * Every field starts empty or false, so nothing is granted unless PermissionManager or a check
   * sets it.
   */
  private @Nullable Long memberId = null;

  /**
   * Kept beside memberId but set separately. PermissionManager sets it to memberId != null.
   */
  private boolean loggedIn = false;

  /**
   * Set by checks that grant it. A caller reading it after a refused check should expect it to be
   * false.
   */
  private boolean setGroups = false;

  /**
   * Set by EditGroupCheck and by EditXLinkCheck when the requester manages one of the link's
   * groups.
   */
  private boolean editAllXLinks = false;

  /**
   * @return the ID of the requester, null when not signed in
   */
  public @Nullable Long getMemberId() {
    return this.memberId;
  }

  /**
   * @param memberId the ID of the requester, null when not signed in
   */
  public void setMemberId(@Nullable Long memberId) {
    this.memberId = memberId;
  }

  /**
   * @return true if the requester is signed in
   */
  public boolean isLoggedIn() {
    return this.loggedIn;
  }

  /**
   * @param loggedIn true if the requester is signed in
   */
  public void setLoggedIn(boolean loggedIn) {
    this.loggedIn = loggedIn;
  }

  /**
   * @return true if the requester may set the groups of the links they create (a contributor)
   */
  public boolean getSetGroups() {
    return this.setGroups;
  }

  /**
   * @param setGroups true if the requester may set the groups of the links they create
   */
  public void setSetGroups(boolean setGroups) {
    this.setGroups = setGroups;
  }

  /**
   * @return true if the requester may edit every link of the group (a manager)
   */
  public boolean getEditAllXLinks() {
    return this.editAllXLinks;
  }

  /**
   * @param editAllXLinks true if the requester may edit every link of the group
   */
  public void setEditAllXLinks(boolean editAllXLinks) {
    this.editAllXLinks = editAllXLinks;
  }

}

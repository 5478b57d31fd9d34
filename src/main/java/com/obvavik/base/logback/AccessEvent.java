package com.obvavik.base.logback;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An access to a protected service, written to the access log (logback logger {@code access}).
 *
 * @param service    the service accessed, for example "query"
 * @param status     the HTTP status returned
 * @param duration   how long the request took, in milliseconds
 * @param permission the permission the service requires
 * @param username   the member who made the request, if known
 * @param groupId    the group the request was about, if any
 * @param groupName  the name of that group, if any
 * @param path       the path requested
 */
public record AccessEvent(String service, int status, long duration, Permission permission,
    @Nullable String username, @Nullable Long groupId, @Nullable String groupName, String path) {

  /**
   * This logger is named "access" rather than after the class, so the configuration can route it
   * on its own.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger("access");

  /**
   * The permission a service requires.
   */
  public enum Permission {
    /** Any signed-in member. */
    MEMBER,
    /** A manager of the project. */
    PROJECT_MANAGER,
    /** An administrator. */
    ADMINISTRATOR
  }

  /**
   * Writes this event to the access log.
   */
  public void log() {
    // An unknown user or group is shown as "-". The group ID is added only when known: "group=Docs
    // (12)", or "group=- (12)" without a name.
    LOGGER.info("{} {} {} {}ms permission={} user={} group={}{}", this.service, this.path,
        this.status, this.duration, this.permission, this.username == null ? "-" : this.username,
        this.groupName == null ? "-" : this.groupName, this.groupId == null ? "" : " (" + this.groupId + ")");
  }

}

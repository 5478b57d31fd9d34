package com.obvavik.base.web;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The memberships of a member as the permission checks read them: the name of each group the
 * member belongs to, with the editor flags of that membership (for example "c" for contributor).
 *
 * <p>Immutable; kept in the cache of {@link UserDetailsManager}.
 */
public final class UserDetails implements Serializable {

  private static final long serialVersionUID = 1L;

  private final LinkedHashMap<String, String> flags;

  /**
   * @param flags the editor flags of each membership by group name
   */
  public UserDetails(Map<String, String> flags) {
    // Copied so that later changes to the caller's map do not reach these details or the cached
    // entry. The group order of the given map is kept.
    this.flags = new LinkedHashMap<>(flags);
  }

  /**
   * @return the editor flags by group name (read only)
   */
  public Map<String, String> flags() {
    return Collections.unmodifiableMap(this.flags);
  }

  @Override
  public String toString() {
    return "UserDetails" + this.flags;
  }

}

package com.obvavik.group;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import org.jspecify.annotations.Nullable;

public final class Groups {

  private Groups() {}

  /**
   * Returns the group specified in the request or default.
   *
   * If the request contains a group parameter, the specified group is returned.
   * Otherwise, the group of the request is returned.
   *
   * @param req The request
   *
   * @return The corresponding group or <code>null</code> if the group could not be found
   */
  public static @Nullable Group getGroup(GeneratorRequest req) throws QueryFailedException {
    // An empty or missing group parameter falls back to the request's own group, so an explicit
    // name always wins. The result is null if the named group is not found or the request has
    // none.
    String group = req.getParameter(StandardParameters.group);
    if (!Strings.isEmpty(group))
      return GroupRule.getGroup(req.getDatabase(), group);
    else
      return req.getGroup();
  }

}

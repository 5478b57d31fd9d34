package com.obvavik.action;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Utility methods for building additional classes around actions.
 *
 */
public final class ActionUtils {

  /**
   * Util class
   */
  private ActionUtils() {
  }

  /**
   * @param req The generator request.
   * @param res The generator response.
   *
   * @return The action processor, or null (with the error set in the response).
   */
  public static @Nullable ActionProcessor<? extends DBObject> createProcessor(GeneratorRequest req, GeneratorResponse res) {
    Member member = Objects.requireNonNull(req.getMember());
    Group group = Objects.requireNonNull(req.getGroup());

    // Determine the object performing the batch action
    String object = req.getParameter(StandardParameters.object);
    // Determine the action to be performed
    String action = req.getParameter(StandardParameters.action);
    // Processors are created only after the request has been validated, because the generators
    // require the object and action parameters.
    assert object != null && action != null;

    // current details
    Long memid = member.getId();
    String groupname = group.getName();
    // User details are looked up by member ID and passed to the permission checks in execute.
    UserDetails userdetails = new UserDetailsManager().get(req.getDatabase(), memid);

    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();

    // Remaining parameters (prefixed with "action.")
    Map<String, String> params = new HashMap<>();
    for (Map.Entry<String, String> param : req.getParameters().entrySet()) {
      if (param.getKey().startsWith("action.")) {
        // 7 is the length of "action.", so "action.label"="x" is stored as "label"="x".
        params.put(param.getKey().substring(7), param.getValue());
      }
    }
    String sessionid = SecurityUtils.getPublisherSessionID(req);
    if (sessionid != null) {
      // A "sessionid" entry overwrites any "action.sessionid" that the client supplied.
      params.put("sessionid", sessionid);
    }

    // TODO spot when can't be reached and log to server
    try {
      // Only "uri" and "xlink" are supported; any other object falls through to the bad-request
      // error below.
      if ("uri".equals(object)) {
        return new URIActionProcessor(action, params, member, groupname, userdetails, SecurityUtils.getUserToken(req.getHttpServletRequest()), db, tr);
      } else if ("xlink".equals(object)) {
        return new XLinkActionProcessor(action, params, member, groupname, userdetails, SecurityUtils.getUserToken(req.getHttpServletRequest()), db, tr);
      }
    } catch (IllegalArgumentException ex) {
      // TODO could set error code in exception
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid action parameter '" + action + "' for object " + object);
      // Constructors throw IllegalArgumentException for an unknown action name, for example
      // through URIActionProcessor.createAction.
      return null;
    }

    res.setError(GeneratorStatus.BAD_REQUEST,
        "Invalid object parameter '" + object + "', currently, only 'uri' and 'xlink' are supported.");
    return null;
  }

}

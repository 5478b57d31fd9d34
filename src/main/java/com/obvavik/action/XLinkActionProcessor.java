package com.obvavik.action;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ActionProcessor for XLinks (comments and tasks).
 *
 */
public final class XLinkActionProcessor extends ActionProcessor<XLink> {

  /**
   * Logger for warnings
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkActionProcessor.class);

  /**
   * Constant names are matched against the upper-cased action name, so "addlabel" and "AddLabel"
   * both select ADDLABEL.
   */
  private enum XLinkActionName {
    ADDLABEL, REMOVELABEL
  }

  /**
   * Allowed content roles for the XLinks that action can be applied to.
   */
  private static final Set<String> ALLOWED_CONTENT_ROLES = Set.of("Comment", "File Attachment", "Workflow");

  /**
   * Initializes the Action.
   *
   * @param name         the name of the action
   * @param params       the parameters
   * @param member       the member
   * @param gname        the group name (or ALL)
   * @param details      the member's details
   * @param token        the authentication token
   * @param db           the open database connection
   * @param tr           the current open transaction
   */
  public XLinkActionProcessor(String name, Map<String, String> params, Member member, String gname,
      UserDetails details, @Nullable String token, Database db, Transaction tr) {
    super(name, params, member, gname, details, token, db, tr);
  }

  @Override
  public Action<XLink> createAction(String name) {
    // Lookup the corresponding XLinkActionName enum
    XLinkActionName actionName;

    // An unknown name makes valueOf throw IllegalArgumentException here, before the switch is
    // reached.
    actionName = XLinkActionName.valueOf(name.toUpperCase());
    switch (actionName) {
      case ADDLABEL:
        return new XLinkUpdateLabel(true);
      case REMOVELABEL:
        return new XLinkUpdateLabel(false);
      // Unreachable while the enum has only these two constants; it keeps the switch exhaustive if
      // one is added.
      default:
        throw new IllegalArgumentException("'" + name + "' is not a valid batch action for a URI.");
    }
  }

  @Override
  public @Nullable XLink loadObject(Database database, Long id) throws ActionException {
    try {
      XLink xl = DatabaseQuery.getXLinkById(database, id);
      // A missing XLink is returned as null, and so is one with a disallowed role, which is logged
      // and skipped rather than failing the batch.
      if (xl == null || ALLOWED_CONTENT_ROLES.contains(xl.getContentRole())) return xl;
      LOGGER.warn("Batch action ignoring invalid XLink {} with  content role {}", xl.getId(), xl.getContentRole());
      return null;
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load XLink with ID " + id , ex);
    }
  }

}

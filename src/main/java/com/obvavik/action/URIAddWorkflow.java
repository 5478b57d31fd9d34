/*
 * Adds a new workflow to each URI of a batch processed by a background thread, with the same
 * status, priority, due date, assignee, labels and comment content for every URI. initThread must
 * run first: it resolves the group and author, validates every request parameter and builds the
 * CreateWorkflowThread. It also records the target status and the optional uristatus filter.
 * addObject then checks each URI against that filter through matchesURI before queuing its id, and
 * permissionCheck passes the filter statuses on to AddWorkflowCheck.
 */
package com.obvavik.action;

import com.obvavik.base.FoundationException;
import com.obvavik.base.permission.AddWorkflowCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.publish.Publisher;
import com.obvavik.thread.CreateWorkflowThread;
import com.obvavik.uri.URIUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class URIAddWorkflow implements Action<URI> {

  /**
   * Slf4j logger for debugging and information messages.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URIAddWorkflow.class);

  private static final int MAX_WORKFLOW_NOTIFICATION_PSML = 20;

  /**
   * Orders workflows by id so that the one with the highest id ends up last.
   */
  private static final Comparator<XLink> XLINK_ID_COMPARATOR = Comparator.comparing(XLink::getId);

  private @Nullable CreateWorkflowThread thread = null;

  /**
   * Statuses from the uristatus parameter that a URI's latest workflow must have; the entry "none"
   * stands for URIs without any workflow. Null means no filter.
   */
  private @Nullable List<String> statuses = null;
  private @Nullable Group group = null;
  /**
   * Status the new workflows get; an empty parameter is normalised to null.
   */
  private @Nullable String status = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // "none" is removed from a copy because it matches URIs without a workflow rather than naming
    // a status. A filter of [none] gives the plain check, and [Initial,none] passes [Initial].
    // Both fields stay null until initThread runs.
    if (this.statuses != null) {
      List<String> permstatuses = new ArrayList<>(this.statuses);
      permstatuses.remove("none");
      if (!permstatuses.isEmpty()) {
        return new AddWorkflowCheck(this.group, uri, permstatuses);
      }
    }
    return new AddWorkflowCheck(this.group, uri);
  }

  @Override
  public @Nullable Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  @Override
  public void addObject(URI uri, Database db) throws ActionException {
    String error;
    try {
      // A non-null result is the reason the URI fails the uristatus filter; the URI is then
      // rejected instead of being queued.
      error = matchesURI(db, uri);
      if (error != null)
        throw new ActionException("Invalid document "+uri.getDecodedPath()+": "+error.toLowerCase());
      this.thread.addURI(uri.getId());
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to check URI", ex);
      throw new ActionException("Failed check URI: "+ex.getMessage(), ex);
    }
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr)
      throws ActionException {
    // get the group to create the workflows in (and validate it)
    String groupNameOrID = parent.getGroupName();
    try {
      this.group = GroupRule.getGroup(db, groupNameOrID);
      if (this.group == null)
        throw new ActionException("Failed to load group " + groupNameOrID);
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load group " + groupNameOrID, ex);
    }

    Member author;
    try {
      author = DatabaseQuery.getMemberById(db, parent.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load member: " + ex.getMessage(), ex);
    }

    Notify notify = Notify.SILENT;
    int maxPSML = GlobalSettings.getInt("maxWorkflowNotifications", MAX_WORKFLOW_NOTIFICATION_PSML);
    // The requested notify mode applies only when the batch has no more URIs than
    // maxWorkflowNotifications (default 20). ANNOUNCE is also downgraded to SILENT when the user
    // is not a contributor to the group.
    if (parent.getTotalIDs() <= maxPSML) {
      notify = Notify.fromString(parent.getParameter(StandardParameters.notify.getName()));
      if (notify == Notify.UNKNOWN
          || (notify == Notify.ANNOUNCE
              && !MemberRule.isContributorForGroup(parent.getUserDetails(), this.group.getName())))
        notify = Notify.SILENT;
    }

    // get the parameters we'll be setting on the workflow
    this.status        = parent.getParameter("status");
    if (this.status != null && this.status.isEmpty())
      this.status = null;
    String priority    = parent.getParameter("priority");
    String content     = parent.getParameter("content");
    String contenttype = parent.getParameter("contenttype");
    // A missing contenttype defaults to plain text; any value other than text/plain or
    // application/xhtml+xml is rejected below.
    if (contenttype == null)
      contenttype = "text/plain";

    String[] labels   = null;
    String labelsStr  = parent.getParameter("labels");

    if (!URIUtils.checkStatus(null, this.status))
      throw new ActionException("status parameter invalid", true);
    if (!URIUtils.checkPriority(null, priority))
      throw new ActionException("priority parameter invalid", true);
    if (!URIUtils.checkLabels(null, labelsStr))
      throw new ActionException("labels parameter invalid", true);
    if (labelsStr != null && labelsStr.length() > 0) {
      labels = Strings.split(labelsStr, ',');
    }
    if (!contenttype.equals("text/plain") && !contenttype.equals("application/xhtml+xml"))
      throw new ActionException("contenttype parameter allowed values: text/plain, application/xhtml+xml");

    try {
      // Content is replaced by the validated form returned for its content type, and a
      // FoundationException becomes an ActionException with the same message.
      content = XLinkRule.validateContent(contenttype, content);
    } catch (FoundationException ex) {
      throw new ActionException(ex.getMessage());
    }

    // get assignedTo and due date params
    Long assignTo = getAssignToParameter(parent);
    Date duedate = getDueDateParameter(parent);

    // check filter status
    String filterStatuses = parent.getParameter("uristatus");
    if (filterStatuses != null) {
      // Splits on commas without trimming, so "Initial, Complete" yields " Complete" with a
      // leading space.
      this.statuses = Arrays.asList(filterStatuses.split(","));
    }

    CreateWorkflowThread.Workflow workflow =
        new CreateWorkflowThread.Workflow(
            author,
            new Date(),
            this.status,
            duedate,
            priority,
            assignTo,
            this.group,
            content,
            contenttype,
            labels,
            notify);
    this.thread = new CreateWorkflowThread(parent.getMemberUsername(), this.group, null, workflow);
    return this.thread;
  }

  /**
   * Checks if a URI matches one of the status passed
   * @param db  The DB
   * @param uri The URI to validate
   * @return <code>null</code> if it matches;
   *         an error message otherwise
   * @throws QueryFailedException If thrown by rules
   */
  private @Nullable String matchesURI(@Nullable Database db, @Nullable URI uri) throws QueryFailedException {
    // With no filter, or without a URI or database, every URI is accepted.
    if (this.statuses == null || this.statuses.isEmpty() || uri == null || db == null)
      return null; // Assume it does
    boolean includeNoStatus =  this.statuses.contains("none");
    // Only affects the error message: when the new status is "none", a rejected URI is reported as
    // already having a status.
    boolean includeOnlyNoStatus = "none".equals(this.status);
    // Get workflows
    List<XLink> allWorkflows = URIRule.getWorkflowsForURI(db, uri, null);
    if (allWorkflows.isEmpty()) {
      if (includeNoStatus)
        return null;
      else
        return "Document does not have a status";
    } else {
      // Sort by ID ascending
      allWorkflows.sort(XLINK_ID_COMPARATOR);
      // The workflow with the highest id decides. For example, workflows 12 (Initial) and 15
      // (Complete) with filter [Initial] fail on Complete.
      XLink lastone = allWorkflows.get(allWorkflows.size() - 1);
      if (!this.statuses.contains(lastone.getStatus()))
        return (includeOnlyNoStatus ? "Document has a status" : "Document has wrong status or you are not allowed to change it: "+lastone.getStatus());
      return null;
    }
  }

  private static @Nullable Long getAssignToParameter(ActionProcessor<URI> processor)
      throws ActionException {
    String assignToStr = processor.getParameter("assignedto");
    Long assignTo = null;
    // An empty assignedto gives 0 and an absent one gives null. Digits such as "42" give 42, and
    // anything else, such as "bob", raises a user-facing ActionException.
    if ("".equals(assignToStr)) {
      assignTo = 0L;
    } else if (assignToStr != null) {
      try {
        assignTo = Long.parseLong(assignToStr);
      } catch (NumberFormatException ex) {
        throw new ActionException(
            "Invalid format for 'assignTo', parameter MUST be an integer.", true);
      }
    }
    return assignTo;
  }

  private static @Nullable Date getDueDateParameter(ActionProcessor<URI> processor)
      throws ActionException {
    String duedateStr = processor.getParameter("due");
    Date duedate = null;
    // The due parameter is split the same way: empty gives new Date(0), absent gives null, and any
    // other value must parse with XLinkRule.parseDueDate.
    if ("".equals(duedateStr)) {
      duedate = new Date(0L);
    } else if (duedateStr != null) {
      try {
        duedate = XLinkRule.parseDueDate(duedateStr);
      } catch (ParseException ex) {
        throw new ActionException(
            "Invalid format for due date, format MUST be yyyy-mm-ddThh:mm:ss[+-]hh:mm.", true);
      }
    }
    return duedate;
  }

}

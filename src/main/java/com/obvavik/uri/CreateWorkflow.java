package com.obvavik.uri;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AddWorkflowCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.comment.CommentErrorID;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.member.MemberErrorID;
import com.obvavik.thread.CreateWorkflowThread;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a new workflow.
 */
@Requires(uri = true, group = true, database = true, member = true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class CreateWorkflow implements Generator, SingleCheck {

  /**
   * For logging errors and warnings.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateWorkflow.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The member must be viewable and allowed to add a workflow to this URI in the group.
    return new ViewMemberCheck(req.getMember(), new AddWorkflowCheck(req.getGroup(), req.getURI()));
  }

  /**
   * Creates a new workflow for the URI contained in the request.
   *
   * <p>If the URI contained in the request is a folder, the generator will attempt to create
   * workflows in a separate thread for each resource in that folder.
   *
   * <p>If the URI in the request is not a folder, the generator only creates the workflow for that
   * resource.
   *
   * @param req The request
   * @param res The response
   *
   * @throws DatabaseException If thrown while connecting to the database
   * @throws IOException       If thrown while accessing the resource on disk
   *
   * @see CreateWorkflowThread
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    // Useful values
    Member member = req.getMember();
    Group group = req.getGroup();
    URI uri = req.getURI();
    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();
    assert uri != null && group != null && member != null;

    // URIA params
    String status = req.getNonEmptyParameter(StandardParameters.status);
    String priority = req.getParameter(StandardParameters.priority);
    String content = req.getParameter(StandardParameters.description);
    String contenttype = req.getParameter(StandardParameters.contenttype, "text/plain")
        .toLowerCase();
    String labels = req.getNonEmptyParameter(StandardParameters.labels);
    String assignTo = req.getParameter(StandardParameters.assignedto);
    String notifyParam = req.getParameter(StandardParameters.notify, "silent");
    String duedateStr = req.getParameter(StandardParameters.due);
    boolean draft = req.getParameter(StandardParameters.draft, false);

    // Errors for parameters

    if (!URIUtils.checkLabels(res, labels))
      return;

    if (!URIUtils.checkStatus(res, status))
      return;

    if (!URIUtils.checkPriority(res, priority))
      return;

    // An empty assignedto means 0, which clears the assignee; an absent or unparsable value gives
    // -1, which becomes null and leaves it as is.
    Long assignToId = "".equals(assignTo) ? Long.valueOf(0) 
        : req.getParameter(StandardParameters.assignedto, -1L);
    if (assignToId.longValue() == -1)
      assignToId = null;
    // Allow both param for now.
    if (duedateStr == null)
      duedateStr = req.getParameter("duedate");

    // Process notify parameter
    Notify notify = Notify.fromString(notifyParam);
    if (notify == Notify.UNKNOWN) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The notify parameter is invalid.");
      return;
    }

    Date duedate = null;
    if (duedateStr != null) {
      // An empty due value becomes the epoch date, the marker for clearing an existing due date.
      if (duedateStr.isEmpty())
        duedate = new Date(0L); // clear existing due date
      else {
        try {
          duedate = XLinkRule.parseDueDate(duedateStr);
        } catch (ParseException ex) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DATE,
              "Invalid format for due date, format MUST use ISO8601");
          return;
        }
      }
    }

    // Try to get existing drafts
    if (draft) {
      // Find any workflow root XLink
      XLink root = URIRule.getRootWorkflowForURI(db, uri);
      if (root != null) {
        List<XLink> drafts =
            DatabaseQuery.getCommentDraftsByMemberReplyTo(db, member.getId(), root.getId());
        // Avoid creating drafts with the same content
        if ((root.isAuthorOnly() && member.equals(root.getMember())) || !drafts.isEmpty()) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DRAFT_ALREADY_EXISTS);
          return;
        }
      }
    }

    // Check is member is reviewer
    UserDetails userdetails = new UserDetailsManager().get(db, member.getId(), false);
    boolean isReviewer = !MemberRule.isContributorForGroup(userdetails, group.getName());

    // Return a warning if the member is a reviewer and tried to notify all
    boolean notifyIgnored = false;
    // Reviewers cannot announce to all, so the notification is made silent and the response says
    // it was ignored.
    if (notify == Notify.ANNOUNCE && isReviewer) {
      notify = Notify.SILENT;
      notifyIgnored = true;
    }

    // Does the member exist?
    Member assignee = null;
    // Zero means unassign, so only a positive id must match a member.
    if (assignToId != null && !Long.valueOf(0).equals(assignToId)) {
      assignee = DatabaseQuery.getMemberById(db, assignToId);
      if (assignee == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_MEMBER_ID,
            "Invalid Assign To member ID " + assignToId);
        return;
      }
    }
    // Check content is in right format
    if (!contenttype.equals("text/plain") && !contenttype.equals("application/xhtml+xml")) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTENT_INVALID,
          "The only content types allowed are: text/plain, application/xhtml+xml");
      return;
    }
    try {
      // Content is validated, and may be rewritten, for its type before anything is created.
      content = XLinkRule.validateContent(contenttype, content);
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTENT_INVALID, ex.getMessage());
      return;
    }

    // Create object to write JSON or XML
    UniversalPrinter out = res.getUniversalWriter();

    // Create just one workflow
    if (!"folder".equals(uri.getType())) {

      String warning = null;
      XLink xl = null;

      try {
        try {

          xl = XLinkRule.createWorkflowXLink(db, uri, member, new Date(), status, priority,
              assignToId, assignee, duedate, labels == null ? null : Strings.split(labels, ','),
              content, contenttype, draft, group, true);

        } catch (URIException ex) {
          // A URIException at this point is reported as a missing status.
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.STATUS_REQUIRED, ex.getMessage());
          return;
        }

        if (!draft) {

          // Send notifications if required and update notified XRef
          XLinkRule.sendWorkflowNotification(db, tr, uri, xl, notify,
              Emails.getNotifyAsyncParameter(req));
        }

      } catch (EmailException ex) {
        // An email failure still keeps the workflow; the caller only gets a warning.
        warning =
            "Your workflow step has been added, however it could not be emailed to other group members.";
      } catch (FoundationException ex) {
        LOGGER.error("Failed to create version", ex);
        res.setError(GeneratorStatus.SERVER_ERROR,
            RuleUtils.defaultValue(ex.getMessage(), "An error occurred"));
        return;
      }

      // Return error if the workflow XLink was not created
      if (xl == null) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create workflow XLink");
        return;
      }

      // Write result to JSON or XML

      out.startObject("workflow-creation");
      if (warning != null)
        out.field("warning", warning);
      if (notifyIgnored) {
        out.field("notify-param-ignored", true);
      }
      out.writeComment(xl);
      out.endObject();

      // Only commit if we have to create the workflow
      if (!draft) {
        req.getTransaction().commitAndStart();
        Collection<Group> uriGroups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
        ChangesManager.getInstance().modifyURI(db, uri, uriGroups);
        ChangesManager.getInstance().createWorkflow(db, xl, uriGroups);
      }

      // Otherwise, create a batch of resources to be processed
    } else {

      // Cannot assign status if null for folder
      if (status == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.STATUS_REQUIRED,
            "Status required for folders");
        return;
      }

      // Create the workflow
      CreateWorkflowThread.Workflow workflow = new CreateWorkflowThread.Workflow(member,
          new Date(), status, duedate, priority, assignToId, group, content, contenttype,
          labels == null ? null : Strings.split(labels, ','), notify);

      // Create the workflows in a separate process
      CreateWorkflowThread thread = new CreateWorkflowThread(member.getUsername(), group, uri, workflow);
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      out.startObject("workflow-creation");

      // Return the process
      thread.print(out);

      out.endObject();
      // The workflows are made by a background process, so the reply is 202 with that process's
      // details instead of results.
      res.setStatus(GeneratorStatus.ACCEPTED);
    }

    // Flush content to response
    out.flush();
  }

}

package com.obvavik.load.generators;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.load.AddWorkflow;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThread.OverwriteBehavior;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.LoadingZone;
import com.obvavik.load.SendNotification;
import com.obvavik.uri.URIUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.ParseException;

import org.jspecify.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Start loading the files in the loading zone.
 *
 * <p>If the upload ID is not specified it will load the default loading zone.
 *
 * <p>Note: This service does not support uploading a zip file.
 * You should upload a ZIP to the svc.document service to get a ZIP token,
 * then you can unzip the ZIP using the svc.loadingzone/unzip service
 *
 * <p>The response to this service does not include any information about which files
 * succeeded or failed to load. You can use the *event service
 * to see if something went wrong (level = LOAD)
 *
 * <h3>Common URL parameters</h3>
 *
 * <p>See {@link com.obvavik.load.URLParameters} for parameters common to svc.loadingzone/start and /uploaddocs
 *
 * <h3>Additional URL parameters</h3>
 *
 * <dl>
 * <dt>url
 * <dd> The url relative to the group URI where the first document will be loaded. For example
 *      ?url=folder to load a document at /workspaces/site/folder/document_folder.xml
 *      (You can only set the document name in a recipe)
 * </dd>
 *
 * <dt>folder
 * <dd> The client may specify that the folder name used (except the first)
 *      is sanitized. For example, ?folder=My Folder is the same as ?folder=My_Folder.
 *      This parameter is ignored if url is specified
 * </dd>
 *
 * <dt>uploadid
 * <dd>this is generated from a /uploaddocs response.
 *
 *      If not specified it uses the default (user) loading zone.
 * </dd>
 *
 * <dt>xmlspec
 * <dd> This is an alternative way to specify the properties regarding what to do with the files.
 * </dd>
 *
 * <dt>mode
 * <dd> If set to preview, an xmlspec is required and the load is only previewed.
 * </dd>
 *
 * <dt>validate
 * <dd>true or false
 *      validate the file against any available DTD or schema.
 * </dd>
 *
 * <dt>createxrefs
 * <dd>true or false
 *      Create two-way cross references based on the Wiki ([[xrefs]]) in the document.
 * </dd>
 *
 * <dt>index
 * <dd>true or false
 *      Index the file.
 * </dd>
 *
 * <dt>overwrite
 * <dd>true or false
 *      If true, overwrite existing content, discarding properties, workflows, etc.
 *      If false, and the document already exists then you MUST use summary=true
 *      and the system will directly only update the summary section, and not update any properties or workflows.
 * </dd>
 *
 * <dt>overwrite-properties
 * <dd>for files that already exist, overwrite the properties of the file (true) or keep existing properties (false).
 * </dd>
 *
 * <dt>summary
 * <dd>true or false
 *      Only relevant for existing files.
 *      Overwrite existing content, but keep existing properties and workflow.
 *      Requires overwrite=true or overwrite=false
 * </dd>
 *
 * <dt>priority
 * <dd>&lt;blank (default)&gt; or one of [highest, higher, high, ..., lowest]
 *      set the priority when adding a document to a workflow.
 * </dd>
 *
 * <dt>status
 * <dd>&lt;blank (default)&gt; or one of the pre-configured workflow statuses for the group
 *      Add document to a step in the workflow.
 * </dd>
 *
 * <dt>assignedto
 * <dd>&lt;blank (default)&gt; or the numeric ID of a member of the group
 *      If present (and valid) assign the workflow to this member.
 * </dd>
 *
 * <dt>due
 * <dd>&lt;blank (default)&gt; or a date
 *      The due date
 * </dd>
 *
 * <dt>description
 * <dd>&lt;blank (default)&gt;
 *      The workflow description
 * </dd>
 *
 * <dt>contenttype
 * <dd>&lt;blank (default)&gt; <em>(default is text/plain)</em>
 *      can be either text/plain or application/xhtml+xml
 * </dd>
 *
 * <dt>labels
 * <dd>&lt;blank (default)&gt;
 *      the comma-separated list of labels to add to the workflow
 * </dd>
 *
 * <dt>notify
 * <dd>potential values:
 * <pre>
 *         first - send an email to the first user assigned to this step.
 *         last - send an email to the last user assigned to this step
 *         assignee - send an email to the user assigned to the workflow
 *         all - send an email to everyone assigned to this step. The email will NOT show the other recipients.
 *         group - send an email to all members of the group
 *         (blank) - do not send an email [default]
 * </pre>
 * </dd>
 *
 * <dt>notification-subject</dt>
 * <dd>The email subject for the notification email</dd>
 *
 * <dt>notification-content</dt>
 * <dd>The content of the notification email</dd>
 *
 * <dt>notification-labels</dt>
 * <dd>The labels to add to the notification email</dd>
 *
 * </dl>
 *
 * <h3>Under the hood</h3>
 *
 * This service will create and start a LoadingThread for the group
 *
 * <h3>Related services</h3>
 *
 * <ul>
 * <li> svc.loadingzone/check &#8212; check to see whether can post documents or zip files
 * <li> svc.loadingzone/details &#8212; see the files uploaded to the loading zone.
 * <li> svc.loadingzone/unzip &#8212; unzip a zip format file uploaded to the loading zone
 * </ul>
 *
 * @see com.obvavik.load.generators.UploadZip
 * @see com.obvavik.load.generators.UploadDocuments
 * @see LoadingZone
 * @see com.obvavik.load.generators.LoadingZoneCheck
 *
 */
@Requires(group=true, member=true)
public final class LoadingZoneStart implements Generator, SingleCheck {

  /**
   * Returns the permission check required for this service.
   *
   * @param req generator request
   * @return {@link ViewMemberCheck} having {@link EditURICheck}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The destination is computed with no response so that a bad URL or a missing default group
    // URI produces no error here; the edit check is then made against the same URL the load will
    // write to.
    URL u = destinationURL(req, null);
    // Returning a check that always passes is only acceptable because process recomputes the URL
    // with a response and stops with an error when it is null.
    if (u == null) return new NoCheck(); // this will fail in the service
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup(), u.toString()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
    throws IOException, DatabaseException {
    Member member = req.getMember();
    Group group = req.getGroup();
    assert group != null && member != null;

    // An absent upload ID selects the member's default loading zone; a present but malformed one
    // is rejected before any zone or thread is built from it.
    String uploadid = req.getParameter(StandardParameters.uploadid);
    if (uploadid != null && !LoadingZone.isValidUploadID(uploadid)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid uploadid");
      return;
    }

    // Recomputed with the response this time so the failure reason reaches the client.
    URL u = destinationURL(req, res);
    if (u == null) return;
    LoadingZone zone = new LoadingZone(group.getName(), group.getOwnerDirectory(), member.getId(), uploadid);

    String xmlspec = req.getParameter(StandardParameters.xmlspec);
    String token = SecurityUtils.getUserToken(req.getHttpServletRequest());
    String sessionid = SecurityUtils.getPublisherSessionID(req);
    ProcessThread thread;
    try {

      // Preview needs an xmlspec because the default thread settings give nothing to preview; the
      // preview thread skips the parameter overrides below.
      if ("preview".equals(req.getParameter(StandardParameters.mode))) {
        if (xmlspec == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, "An xmlspec is required for mode=preview");
          return;
        }
        // The spec arrives as a request string and is handed to the factory as UTF-8 bytes, so
        // non-ASCII characters in it survive parsing.
        InputStream in = new ByteArrayInputStream(xmlspec.getBytes(StandardCharsets.UTF_8));
        thread = LoadingThreadFactory.createPreviewFromXMLRequest(in, member.getUsername(), group, sessionid, token, zone);

      } else {
        LoadingThread lthread;
        if (xmlspec == null) {
          // With no xmlspec the thread starts from defaults and every setting comes from the
          // request parameters applied below.
          lthread = LoadingThreadFactory.createDefault(member.getUsername(), true, group, zone);
        } else {
          InputStream in = new ByteArrayInputStream(xmlspec.getBytes(StandardCharsets.UTF_8));
          lthread = LoadingThreadFactory.createFromXMLRequest(in, member.getUsername(), true, group, sessionid, token, zone);
        }
        // if we supplied an upload id, delete the loading zone after loading
        lthread.setRemoveLoadingZone(uploadid != null);
        // If the group has one, use the owner directory
        lthread.setGroupowner(group.getOwnerDirectory());

        // make sure other options set above are populated, or use xml spec over-rides in the request
        lthread.setDestination(u);
        // The destination, malware scan and sync folder are set before the overrides so that
        // request parameters cannot leave them unset.
        lthread.setMalwareScan(SecurityUtils.isMalwareScan(req.getHttpServletRequest()));
        lthread.setSyncFolder(req.getParameter(StandardParameters.syncfolder, false));

        // The error has already been written to the response when this returns false, so no thread
        // is started.
        if (!overrideWithParameters(req, res, lthread)) return;

        thread = lthread;
      }
    } catch (SAXException ex) {
      // A malformed xmlspec is a client error, not a server failure.
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid xmlspec: "+ex.getLocalizedMessage());
      return;
    }

    // The thread runs in the background; the response only describes it, so no load result is
    // known when this returns.
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    UniversalPrinter printer = res.getUniversalWriter();
    printer.startObject("load-start");
    printer.write(thread);
    printer.endObject();

    // Accepted rather than OK because the load has only been queued.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  /**
   * Boolean parameters count as true only for the exact lowercase string; any other present value,
   * such as "yes" or "TRUE", sets the option to false.
   */
  private static final String TRUE = "true";

  /**
   * Replaces the settings from the request parameters
   *
   * @param req generator request
   * @param res generator response
   * @param lthread loading thread
   * @return {@code true} if the thread was configured properly;
   * {@code false} otherwise.
   */
  private boolean overrideWithParameters(GeneratorRequest req, GeneratorResponse res, LoadingThread lthread) {
    // Each option is changed only when its parameter is present, so an xmlspec value survives when
    // the request omits it.
    String validate = req.getParameter(StandardParameters.validate);
    if (validate != null) {
      lthread.setValidateSchematron(TRUE.equals(validate));
    }
    String createxrefs = req.getParameter(StandardParameters.createxrefs);
    if (createxrefs != null) {
      lthread.setCreateXRefs(TRUE.equals(createxrefs));
    }
    String index = req.getParameter(StandardParameters.index);
    if (index != null) {
      lthread.setIndex(TRUE.equals(index));
    }

    // Both flags map to one behavior: overwrite and summary gives SUMMARY_ALWAYS, overwrite alone
    // OVERWRITE, summary alone SUMMARY_IF_NEEDED, and any other present combination FAIL. For
    // example overwrite=false with no summary gives FAIL.
    String summary   = req.getParameter(StandardParameters.summary);
    String overwrite = req.getParameter(StandardParameters.overwrite);
    if (overwrite != null || summary != null) {
      lthread.setOverwrite((TRUE.equals(overwrite) && TRUE.equals(summary)) ? OverwriteBehavior.SUMMARY_ALWAYS :
          (TRUE.equals(overwrite) ? OverwriteBehavior.OVERWRITE :
            (TRUE.equals(summary) ? OverwriteBehavior.SUMMARY_IF_NEEDED: OverwriteBehavior.FAIL)));
    }

    String overwrite_properties = req.getParameter(StandardParameters.overwrite_properties);
    if (overwrite_properties != null) {
      lthread.setOverwriteExistingProperties(TRUE.equals(overwrite_properties) );
    }

    String status = req.getParameter(StandardParameters.status);
    String priority = req.getParameter(StandardParameters.priority);
    // Status and priority are validated even when no workflow will be created, so an invalid
    // priority fails the request on its own.
    if (!URIUtils.checkStatus(res, status)) return false;
    if (!URIUtils.checkPriority(res, priority)) return false;

    // an empty status removes the workflow
    if (status != null) {
      // An empty status clears any workflow from the xmlspec, unlike an absent status, which keeps
      // it.
      if (status.isEmpty()) {
        lthread.setWorkflow(null);
      } else {
        AddWorkflow workflow = new AddWorkflow(lthread);
        workflow.setStatus(status);
        workflow.setPriority(priority);

        String assign = req.getParameter(StandardParameters.assignedto);
        // An empty assignee sets 0, meaning no assignee; an absent one leaves the workflow
        // default.
        if ("".equals(assign)) {
          workflow.setAssignTo(0L);
        } else if (assign != null) {
          // Only digits are accepted, so negative or signed IDs are rejected; a digit string too
          // long for a long would still throw from parseLong.
          if (!Strings.isDigits(assign)) {
            res.setError(GeneratorStatus.BAD_REQUEST, "Invalid assignedto");
            return false;
          }
          workflow.setAssignTo(Long.parseLong(assign));
        }
        String due = req.getParameter(StandardParameters.due);
        // An empty due date is stored as the epoch, distinct from an absent one which leaves the
        // default.
        if ("".equals(due)) {
          workflow.setDueDate(new Date(0));
        } else if (due != null) {
          try {
            workflow.setDueDate(XLinkRule.parseDueDate(due));
          } catch (ParseException ex) {
            res.setError(GeneratorStatus.BAD_REQUEST, "Invalid due date: "+ex.getMessage());
            return false;
          }
        }
        String description = req.getParameter(StandardParameters.description);
        // The content type defaults to plain text and is checked before the description is
        // validated against it.
        String contenttype = req.getParameter(StandardParameters.workflow_contenttype, "text/plain");
        //VALID: {text/plain, application/xhtml+xml}
        if (!contenttype.equals("text/plain") && !contenttype.equals("application/xhtml+xml")) {
          res.setError(GeneratorStatus.BAD_REQUEST, "The only content types allowed are: text/plain, application/xhtml+xml");
          return false;
        }
        try {
          // The description is replaced with the validated form returned for that content type.
          description = XLinkRule.validateContent(contenttype, description);
        } catch (FoundationException ex) {
          res.setError(GeneratorStatus.BAD_REQUEST, "Invalid description: "+ex.getMessage());
          return false;
        }
        workflow.setDescription(description);
        workflow.setContentType(contenttype);
        String labels = req.getParameter(StandardParameters.workflow_labels);
        if (labels != null) workflow.setLabels(Strings.split(labels, ','));

        workflow.setNotification(Notify.fromString(req.getParameter(StandardParameters.workflow_notify)));
        // set workflow
        lthread.setWorkflow(workflow);
      }
    }

    // handle notification email
    SendNotification notification = lthread.getNotificationSender();
    // Notification settings apply whether or not a workflow was configured, and only present
    // parameters replace the sender's current values.
    String notify_subject = req.getParameter(StandardParameters.notification_subject);
    if (notify_subject != null) notification.setSubject(notify_subject);
    String notify_content = req.getParameter(StandardParameters.notification_content);
    if (notify_content != null) notification.setMessage(notify_content);
    String notify_labels = req.getParameter(StandardParameters.notification_labels);
    if (notify_labels != null) notification.setLabels(Strings.split(notify_labels, ','));
    String notify = req.getParameter(StandardParameters.notify);
    if (notify != null) notification.setNotify(notify);

    return true;
  }

  /**
   * Returns the destination URL for the document.
   *
   * @param req The request to get the default directory for the group
   * @param res the response (if an error occurred)
   *
   * @throws DatabaseException If thrown while getting the default group URI or computing the URL
   */
  private @Nullable URL destinationURL(GeneratorRequest req, @Nullable GeneratorResponse res) throws DatabaseException {

    // An explicit url takes precedence and the folder parameter is then ignored.
    String url = req.getParameter(StandardParameters.url);
    String folder = req.getParameter(StandardParameters.folder, "");

    if (url != null) {
      // if we get a URL, fix any naughty characters in its path
      url = URLDecoder.decode(url, StandardCharsets.UTF_8);
      int schemeEnd = url.indexOf("://");
      if (schemeEnd > 0) {
        int pathStart = url.indexOf('/', schemeEnd + 3);
        if (pathStart > 0) {
          url =  url.substring(0, pathStart) + RuleUtils.replaceNonFolderCharsKeepSlashes(url.substring(pathStart));
        }
      }
    } else {
      // Without a url the destination is the default group URI plus the sanitized folder; leading
      // slashes are stripped so the join yields one separator.
      GroupURI guri = GroupURIRule.getDefaultGroupURI(req.getGroup());
      if (guri == null) {
        if (res != null) res.setError(GeneratorStatus.SERVER_ERROR, "There is no default Group URI in the group.");
        return null;
      }
      // sanitize folders
      folder = RuleUtils.replaceNonFolderCharsKeepSlashes(URLDecoder.decode(folder, StandardCharsets.UTF_8));
      while (folder.startsWith("/")) folder = folder.substring(1);
      String base = GroupURIRule.getURIString(guri);
      url = GroupURIs.truncatePath(base) + "/"+folder;
    }

    while (url.endsWith("/")) url = url.substring(0, url.length()-1);

    try {
      // Trailing slashes were removed above so the same folder always gives the same URL.
      return URIRule.computeURL(url, req.getDatabase());
    } catch (MalformedURLException ex) {
      if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, "Invalid destination url: "+ex.getMessage());
      return null;
    }
  }

}

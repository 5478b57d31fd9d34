/*
 * Runs a publisher script target on one uploaded file and follows the resulting job until it ends.
 * run opens the database, begins a transaction and loads the caller's group and member. process
 * then sends a PUBLISH request carrying the user details, the file path split into parameters, and
 * the renamed extra parameters. The job ID is taken from the top reply message, and the job is
 * then polled with CHECK requests every statusCheckDelay milliseconds. handleMessages reads each
 * batch of replies and updates the progress, target, result paths and parent status. It returns
 * true on complete, error or cancel, which ends the polling. cancel sends a CANCEL request for the
 * job that is currently tracked and sets a flag that stops run early or skips its commit.
 */
package com.obvavik.load;

import com.obvavik.base.security.AntiCSRFToken;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.publish.PublishLogMessage;
import com.obvavik.publish.Publisher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

public final class AntScript implements LoadingThreadAction {

  /**
   * Default pause of four seconds between two status checks.
   */
  private static final long DEFAULT_STATUS_CHECK_DELAY_MS = 4000;

  private final ProcessThread parent;
  private final String sourceProject;
  private final String sourceDoctype;
  private final String target;
  private final IncomingFile toProcess;
  private final @Nullable String jsessionid;
  private final @Nullable String userToken;

  private final Map<String,String> params = new HashMap<>();
  private long statusCheckDelay = DEFAULT_STATUS_CHECK_DELAY_MS;
  /**
   * Set from the first PUBLISH reply and cleared when the job ends. cancel sends a CANCEL request
   * only while it is set.
   */
  private @Nullable String currentProcessID = null;
  private @Nullable String finalPublisherPath = null;
  private @Nullable String finalPreviewPath = null;
  private @Nullable String downloadWorkingLink = null;
  /**
   * Last value parsed from an in-progress message. Unparseable values leave it unchanged.
   */
  private int progress = 0;
  private @Nullable String currentTarget = null;
  /**
   * Sent to the publisher as the ps-uploadConfirmed parameter.
   */
  private boolean confirmed = false;

  private boolean cancelled = false;

  public AntScript(ProcessThread dad, String projectname, String documenttype, String target, @Nullable String js, @Nullable String token, IncomingFile f) {
    this.parent = dad;
    this.target = target;
    this.jsessionid = js;
    this.userToken = token;
    this.toProcess = f;
    this.sourceProject = projectname;
    this.sourceDoctype = documenttype;
  }

  public void setConfirmed(boolean conf) {
    this.confirmed = conf;
  }

  public void setStatusCheckDelay(long statusCheckdelay) {
    this.statusCheckDelay = statusCheckdelay;
  }

  public IncomingFile getProcessedFile() {
    return this.toProcess;
  }

  public void addParam(String name, String value) {
    this.params.put(name, value);
  }

  @Override
  public String name() {
    return "Script";
  }

  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
      out.field("progress", this.progress);
      if (this.currentTarget != null) {
        out.field("target", this.currentTarget);
      }
      out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
    // A preview path takes precedence, and the publisher path is printed only when no preview path
    // was received. These fields are written outside the action object.
    if (this.finalPreviewPath != null) {
      out.field("previewpath", this.finalPreviewPath, OutputPrinter.FieldOption.XML_ELEMENT);
    } else if (this.finalPublisherPath != null) {
      out.field("publisherpath", this.finalPublisherPath, OutputPrinter.FieldOption.XML_ELEMENT);
    }
    if (this.downloadWorkingLink != null) {
      out.field("downloadworkinglink", this.downloadWorkingLink, OutputPrinter.FieldOption.XML_ELEMENT);
    }
  }

  @Override
  public void cancel() {
    // Before the job starts or after it has ended there is no ID, so cancel only sets the flag.
    if (this.currentProcessID != null) {
      Publisher publisher = new Publisher(Publisher.PublisherAction.CANCEL);
      publisher.setProcessID(this.currentProcessID);
      try {
        publisher.run();
      } catch (IOException e) {
        this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to cancel script: " + e.getLocalizedMessage());
      }
    }
    this.cancelled = true;
  }

  public void run() {
    try (Database db = Database.open()) {
      if (this.cancelled) return;

      // Create a transaction
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        Group group;
        try {
          group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
        } catch (QueryFailedException e) {
          tr.abort();
          this.parent.fail("Failed to load group with name " + this.parent.getGroupID() + ": " + e.getMessage());
          return;
        }
        // A lookup that returns no group is treated as a failure, just like a query error.
        if (group == null) {
          this.parent.fail("Could not find group with name " + this.parent.getGroupID() + ": ");
          return;
        }

        Member mem;
        try {
          mem = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());
        } catch (QueryFailedException e) {
          tr.abort();
          this.parent.fail("Failed to load member with username " + this.parent.getUsername() + ": " + e.getMessage());
          return;
        }
        if (mem == null) {
          this.parent.fail("Could not find member with username " + this.parent.getUsername());
          return;
        }

        process(group, mem);
        // If cancelled while process ran, the transaction is left uncommitted.
        if (!this.cancelled) {
          tr.commit();
        }
      } catch (DatabaseException ex) {
        tr.abort();
        this.parent.fail("Failed to run ANT target " + this.target + ": " + ex.getMessage());
      }
    } catch (OpenDatabaseException e) {
      this.parent.fail("Failed to open the database:" + e.getMessage());
    }
  }

  private void process(Group group, Member mem) {
    Publisher publisher = new Publisher(Publisher.PublisherAction.PUBLISH);
    // Preview threads use the upload-preview action type and all other threads use upload. The
    // same choice is repeated for every CHECK request.
    publisher.setActionType(this.parent instanceof PreviewThread ? "upload-preview" : "upload");
    publisher.setConfigProjectName(this.sourceProject);
    publisher.setSourceDocumentType(this.sourceDoctype);
    publisher.setSourceType("document");
    publisher.setJsessionid(this.jsessionid);
    publisher.setUsername(this.parent.getUsername());
    publisher.setUserID(mem.getId().toString());
    publisher.setUserFirstname(mem.getFirstName());
    publisher.setUserSurname(mem.getSurname());
    publisher.setUserToken(this.userToken);
    // The anti-CSRF token can only be derived when a session ID exists.
    if (this.jsessionid != null) {
      publisher.setAntiCSRFToken(AntiCSRFToken.generateToken(this.jsessionid));
    }
    publisher.setGroup(group);
    setFileToProcess(publisher, this.toProcess);
    publisher.setTarget(this.target);
    // For example, ps-log-level becomes log-level, ps-download-working becomes download-working,
    // and any other name such as foo becomes ps-param-foo.
    for (Map.Entry<String,String> p : this.params.entrySet()) {
      String paramname = p.getKey();
      // Rename some of the publisher parameters
      String name;
      if ("ps-log-level".equals(paramname)) {
        name = "log-level";
      } else if ("ps-download-working".equals(paramname)) {
        name = "download-working";
      } else {
        name = "ps-param-" + paramname;
      }
      publisher.setParameter(name, p.getValue());
    }
    // Start time in milliseconds since the epoch.
    publisher.setParameter("ps-started", String.valueOf(System.currentTimeMillis()));
    // A cancel that arrives after the request is built but before it is sent means nothing is sent
    // at all.
    if (this.cancelled) return;

    this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "Running script on document " + this.toProcess.getPath() + "...");

    try {
      publisher.run();
    } catch (IOException e) {
      this.parent.fail("Failed to start ANT Script: " + e.getLocalizedMessage());
      return;
    }
    Stack<PublishLogMessage> msgs = publisher.getPublishMessages();
    // True here means there was no reply stack, or the first reply already reported completion, an
    // error or a cancel, so no polling takes place.
    if (handleMessages(msgs)) {
      return;
    }
    // peek takes the top of the stack. An empty stack or a message without a job ID leaves nothing
    // to poll, and the method returns without reporting anything.
    this.currentProcessID = msgs.isEmpty() ? null : msgs.peek().getJobid();
    if (this.currentProcessID == null) return;

    // Now check the status until the job ends
    while (true) {
      // Each check uses a new publisher that carries only the project, document type and job ID.
      // The user details are not sent again.
      publisher = new Publisher(Publisher.PublisherAction.CHECK);
      publisher.setActionType(this.parent instanceof PreviewThread ? "upload-preview" : "upload");
      publisher.setConfigProjectName(this.sourceProject);
      publisher.setSourceDocumentType(this.sourceDoctype);
      publisher.setProcessID(this.currentProcessID);
      try {
        publisher.run();
      } catch (IOException e) {
        this.parent.fail("Failed to check status: " + e.getLocalizedMessage());
        this.currentProcessID = null;
        return;
      }
      if (handleMessages(publisher.getPublishMessages()))
        return;
      try {
        Thread.sleep(this.statusCheckDelay);
      } catch (InterruptedException e) {
        // An interrupt ends polling without calling fail and leaves currentProcessID set, so a
        // later cancel still sends a CANCEL request.
        return;
      }
    }
  }

  /**
   * Walks the messages in Stack iteration order, which is insertion order. It returns at the first
   * terminal event, so any later messages in the same batch are skipped. Event types it does not
   * recognise are ignored apart from updating the target.
   */
  private boolean handleMessages(@Nullable Stack<PublishLogMessage> msgs) {
    if (msgs == null) return true;
    for (PublishLogMessage msg : msgs) {
      // Updated for every message, including terminal ones, so print shows the last target seen.
      this.currentTarget = msg.getTarget();
      String type = msg.getEventType();
      if ("in-progress".equals(type) || "info".equals(type) || "warn".equals(type) || "debug".equals(type)) {
        if ("in-progress".equals(type) && msg.getProgress() != null) {
          try {
            // For example, an in-progress progress value of 45 sets progress to 45.
            this.progress = Integer.parseInt(msg.getProgress());
          } catch (NumberFormatException e) {
            // ignore
          }
        }
        String content = msg.getContent();
        // Blank content still signals activity through a generic In progress status.
        if (content == null || content.trim().isEmpty()) {
          this.parent.updateStatus(ProcessStage.Status.INPROGRESS, "In progress", false);
        } else {
          content = content.trim();
          // Content wrapped entirely in one of the three tags is stored as a result instead of
          // being reported as status, even for warn messages. For example,
          // <previewPath>/site/a.html</previewPath> stores /site/a.html.
          if (content.startsWith("<previewPath>") && content.endsWith("</previewPath>")) {
            this.finalPreviewPath = content.substring("<previewPath>".length(), content.length() - "</previewPath>".length());
          } else if (content.startsWith("<publisherPath>") && content.endsWith("</publisherPath>")) {
            this.finalPublisherPath = content.substring("<publisherPath>".length(), content.length() - "</publisherPath>".length());
          } else if (content.startsWith("<downloadWorkingLink>") && content.endsWith("</downloadWorkingLink>")) {
            this.downloadWorkingLink = content.substring("<downloadWorkingLink>".length(), content.length() - "</downloadWorkingLink>".length());
          } else if ("warn".equals(type)) {
            // Untagged warn content is reported as a warning. Untagged info, debug and in-progress
            // content is reported as progress.
            this.parent.updateStatus(ProcessStage.Status.WARNING, content);
          } else {
            this.parent.updateStatus(ProcessStage.Status.INPROGRESS, content);
          }
        }
      } else if ("complete".equals(type)) {
        this.currentProcessID = null;
        return true;
      } else if ("error".equals(type)) {
        // The content of an error message becomes the failure reason, and polling stops.
        this.parent.fail(msg.getContent());
        this.currentProcessID = null;
        return true;
      } else if ("cancel".equals(type)) {
        // A cancel event is reported as an in-progress status, not as a failure.
        this.parent.updateStatus(ProcessStage.Status.INPROGRESS, msg.getContent());
        this.currentProcessID = null;
        return true;
      }
    }
    // False means the job is still running, and the caller keeps polling.
    return false;
  }

  /**
   * Splits the upload path at the last slash and the file name at the last dot. For example,
   * docs/q1.report.psml gives the folder docs, the file name q1.report.psml, the name q1.report
   * and the extension psml. A bare name such as readme gives an empty folder and an empty
   * extension.
   */
  private void setFileToProcess(Publisher publisher, IncomingFile toprocess) {

    // Uses the value of confirmed at the moment process builds the request.
    publisher.setParameter("ps-uploadConfirmed", String.valueOf(this.confirmed));
    String path = toprocess.getPath();
    publisher.setParameter("ps-uploadPath", path);
    int lastSeparator = path.lastIndexOf('/');
    publisher.setParameter("ps-uploadFolder", lastSeparator == -1 ? "" : path.substring(0, lastSeparator));
    String filename = path.substring(lastSeparator + 1);
    publisher.setParameter("ps-uploadFilename", filename);
    int dot = filename.lastIndexOf('.');
    publisher.setParameter("ps-uploadFilenameNoExt", dot == -1 ? filename : filename.substring(0, dot));
    publisher.setParameter("ps-uploadExtension", dot == -1 ? "" : filename.substring(dot + 1));
  }

}

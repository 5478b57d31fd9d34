/*
 * Adds a named version either to one document or to every document under a folder. Both
 * getPermissionCheck and process find the target URI the same way: the request's URI if set,
 * otherwise a database lookup of the normalized url parameter. process then checks the labels, the
 * name and the notify option before it writes anything. A folder is handed to a
 * CreateVersionThread started through ProcessManager, and the reply is ACCEPTED with the thread's
 * details. A single document has its version XLink created in the request transaction, written to
 * the response and committed, and the change is then recorded with ChangesManager.
 */
package com.obvavik.version;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a new version for a document.
 */
@Requires(
      group = true, database = true, member = true, parameters = {
      "name"}
)
@Output(types = {
      OutputType.XML, OutputType.JSON}
)
public final class CreateVersion implements Generator, SingleCheck {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateVersion.class);

  /**
   * Only members who can add a version to the URI can access the generator.
   *
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The URI is looked up here only to choose the permission check; it is not kept for process,
    // which repeats the same lookup.
    URI uri = req.getURI();
    String url = req.getParameter(StandardParameters.url);
    if (uri == null && url != null) {
      try {
        // A malformed url is ignored here, so the URI stays null and NoCheck is returned; process
        // later reports the same malformed url as BAD_REQUEST.
        uri = URIRule.getURIByURL(req.getDatabase(), RuleUtils.urlEncodeNormalize(url));
      } catch (MalformedURLException ex) {
      }
    }
    // The member must pass the view check, which wraps the group's add-version check on this URI.
    if (uri != null) return new ViewMemberCheck(req.getMember(), new AddVersionCheck(req.getGroup(), uri));
    // With no URI there is nothing to check against; process rejects the request with "A valid url
    // must be specified."
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Member member = req.getMember();
    Group grp = req.getGroup();
    URI uri = req.getURI();
    Database db = req.getDatabase();

    String url = req.getParameter(StandardParameters.url);
    if (uri == null && url != null) {
      try {
        // The URI from getPermissionCheck was not kept, so the lookup runs again; this time a bad
        // url ends the request with an error instead of being ignored.
        uri = URIRule.getURIByURL(req.getDatabase(), RuleUtils.urlEncodeNormalize(url));
      } catch (MalformedURLException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The url is invalid: " + ex.getMessage());
        return;
      }
    }
    if (uri == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "A valid url must be specified.");
      return;
    }
    assert (member != null && grp != null);

    String title = req.getNonEmptyParameter(StandardParameters.name);
    String content = req.getNonEmptyParameter(StandardParameters.description);
    String labels = req.getNonEmptyParameter(StandardParameters.labels);
    // When notify is absent it defaults to "silent", so leaving it out never fails the notify
    // check below.
    String notifyParam = req.getParameter(StandardParameters.notify, "silent");
    String publicationid = req.getNonEmptyParameter(StandardParameters.publicationid);

    // When checkLabels rejects the labels, this method stops without setting an error of its own.
    if (!URIUtils.checkLabels(res, labels)) return;

    if (title == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "A version name is required.");
      return;
    }
    // The name is trimmed before the reserved-name and length checks, so " Current " is refused,
    // and a 252-character name with one space at each end passes as 250.
    title = title.trim();
    if ("original".equalsIgnoreCase(title) || "current".equalsIgnoreCase(title)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Version name cannot be 'original' or 'current'.");
      return;
    }
    if (title.length() > 250) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Version name cannot be more than 250 characters.");
      return;
    }
    Notify notify = Notify.fromString(notifyParam);
    // Both UNKNOWN and MINIMAL are refused here.
    if (notify == Notify.UNKNOWN || notify == Notify.MINIMAL) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The notify parameter is invalid.");
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();

    // A folder is versioned in the background; the version details are built with isReviewer
    // false, and the labels are split on commas.
    if ("folder".equals(uri.getType())) {
      // implementation of bulk version creation
      // -------------------------------------------------
      CreateVersionThread.Version version = new CreateVersionThread.Version(title, member, new Date(), false, grp, content, labels == null ? null : Strings.split(labels, ','), notify, publicationid);
      CreateVersionThread thread = new CreateVersionThread(member.getUsername(), grp, uri, version);
      ProcessManager manager = ProcessManager.getInstance();
      // The thread is started before the reply is written, so the reply reports the state it has
      // at that point.
      manager.start(thread);
      out.startObject("version-creation");
      thread.print(out);
      out.endObject();

      // return status is set to 'accepted'
      // -------------------------------------------------
      res.setStatus(GeneratorStatus.ACCEPTED);
    } else {
      // implementation of single version creation
      // -------------------------------------------------
      XLink pubXLink = null;
      // The publication is looked up by its id on the document's own host; an unknown id leaves
      // pubXLink null, and null is what is passed on.
      if (publicationid != null) {
        Publication publication = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationid, uri.getHost());
        pubXLink = publication == null ? null : DatabaseQuery.getXLinkById(db, publication.getXLinkId());
      }
      XLink xl = null;
      String warning = null;
      // After an email failure the version added is looked up, and reported with the warning.
      try {
        // Emails.getNotifyAsyncParameter(req) is passed on to createVersionXLink along with the
        // notify option.
        xl = XLinkRule.createVersionXLink(db, uri, title, pubXLink, member, new Date(), labels == null ? null : Strings.split(labels, ','), content, grp, notify, Emails.getNotifyAsyncParameter(req));
      } catch (EmailException ex) {
        xl = XLinkRule.getVersionXLink(db, uri, title, pubXLink);
        warning = "Your version has been added, however it could not be emailed to other group members. Please copy the contents of this page and send it to the system administrator of this web site.\n\nError: " + ex.getMessage();
      } catch (FoundationException ex) {
        LOGGER.error("Failed to create version", ex);
        // The exception's message is sent back, or "An error occurred" when it has none.
        res.setError(GeneratorStatus.BAD_REQUEST, RuleUtils.defaultValue(ex.getMessage(), "An error occurred"));
        return;
      }

      // Covers a creation that returned null and a version not found after an email failure.
      if (xl == null) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create version XLink");
        return;
      }

      out.startObject("version-creation");
      if (warning != null)
        out.field("warning", warning);
      out.writeVersion(xl);
      out.endObject();
      // The response is flushed before the commit.
      out.flush();
      // commitAndStart commits the new version and opens a fresh transaction, so ChangesManager
      // runs after the version is committed.
      req.getTransaction().commitAndStart();
      // The change is recorded together with every group linked to the URI by its id.
      ChangesManager.getInstance().createVersion(db, uri, xl, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
    }
  }
}

/*
 * Starts a background CreatePublicationVersionThread that versions a publication.
 * getPermissionCheck loads the publication from the publicationid parameter on the host of the
 * group's default group URI. It stores the publication as a request attribute and checks
 * add-version rights on the publication's root URI. process validates the labels, name and notify
 * option the same way CreateVersion does, and reuses the stored publication or loads it again if
 * the attribute is missing. It then works out whether the member is a reviewer and starts the
 * thread through ProcessManager, replying ACCEPTED with the thread's details.
 */
package com.obvavik.version;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.uri.URIUtils;

import java.io.IOException;
import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * Creates a persistent version of a publication.
 *
 */
@Requires(
    group = true, database = true, member = true, parameters = {"name", "publicationid"}
)
@Output(types = {OutputType.XML, OutputType.JSON}
)
public final class CreateVersionForPublication implements Generator, SingleCheck {

  /**
   * attribute key for publication.
   */
  private static final String PUBLICATION_ATTRIBUTE = "com.obvavik.version.CreateVersionForPublication.publication";

  /**
   * The user needs permission to add a version to the root URI of the publication.
   *
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The publication is looked up first because the permission target is its root URI, not the
    // request's URI.
    Publication pub = loadPublication(req);
    // An unknown publication gets NoCheck here; process then fails with "Invalid publicationid
    // parameter."
    if (pub == null)
      return new NoCheck();
    // The publication is kept on the servlet request under a key built from the class name, so
    // process can skip a second query.
    req.getHttpServletRequest().setAttribute(PUBLICATION_ATTRIBUTE, pub);
    // Add-version rights are checked on the URI whose id is the publication's root URI id.
    return new ViewMemberCheck(req.getMember(), new AddVersionCheck(req.getGroup(), DatabaseQuery.getURIById(req.getDatabase(), pub.getRootURIId())));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Member member = req.getMember();
    Group grp = req.getGroup();
    Database db = req.getDatabase();
    assert (grp != null && member != null);

    String title = req.getNonEmptyParameter(StandardParameters.name);
    String content = req.getNonEmptyParameter(StandardParameters.description);
    String labels = req.getNonEmptyParameter(StandardParameters.labels);
    // notify defaults to "silent" when it is not given.
    String notifyParam = req.getParameter(StandardParameters.notify, "silent");

    if (!URIUtils.checkLabels(res, labels)) return;
    if (title == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "A version name is required.");
      return;
    }
    // Trimming comes before the checks, so " original " is refused and the length limit counts
    // only the trimmed text.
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
    // Only UNKNOWN and MINIMAL are refused; any other parsed value goes to the thread.
    if (notify == Notify.UNKNOWN || notify == Notify.MINIMAL) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid notify parameter.");
      return;
    }

    // The attribute is set only when getPermissionCheck found a publication, so a null here means
    // either no check ran or nothing was found.
    Publication pub = (Publication)req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);
    // The fallback repeats the lookup from the permission check; a second null is reported as a
    // bad parameter.
    if (pub == null) pub = loadPublication(req);
    if (pub == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid publicationid parameter.");
      return;
    }

    UserDetailsManager um = new UserDetailsManager();
    UserDetails userdetails = um.get(db, member.getId(), false);
    // The member counts as a reviewer whenever MemberRule does not find them to be a contributor
    // for the group's name.
    boolean isReviewer = !MemberRule.isContributorForGroup(userdetails, grp.getName());

    // The labels are split on commas; null labels stay null.
    CreatePublicationVersionThread.Version version = new CreatePublicationVersionThread.Version(title, member, new Date(), isReviewer, grp, content,
        labels == null ? null : Strings.split(labels, ','), notify);

    CreatePublicationVersionThread thread = new CreatePublicationVersionThread(member.getUsername(), grp, pub, version);
    ProcessManager manager = ProcessManager.getInstance();
    // The thread runs after the request returns; only its state at this point is printed below.
    manager.start(thread);

    // return the thread information
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("version-creation");
    thread.print(out);
    out.endObject();
    out.flush();

    // return status is set to 'accepted'
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  // The publicationid must be present, which @Requires demands and the assert restates; the host
  // is the default group URI's host, not the request URI's host.
  private @Nullable Publication loadPublication(GeneratorRequest req) throws DatabaseException {
    String publicationid = req.getParameter(StandardParameters.publicationid);
    assert (publicationid != null);
    Host host = GroupURIRule.getDefaultGroupURI(req.getGroup()).getHost();
    return DatabaseQuery.getPublicationByPublicationIDHost(req.getDatabase(), publicationid, host);
  }

}

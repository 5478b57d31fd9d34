/*
 * Handles a request to validate the documents of a publication in the current group against a
 * schematron schema. getPermissionChecks requires view rights on the member and edit rights in the
 * group, plus group edit rights for a shared report. process rejects project groups and schemas
 * not ending in .sch, finds the publication by ID within the group and loads the URIs reached from
 * its XLink. It queues those that belong to the group on a ValidateThread, starts it and answers
 * ACCEPTED with the thread's XML.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Validates every document in a publication using a supplied schematron schema.
 *
 */
@Requires(group=true, member=true, parameters={"schema", "publicationid"})
@PublicAPI
public final class ValidatePublication implements Generator, MultipleCheck  {

  /**
   * @see Generator#getPermissionChecks(GeneratorRequest)
   */
  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) {
    Group group = req.getGroup();
    List<PermissionCheck> checks = new ArrayList<>();
    checks.add(new ViewMemberCheck(req.getMember()));
    // The request carries no single URI here, so the edit check is made against the group alone.
    checks.add(new EditURICheck(group));
    if (req.getParameter(StandardParameters.shared, false)) checks.add(new EditGroupCheck(group));
    return checks;
  }

  /**
   * @see Generator#process(GeneratorRequest, GeneratorResponse)
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Database db = req.getDatabase();
    Member member = req.getMember();
    Group group = req.getGroup();
    assert group != null && member != null;
    // Project groups are rejected before any parameter is read.
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, group.getName()+" is a project");
      return;
    }
    // validate parameters
    String schematron = req.getParameter(StandardParameters.schema);
    assert schematron != null;
    boolean shared = req.getParameter(StandardParameters.shared, false);
    // This check guarantees that cutting four characters off the schema name for the shared file
    // name removes exactly ".sch".
    if (!schematron.endsWith(".sch")) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Schema must end with .sch");
      return;
    }
    String pubid = req.getParameter(StandardParameters.publicationid);
    assert pubid != null;
    // get publication
    Publication pub = Publications.getPublicationByPublicationIDGroup(db, pubid, group);
    if (pub == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Publication not found with ID: "+pubid);
      return;
    }
    // get publication xlink
    XLink pubXlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    // get thread
    ValidateThread thread = ValidateThread.newInstance(member.getUsername(), group, schematron);
    // These settings must precede manager.start, because the thread reads them when it runs.
    thread.setFailuresOnly(req.getParameter(StandardParameters.failuresonly, false));
    thread.setReportAttribute("publicationid", pubid);
    thread.setReportAttribute("publication-title", pub.getTitle());
    // These attributes are written onto the validation-report root element. A shared report is
    // named from the publication ID and schema, e.g. ID "p1" with "basic.sch" gives
    // "publication_p1_basic.xml", so concurrent shared runs for the same pair target one file and
    // ValidateThread fails the later one.
    thread.setReportAttribute("member-name", MemberRule.getFullName(member));

    // shared reports get a file name based on the publication
    if (shared)
      thread.setOutputFilename(RuleUtils.replaceNonFilenameChars("publication_"+pubid+"_"+schematron.substring(0,schematron.length()-4)+".xml"));
    // get docs in publication
    try {
      // The query follows the publication's XLink, fetched by the ID stored on the publication; a
      // failed query ends the request with SERVER_ERROR.
      Collection<URI> uris = DatabaseQuery.getURIsForPublication(db, pubXlink);
      // keep documents belonging to the group and add their ids to thread
      boolean foundOne = false;
      for (URI uri : uris) {
        // A URI is queued only when URIRule finds it belongs to this group by name; if none do,
        // the request fails before a thread starts.
        if (URIRule.belongsToGroup(db, uri.getId(), group.getName())) {
          thread.addURIToValidate(uri.getId());
          foundOne = true;
        }
      }
      if (foundOne == false) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_URIS_TO_PROCESS, "No documents to validate!");
        return;
      }
    } catch (QueryFailedException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load documents in publication: "+ex.getMessage());
      return;
    }
    // start and write thread out
    ProcessManager manager = ProcessManager.getInstance();
    // Starting before writing lets toXML report the thread's initial state, with ACCEPTED telling
    // the caller that validation continues after this request returns.
    manager.start(thread);
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("publication-validation");
    thread.toXML(xml);
    xml.closeElement();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }
}

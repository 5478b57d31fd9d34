package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Validates external URIs with a given schema.
 *
 * <h3>Permission</h3>
 *
 * <p>URI/ValidateExternalURIs requires the following permissions:
 * <ul>
 *   <li>If parameter shared = <code>true</code>, users with ROLE_SHARED_RESOURCE are allowed to
 *        call this service to validate external URI of shared content
 *   </li>
 *   <li>Users with ROLE_EDIT_ALL_URLS are allowed to call this service to validate URIs for the
 *       server (i.e. when <code>for='server'</code> parameter is set)</li>
 *   <li>All other users with ROLE_EDIT_URI are allowed to call this service to validate external
 *       URIs used by the group</li>
 * </ul>
 *
 * <h3>Request</h3>
 *
 * <ul>
 *   <li><code>groupname</code> [<i>required</i>]: The name of the group.</li>
 *   <li><code>shared</code>: Set this parameter to <code>true</code> to validate external URIs for
 *       shared content</li>
 *   <li><code>for=server</code>: Set this parameter to <code>server</code> to validate URIs for the
 *       server otherwise validate URIs for this group</li>
 *   <li><code>schema</code>: The schematron file to validate the external URLs with</li>
 *   <li><code>urltype</code>: The reference type of the URL, i.e. "DTD" or "Schema".</li>
 * </ul>
 *
 */
@Requires(group = true, member = true, parameters = "schema")
@PublicAPI
public final class ValidateExternalURIs implements Generator, MultipleCheck {

  /**
   * Everyone must be a viewable member. For "for=server", edit-all-URLs is required, plus group
   * edit if shared. Otherwise shared needs group edit and the default needs URI edit in the group.
   */
  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) {
    Group group = req.getGroup();
    List<PermissionCheck> checks = new ArrayList<>();
    checks.add(new ViewMemberCheck(req.getMember()));
    boolean shared = req.getParameter(StandardParameters.shared, false);
    if ("server".equals(req.getParameter(StandardParameters.for_))) {
      checks.add(new EditAllURLsCheck());
      if (shared)
        checks.add(new EditGroupCheck(group));
    } else if (shared)
      checks.add(new EditGroupCheck(group));
    else
      checks.add(new EditURICheck(group));
    return checks;
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    Member member = req.getMember();

    String schematron = req.getParameter(StandardParameters.schema);
    // Null when absent or empty, which means all URL types.
    String urltype = req.getNonEmptyParameter(StandardParameters.urltype);
    boolean server = "server".equals(req.getParameter(StandardParameters.for_));
    boolean shared = req.getParameter(StandardParameters.shared, false);

    // Project groups are rejected; validation runs only for regular groups.
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, group.getName() + " is a project");
      return;
    }

    // Only schematron files are accepted; the ".sch" suffix is also stripped below when building
    // the output filename.
    if (!schematron.endsWith(".sch")) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Schema must end with .sch");
      return;
    }

    ValidateThread thread = ValidateThread.newInstance(member.getUsername(), group, schematron);
    thread.setFailuresOnly(req.getParameter(StandardParameters.failuresonly, false));
    thread.setReportAttribute("urltype", urltype != null ? urltype : "");
    thread.setReportAttribute("member-name", MemberRule.getFullName(member));
    if (server)
      thread.setReportAttribute("for", "server");
    if (shared) {
      // For example urltype "DTD", schema "check.sch" and server give "url_DTD_check_global.xml";
      // length-4 removes ".sch".
      String filename = "url" + (urltype != null ? "_" + urltype : "") + "_" + schematron.substring(0, schematron.length()-4) + (server ? "_global.xml" : ".xml");
      thread.setOutputFilename(RuleUtils.replaceNonFilenameChars(filename));
    }
    try {
      // Tracks whether any URI was queued, so an empty selection is reported as an error instead
      // of starting an empty thread.
      boolean foundOne = false;
      if (server) {
        Collection<URI> uris = DatabaseQuery.getExternalURIsByType(db, urltype);
        for (URI uri : uris) {
          thread.addURIToValidate(uri.getId());
          foundOne = true;
        }
      } else {
        // In group scope only external URLs used by the group or its comments are validated.
        Collection<Long> uriids = DatabaseQuery.getExternalURIsUsedOrCommentsInGroupByType(db, group.getId(), urltype);
        for (Long uriid : uriids) {
          thread.addURIToValidate(uriid);
          foundOne = true;
        }
      }
      if (!foundOne) {
        res.setError(GeneratorStatus.BAD_REQUEST,
                     URIErrorID.NO_URIS_TO_PROCESS,
                     "No URLs to validate!");
        return;
      }
    } catch (QueryFailedException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load URLs: " + ex.getMessage());
      return;
    }
    // run in background
    ProcessManager manager = ProcessManager.getInstance();
    // Validation runs in the background; the response only describes the started thread and
    // returns 202.
    manager.start(thread);

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("url-validation");
    thread.toXML(xml);
    xml.closeElement();

    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}

/*
 * Creates a group inside a project, or a new project, for the requesting member and records it in
 * the change log. The permission check and process both read the project flag and projectname: a
 * project needs CreateProjectCheck, a group needs CreateGroupCheck on its project. Process gathers
 * the settings, passes them to a GroupMediator that builds the group, then collects default folder
 * URIs and, for groups, default documents with cross-reference and structure data. It commits the
 * transaction before recording a change batch for the group, its URIs and the creator's
 * membership. Finally it writes the new group as XML or JSON.
 */
package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.CreateGroupCheck;
import com.obvavik.base.permission.CreateProjectCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupMediator;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.psml.Structure;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a group or a project.
 *
 */
@Requires(member = true, parameters = { "shortname", "description" }) // other parameters are optional
@Output(types = { OutputType.XML, OutputType.JSON })
public final class CreateGroup implements Generator, SingleCheck {

  // Used only for failures in the default-document steps, which are logged and do not stop the
  // request.
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateGroup.class);

  // Process reads the same project and projectname parameters, so the check chosen here matches
  // the kind of group process builds.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Absent means false, so a request without this parameter creates a plain group.
    boolean project = req.getParameter(StandardParameters.project, false);
    String projectname = req.getParameter(StandardParameters.projectname);
    // Project creation takes precedence over projectname; a group request without projectname gets
    // NoCheck and is rejected in process with a bad request.
    return project ? new CreateProjectCheck(req.getHttpServletRequest())
    : projectname != null
    ? new CreateGroupCheck(DatabaseQuery.getGroupByName(req.getDatabase(), projectname))
    : new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Member member = req.getMember();
    assert member != null;

    // PROJECT NAME
    String projectname = req.getParameter(StandardParameters.projectname);

    // GROUP NAME
    String shortname = req.getParameter(StandardParameters.shortname);

    // DESCRIPTION
    String description = req.getParameter(StandardParameters.description);

    // TITLE - optional
    String title = req.getParameter(StandardParameters.title);

    // CREATE A PROJECT - optional
    boolean project = req.getParameter(StandardParameters.project, false);

    // ADD MEMBER TO GROUP - optional
    boolean addmember = req.getParameter(StandardParameters.addmember, true);

    // CREATE DEFAULT DOCUMENTS - OPTIONAL
    boolean createdocuments = req.getParameter(StandardParameters.createdocuments, true);

    // OWNER - optional
    String owner = req.getParameter(StandardParameters.owner);

    // VISIBILITY - optional
    String visibility = req.getParameter(StandardParameters.visibility);

    // template
    String template = req.getParameter(StandardParameters.template);

    // detailstype
    String detailstype = req.getParameter(StandardParameters.detailstype);

    // relatedurl
    String relatedurl = req.getParameter(StandardParameters.relatedurl);

    // hosturl
    String hosturl = req.getParameter(StandardParameters.hosturl);

    // host
    String host = req.getParameter(StandardParameters.host);

    // message - optional
    String message = req.getParameter(StandardParameters.message);

    // ACCESS TYPE - optional
    String access = req.getParameter(StandardParameters.access, "member");

    // COMMENTING - optional
    String commenting = req.getParameter(StandardParameters.commenting, "reviewer");

    // MODERATION - optional
    String moderation = req.getParameter(StandardParameters.moderation, "reviewer");

    // REGISTRATION - optional
    String registration = req.getParameter(StandardParameters.registration, "normal");

    // DEFAULT ROLE - optional
    String defaultrole = req.getParameter(StandardParameters.defaultrole, project ? "contributor" : "reviewer");

    // DEFAULT NOTIFY - optional
    String defaultnotify = req.getParameter(StandardParameters.defaultnotify, "immediate");

    // ALWAYS ADD TO COMMON - optional
    boolean common = req.getParameter(StandardParameters.common, false);

    // EDIT URLs - optional
    boolean editurls = req.getParameter(StandardParameters.editurls, false);

    // Guaranteed by the Requires annotation listing shortname and description as required
    // parameters.
    assert shortname != null && description != null;

    // An explicit host wins; only when it is absent is the host taken from hosturl, with scheme,
    // port and path dropped.
    if (host == null && hosturl != null) {
      try {
        host = new URL(hosturl).getHost();
      } catch (MalformedURLException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER,
            "The hosturl is not a valid URL.");
        return;
      }
    }

    // A project may be created without a projectname, but a group must name the project it belongs
    // to.
    if (!(project || projectname != null)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER,
          "The projectname must be specified if creating a group");
      return;
    }

    Database db = req.getDatabase();
    Member authMember = req.getAuthenticatedMember();
    assert authMember != null;
    // Details are loaded for the authenticated member, who may differ from the member the group is
    // created for, so admin and project-manager rights come from the caller.
    UserDetails userdetails = new UserDetailsManager().get(db, authMember.getId());

    boolean admin = MemberRule.isAdministrator(userdetails.flags());
    // Without a projectname there is no project to manage, so this is false and only admin rights
    // can apply.
    boolean projectManager = projectname == null ? false : MemberRule.isProjectManager(projectname, userdetails.flags());

    Group group;
    try {


      // Create a group for the project using GroupMediator
      GroupMediator mediator = new GroupMediator(db, projectname, shortname, description, host, addmember ? member : null);
      // The member was passed to the constructor only when addmember is true; otherwise null is
      // passed and no membership is requested from the mediator.
      mediator.setProject(project);
      mediator.setTitle(title);
      mediator.setOwner(owner);
      mediator.setVisibility(visibility);
      mediator.setTemplate(template);
      mediator.setDetailstype(detailstype);
      mediator.setRelatedurl(relatedurl);
      mediator.setMessage(message);
      // Access, commenting, moderation, registration, default role and default notify always hold
      // a value here, because each parameter has a default; defaultrole is "contributor" for
      // projects and "reviewer" for groups.
      mediator.setAccess(access);
      mediator.setCommenting(commenting);
      mediator.setModeration(moderation);
      mediator.setRegistration(registration);
      mediator.setDefaultrole(defaultrole);
      mediator.setDefaultnotify(defaultnotify);
      mediator.setCommon(common);
      mediator.setEditURLs(editurls);

      // Set any optional properties
      for (Map.Entry<String,String> parameter : req.getParameters().entrySet()) {
        String name = parameter.getKey();
        // Any parameter with this prefix becomes a group property with the prefix removed;
        // substring(9) skips the nine characters of "property.", so "property.colour" sets
        // "colour".
        if (name.startsWith("property.")) {
          mediator.setProperty(name.substring(9), parameter.getValue());
        }
      }

      // Will throw an exception if unable to create
      group = mediator.create(admin, projectManager);

    } catch (FoundationException ex) {
      // Any mediator failure, including permission refusal inside create, is reported as a bad
      // request using the exception message.
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER, ex.getMessage());
      return;
    }

    // Starts empty so the later change loop works when no folder URIs are found, as for projects
    // or groups without a default URI.
    Collection<URI> uris = new ArrayList<>();
    GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
    if (guri != null && !project) {
      uris = GroupURIRule.checkForFolderURIs(guri, authMember, db); // even if these throw an exception, the stuff above should be enough
    }

    // create default documents if need to be (not for projects)
    if (!project && createdocuments) {
      // Failure to create default documents is logged and the group still exists, so the request
      // continues and only loses those documents.
      Collection<URI> created = null;
      try {
        created = GroupRule.createDefaultDocuments(group, member, db);
      } catch (FoundationException ex) {
        LOGGER.error("Failed to create default documents: {}", ex.getMessage(), ex);
      }

      if (created != null) {
        for (URI uri : created) {
          // Non-PSML documents skip mediation and structure creation but are still added to the
          // URI list for change records.
          if (URIRule.isPSML(uri)) {
            // XRef mediation
            XRefMediator mediator = new XRefMediator(group, uri, member, uri.getDateCreated(), db);
            // Failures are collected instead of stopping at the first error, and a structure is
            // built for the structure document step below.
            mediator.setCreateEdit(true);
            mediator.setFailOnFirstError(false);
            mediator.setBuildStructure(true);

            // fetch content
            // rule: if we fail to create the document (invalid PSML), the URI and ExtendedGroupURI should still be created
            try (URIFetcher fetcher = new InternalURIFetcher(uri, null)) {
              // If fetching or mediation fails, the error is only logged, leaving the URI and its
              // group link in place as the rule comment requires.
              mediator.mediateNewDocument(fetcher.getContent());
            } catch (URIException ex) {
              LOGGER.error("Unable to fetch document", ex);
            } catch (XRefException ex) {
              LOGGER.error("Unable to resolve xrefs", ex);
            }

            // create structure document
            try {
              // Runs even when mediation above failed, using whatever structure XML the mediator
              // holds.
              Structure.createStructureXLink(mediator.getStructureXML(), uri, group, member, uri.getDateCreated(), "Document Create", db);
            } catch (DatabaseException ex) {
              LOGGER.error("Failed to create structure in DB", ex);
            }
          }
        }
        // add to list of uris
        uris.addAll(created);
      }
    }

    // commit transaction
    req.getTransaction().commitAndStart();

    // Create changes
    ChangesManager changes = ChangesManager.getInstance();
    // Names the batch by kind and group name, e.g. "Create project acme" or "Create group
    // acme-docs".
    ChangesBatch batch = new ChangesBatch("Create "+(project ? "project " : "group ")+group.getName());

    // The batch must be started before the create calls and completed after them so all entries
    // belong to one batch.
    changes.startBatch(db, batch);
    if (project) {
      changes.createProject(db, batch, group);
    } else {
      changes.createGroup(db, batch, group);
    }
    // Each URI is recorded with every group that now links to it, not just the new group.
    if (uris != null && !uris.isEmpty()) {
      for (URI uri : uris) {
        changes.createURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
      }
    }
    if (addmember) {
      // The membership row is looked up after the commit, so it reflects what the mediator stored
      // for this member.
      changes.createMembership(db, batch, DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId()));
      UserDetailsManager userManager = new UserDetailsManager();
      userManager.remove(member.getId()); // if we don't remove this, they won't actually see their membership
    }
    changes.completeBatch(db, batch);

    // output XML
    UniversalPrinter out = res.getUniversalWriter();
    // The root object name tells a client whether a project or a group was created.
    out.startObject(project ? "project-creation" : "group-creation");
    out.writeGroup(group, true, true, false, false);
    out.endObject();
    out.flush();
  }

}

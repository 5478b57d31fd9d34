/*
 * Completes the creation of a personal group for the member the request resolves to, and creates
 * it only when that member has none yet. It first checks the commenting value, then fetches the
 * shared member project and the member's personal project. If no personal group exists, it creates
 * one under that project and, when the group has a default URI, can add default documents. It
 * builds cross-reference structures for the PSML documents among them, commits, notifies
 * ChangesManager and clears the member's cached details. In every case that passes validation, the
 * group, new or existing, is written back as JSON or XML.
 */
package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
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
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create personal group
 */
@Requires(member = true, database = true)
@Output(types = {OutputType.JSON,OutputType.XML})
public final class CreatePersonalGroup implements Generator,SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(CreatePersonalGroup.class);

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    // When false, no default documents are created, but the group itself still is.
    boolean createdocuments = req.getParameter(StandardParameters.createdocuments, true);
    String commenting = req.getParameter(StandardParameters.commenting, "reviewer");
    // The comparison is exact and case-sensitive, so a value such as "Public" is rejected with a
    // 400 before anything is created.
    if (!"public".equals(commenting) && !"reviewer".equals(commenting)
            && !"contributor".equals(commenting)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The commenting must be 'public','reviewer' or 'contributor'");
      return;
    }

    Member member = req.getMember();
    Database db = req.getDatabase();
    // This relies on @Requires(member = true) and only takes effect when the JVM runs with
    // assertions enabled.
    assert member != null;

    // get member personal project for new group
    Group members = GroupRule.getMemberProject(db);
    // This runs before the check for an existing group, and the project it returns becomes the
    // parent of any newly created personal group.
    Group project = GroupRule.createMemberPersonalProject(db, member, members);
    Group grp = GroupRule.getMemberPersonalGroup(db, member);
    Collection<URI> created = null;

    // ensure that there is not already a group
    if (grp == null) {
      grp = GroupRule.createMemberPersonalGroup(db, member, project, commenting);

      // create structure of group and commit
      GroupURI guri = GroupURIRule.getDefaultGroupURI(grp);
      // Without a default group URI, the documents, commit, change notifications and cache clear
      // below are all skipped, though the new group is still written out.
      if (guri != null) {
        if (createdocuments) {
          try {
            created = GroupRule.createDefaultDocuments(grp, member, db);
          } catch (FoundationException ex) {
            LOGGER.error("Failed to create default documents", ex);
          }
        }

        // need to build the structures for new documents
        if (created != null) {
          for (URI uri : created) {
            // Only PSML documents get cross-reference mediation and a stored structure; other
            // created URIs are only reported to ChangesManager.
            if (URIRule.isPSML(uri)) {
              // The document's creation date is passed so the mediation and the structure record
              // carry the same timestamp as the document.
              XRefMediator mediator = new XRefMediator(grp, uri, member, uri.getDateCreated(), db);
              mediator.setCreateEdit(true);
              mediator.setFailOnFirstError(false);
              mediator.setBuildStructure(true);
              // The fetcher is closed by try-with-resources, and fetch or xref errors are only
              // logged, so the structure step below still runs.
              try (URIFetcher fetcher = new InternalURIFetcher(uri, null)) {
                mediator.mediateNewDocument(fetcher.getContent());
              } catch (URIException ex) {
                LOGGER.error("Unable to fetch document", ex);
              } catch (XRefException ex) {
                LOGGER.error("Unable to resolve xrefs", ex);
              }
              try {
                // This runs even when mediation failed, storing whatever structure XML the
                // mediator produced, and a database error is logged rather than aborting the
                // request.
                Structure.createStructureXLink(mediator.getStructureXML(), uri, grp, member,
                        uri.getDateCreated(), "Document Create", db);
              } catch (DatabaseException ex) {
                LOGGER.error("Failed to create structure in DB", ex);
              }
            }
          }
        }

        // The group and documents are committed before ChangesManager is told about them, and a
        // fresh transaction is opened for the rest of the request.
        req.getTransaction().commitAndStart();
        ChangesManager changes = ChangesManager.getInstance();
        changes.createGroup(db, grp);

        // inform changes of URIs created
        if (created != null) {
          for (URI uri : created) {
            // Each URI is reported together with the groups it belongs to, looked up after the
            // commit.
            changes.createURI(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
          }
        }

        // clear member's cache so it's refreshed
        new UserDetailsManager().remove(member.getId());
      }
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.writeGroup(grp, true, true, true, false);
    out.flush();
  }
}

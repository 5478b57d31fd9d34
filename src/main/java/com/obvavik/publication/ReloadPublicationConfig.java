/*
 * Reloads a project's publication configuration for one publication type, then refreshes every
 * publication of that type whose default group has the same owner directory as the project: its
 * numbered table of contents is requested again and each cached TOC version is dropped. Both the
 * permission check and process test that the group is a project. A group that is not a project
 * gets NoCheck, and then process answers with a bad-request error, so nothing is reloaded for it.
 * The response is an empty "publication-config-reload" object.
 */
package com.obvavik.publication;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.obvavik.psml.toc.XRefLoopException;

/**
 * Reload configuration for publications belonging to a project.
 */
@Requires(database = true, group = true, parameters = "publicationtype")
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ReloadPublicationConfig implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group project = req.getGroup();
    assert project != null;
    // NoCheck here lets a non-project request reach process, which then rejects it with
    // BAD_REQUEST, so the project test here and in process must stay the same.
    if (!GroupRule.isProject(project)) return new NoCheck();
    return new ConfigureProjectCheck(project);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    PublicationManager manager = PublicationManager.singleton();
    
    Group project = req.getGroup();
    assert project != null;
    if (!GroupRule.isProject(project)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Group must be a project");
      return;
    }

    // publicationtype is listed as a required parameter in @Requires, which is why the assertion
    // below is expected to hold.
    String publicationType = req.getParameter(StandardParameters.publicationtype);
    assert publicationType != null;
    // Reload config
    manager.reloadPublicationConfig(project, publicationType);

    // Update all
    List<Publication> pubs = DatabaseQuery.getPublicationsByProjectType(db, project.getName(), publicationType);
    for (Publication pub : pubs) {
      // Can only reload for pubs whose source is in this project
      Group group = DatabaseQuery.getGroupById(req.getDatabase(), pub.getDefaultGroupId());
      // Publications listed for the project's type may have their source elsewhere, so only those
      // whose default group shares the project's owner directory are refreshed; a publication
      // whose default group is not found is skipped.
      if (group != null && group.getOwnerDirectory().equals(project.getOwnerDirectory())) {
        try {
          // An XRefLoopException for one publication is swallowed so that the cache clearing below
          // and the remaining publications still go ahead.
          manager.getNumberedTOC(db, pub, true);
        } catch (XRefLoopException ex) {
          // Otherwise it's fine
        }

        // Remove all cached versions (regardless of whether they use this config)
        URI uri = DatabaseQuery.getURIById(db, pub.getRootURIId());
        Collection<XLink> versions = URIRule.getReleasesForURI(req.getDatabase(), uri, pub, 1, -1, null);
        for (XLink version : versions) {
          // Each release's content title names a cached TOC version to clear; the "original"
          // version is cleared separately after the loop.
          manager.clearCachedTOCVersion(pub, version.getContentTitle());
        }
        manager.clearCachedTOCVersion(pub, "original");

        // Clear current cached version when admin explicitly reloads
        manager.clearCachedTOC(pub);
      }
    }
    // Return response
    UniversalPrinter out = res.getUniversalWriter();
    // The response has no content; success is shown only by the empty object.
    out.startObject("publication-config-reload");
    out.endObject();
  }

}

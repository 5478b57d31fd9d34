/*
 * Starts a repair of a group's publications for the requesting member, who must pass an edit-group
 * check. By default the repair runs as a background process thread, whose initial state is
 * returned with an ACCEPTED status. When start_thread is exactly "false", the generator only
 * reports how many publications the group has and repairs nothing.
 */
package com.obvavik.publication;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;

import java.io.IOException;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Repair any corrupted publications in a group not run by a user.
 * <p>
 * <em>Note:</em> publications from the archive are removed, others are rebuilt.
 */
@Requires(group = true, member = true, database = true)
@PublicAPI
public final class RepairPublications implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    Member member = req.getMember();
    assert group != null && member != null;

    // Start in a separate thread
    if (!"false".equals(req.getParameter(StandardParameters.start_thread))) {
      RepairPublicationsThread thread = RepairPublicationsThread.newInstance(member.getUsername(), group);
      ProcessManager manager = ProcessManager.getInstance();
      // The thread runs on its own after start, so the XML below is a snapshot of its initial
      // state rather than a result.
      manager.start(thread);
      XMLWriter xml = res.getXMLWriter();
      xml.openElement("publication-repair");
      thread.toXML(xml);
      xml.closeElement();
      res.setStatus(GeneratorStatus.ACCEPTED);
    } else {
      // This branch only counts the group's publications and changes nothing in the database.
      List<Publication> publications = DatabaseQuery.getPublicationsByGroups(db, List.of(group.getName()), 1, -1);
      XMLWriter xml = res.getXMLWriter();
      xml.element("total-publications", Long.toString(publications.size()));
    }
  }

}

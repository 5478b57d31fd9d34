/*
 * Lists the current publish jobs of the request's group as XML, for members who can edit that
 * group; the XML comes ready-made from PublishJobs and is written unchanged.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Requires a Group
 * Allows members who can edit the group to check its current publish jobs
 */
@Requires(database=true, group=true)
public final class CheckGroup implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert group != null;
    XMLWriter xml = res.getXMLWriter();
    // Jobs are selected by the group's name, not its ID.
    xml.writeXML(PublishJobs.getCurrentJobsAsXML(group.getName()));
  }
}

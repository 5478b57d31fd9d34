/*
 * Cancels one running publish job, named by the jobid parameter, and returns the publisher's XML
 * reply. The permission check looks up the job first and picks a check from who started it and
 * which group it belongs to. process then builds a Publisher for the cancel action, gives it the
 * job ID, runs it and writes its response string unchanged into the XML output.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

@Requires(database=true, member=true, parameters="jobid")
public final class Cancel implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    String jobId = req.getParameter(StandardParameters.jobid);
    Member mem  = req.getMember();
    assert jobId != null && mem != null;

    // An unknown job ID is refused outright, so process never runs for it.
    PublishJobDetails job = PublishJobs.getJob(jobId);
    if (job == null) return new ForbiddenCheck();
    Member m = DatabaseQuery.getMemberByUsername(req.getDatabase(), job.getUsername());
    Group gp = DatabaseQuery.getGroupByName(req.getDatabase(), job.getGroup());
    // When the job's member or group no longer resolves in the database, only a system
    // administrator may cancel.
    if (m == null || gp == null) {
      return new AdminSystemCheck();
    } else if (m.getId().equals(mem.getId())) {
      return new ViewMemberCheck(m);
    }
    return new EditGroupCheck(gp);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String jobId = req.getParameter(StandardParameters.jobid);
    assert jobId != null;
    Publisher publisher = new Publisher(Publisher.PublisherAction.CANCEL);
    publisher.setProcessID(jobId);
    // run is called before getResponse, which reads what this run produced.
    publisher.run();
    String response = publisher.getResponse();
    XMLWriter xml = res.getXMLWriter();
    xml.writeXML(response);
  }

}

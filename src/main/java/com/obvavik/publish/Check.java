/*
 * Reports the status of one publish job, named by the jobid parameter, by running a Publisher in
 * check mode and copying its XML reply to the response. Only the member who started the job passes
 * the permission check. process looks the job up again and answers not found when it has gone.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

@Requires(database=true, member=true, parameters="jobid")
public final class Check implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    String jobId = req.getParameter(StandardParameters.jobid);
    Member mem  = req.getMember();
    assert jobId != null && mem != null;

    PublishJobDetails job = PublishJobs.getJob(jobId);
    // A missing job gets no permission check here, so the request reaches process, which then
    // reports not found instead of forbidden.
    if (job == null) return new NoCheck();
    Member m = DatabaseQuery.getMemberByUsername(req.getDatabase(), job.getUsername());
    // Anyone other than the job's owner is forbidden, as is everyone when the owner's username no
    // longer matches a member.
    if (m == null)
      return new ForbiddenCheck();
    else if (m.getId().equals(mem.getId())) {
      return new ViewMemberCheck(m);
    }
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String jobId = req.getParameter(StandardParameters.jobid);
    assert jobId != null;

    // The job is looked up again because it may have left the job list between the permission
    // check and this call.
    PublishJobDetails job = PublishJobs.getJob(jobId);
    if (job == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "There are no jobs with ID "+ jobId + ", this may be because the job list has been refreshed from the admin console.");
      return;
    }

    Publisher publisher = new Publisher(Publisher.PublisherAction.CHECK);
    publisher.setProcessID(jobId);
    // run must finish before getResponse so the reply reflects this check.
    publisher.run();
    String response = publisher.getResponse();
    XMLWriter xml = res.getXMLWriter();
    xml.writeXML(response);
  }
}

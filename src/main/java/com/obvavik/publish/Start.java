/*
 * Builds a publish job from the request's group, member and parameters, runs it on a Publisher and
 * writes the publisher's XML reply as this generator's output. The permission check decides who
 * may start it. The process method fills the Publisher in one pass: identity and session, fixed
 * settings, then any extra "ps-param-" parameters. It calls run only after every setting is in
 * place, and reads the reply only after run returns.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.security.AntiCSRFToken;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A ObvaVik Generator that starts a job on the Publisher service.
 */
@Requires(database = true, member = true, group = true, parameters = { "project", "type", "target" })
public final class Start implements Generator, SingleCheck {

  // Picks a URI view check when the request has a URI, otherwise a group view check, and otherwise
  // a check that always forbids. The chosen check is then wrapped in a member view check for the
  // request's member.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Get the base one
    PermissionCheck check = req.getURI() != null ? new ViewURICheck(req.getURI())
        : req.getGroup() != null ? new ViewGroupCheck(req.getGroup()) : new ForbiddenCheck();
    // Force a member check
    return new ViewMemberCheck(req.getMember(), check);
  }

  @SuppressWarnings("resource")
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws IOException, QueryFailedException {

    Group group = req.getGroup();
    Member mem = req.getMember();
    // These asserts match what the Requires annotation lists (member, group and the three
    // parameters), and they only run when assertions are enabled.
    assert group != null && mem != null;

    String project = req.getParameter(StandardParameters.project);
    String type = req.getParameter(StandardParameters.type);
    String target = req.getParameter(StandardParameters.target);
    assert project != null && type != null && target != null;

    Publisher publisher = new Publisher(Publisher.PublisherAction.PUBLISH);

    // The session id may be null, in which case no anti-CSRF token is generated below.
    String sessionid = SecurityUtils.getPublisherSessionID(req);
    publisher.setJsessionid(sessionid);

    // Optional log level
    String loglevel = req.getParameter(StandardParameters.log_level);
    if (loglevel != null) {
      publisher.setParameter("log-level", loglevel);
    }

    // Optional download working
    String downloadWorking = req.getParameter(StandardParameters.download_working);
    if (downloadWorking != null) {
      publisher.setParameter("download-working", downloadWorking);
    }

    // Only URI-scoped requests get a URI; the group is set either way.
    if (req.getURI() != null) {
      publisher.setUri(req.getURI(), group, req.getDatabase());
    }
    publisher.setGroup(group);
    publisher.setUsername(mem.getUsername());
    publisher.setUserID(mem.getId().toString());
    publisher.setUserFirstname(mem.getFirstName());
    publisher.setUserSurname(mem.getSurname());
    publisher.setUserToken(SecurityUtils.getUserToken(req.getHttpServletRequest()));

    if (sessionid != null) {
      publisher.setAntiCSRFToken(AntiCSRFToken.generateToken(sessionid));
    }

    publisher.setConfigProjectName(project);
    publisher.setActionType(type);
    publisher.setSourceDocumentType(req.getParameter(StandardParameters.documenttype));
    publisher.setSourceURlType(req.getParameter(StandardParameters.urltype));
    publisher.setTarget(target);
    // Records the job's start time in epoch milliseconds.
    publisher.setParameter("ps-started", String.valueOf(System.currentTimeMillis()));

    // Add all the parameters starting with "ps-param-"
    Map<String, String> params = req.getParameters();
    // Each request parameter whose name begins with "ps-param-" is passed on under its full name,
    // prefix included. For example, "ps-param-lang=en" reaches the publisher as "ps-param-lang".
    for (Map.Entry<String, String> param : params.entrySet()) {
      String pname = param.getKey();
      if (pname.startsWith("ps-param-")) {
        publisher.setParameter(pname, param.getValue());
      }
    }

    // Now wait for the result
    publisher.run();

    String response = publisher.getResponse();

    XMLWriter xml = res.getXMLWriter();
    // Just forward the XML
    xml.writeXML(response);
  }

}

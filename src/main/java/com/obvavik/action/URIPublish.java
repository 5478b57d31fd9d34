/*
 * Prepares a batch publish. Instead of a thread, it returns a Publisher built from the acting
 * group, the member's profile and the request parameters, and addObject then adds each URI id to
 * that publisher. initPublisher must therefore run before addObject. Each URI needs only a view
 * check, and isProcess reports that the work is not a background process.
 */
package com.obvavik.action;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.AntiCSRFToken;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.publish.Publisher;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Publishes a collection of URIs
 *
 */
public final class URIPublish implements Action<URI> {

  /**
   * Publisher object to control the publishing process.
   */
  private @Nullable Publisher publisher = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new ViewURICheck(uri);
  }

  @Override
  public @Nullable ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess(){
    return false;
  }

  @Override
  public Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) throws ActionException {
    Group group;
    // The group and the member are loaded first; a query failure or an unknown group ends setup
    // with an ActionException.
    try {
      group = GroupRule.getGroup(db, parent.getGroupName());
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group "+parent.getGroupName()+": "+e.getMessage());
    }
    if (group == null)
      throw new ActionException("Invalid group "+parent.getGroupName());

    // Access the profile of the member
    Member author;
    try {
      author = DatabaseQuery.getMemberById(db, parent.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load member: "+ex.getMessage(), ex);
    }

    // The publisher is kept in the field so that addObject can add URI ids to it later.
    this.publisher = new Publisher(Publisher.PublisherAction.PUBLISH);
    String sessionid = parent.getParameter("sessionid");
    this.publisher.setJsessionid(sessionid);
    this.publisher.setSourceType("batch");
    this.publisher.setGroup(group);
    this.publisher.setUsername(author.getUsername());
    this.publisher.setUserID(author.getId().toString());
    this.publisher.setUserFirstname(author.getFirstName());
    this.publisher.setUserSurname(author.getSurname());
    this.publisher.setUserToken(parent.getUserToken());
    // The anti-CSRF token is derived from the session id, so it is set only when a sessionid
    // parameter was sent.
    if (sessionid != null) {
      this.publisher.setAntiCSRFToken(AntiCSRFToken.generateToken(sessionid));
    }

    // Add parameters
    this.publisher.setConfigProjectName(parent.getParameter("project"));
    this.publisher.setActionType(parent.getParameter("type"));
    this.publisher.setTarget(parent.getParameter("target"));

    // Add start time
    this.publisher.setParameter("ps-started", String.valueOf(System.currentTimeMillis()));
    // Add log level
    String logLevel = parent.getParameter("log-level");
    // log-level and download-working are forwarded only when present.
    if (logLevel != null)
      this.publisher.setParameter("log-level", logLevel);
    // Add download working flag
    String downloadWorking = parent.getParameter("download-working");
    if (downloadWorking != null)
      this.publisher.setParameter("download-working", downloadWorking);

    // Copy param.* parameters
    for (Map.Entry<String, String> param : parent.getParametersPrefix("param.").entrySet()) {
      // Each param.* request parameter is forwarded under a ps-param- prefix. The search block
      // below reads its values by bare names such as "filters", so keys come back without their
      // prefix, and param.x=1 becomes ps-param-x=1.
      this.publisher.setParameter("ps-param-" + param.getKey(), param.getValue());
    }

    // Add the search filters when needed
    Map<String, String> searchParameters = parent.getParametersPrefix("search.");
    // All four search values are set even when the request lacks them, in which case the map
    // lookup gives null.
    this.publisher.setParameter("ps-searchFilters", searchParameters.get("filters"));
    this.publisher.setParameter("ps-searchQuestion", searchParameters.get("question"));
    this.publisher.setParameter("ps-searchQuestionFields", searchParameters.get("questionfields"));
    this.publisher.setParameter("ps-searchRanges", searchParameters.get("ranges"));
    return this.publisher;
  }

  @Override
  public void addObject(URI u, Database db) {
    // Relies on the publisher built by initPublisher.
    this.publisher.addUriId(u.getId());
  }

}

/*
 * Gathers the publish configuration that applies to one URI, to every URL and document type of the
 * group's template, or to the group itself, and writes the pieces inside a publish-config element.
 * The uri parameter picks the scope: "none" means all types, a numeric ID names a URI, and
 * otherwise the request's own URI is used. The template comes from the group, then the global
 * setting, then "default", and the member's role in the group filters what each config shows.
 * loadURIConfig and loadAllURIsConfig append XML strings to a shared list that process writes in
 * order.
 */
package com.obvavik.publish;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentConfigHandler;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.url.URLConfig;
import com.obvavik.base.url.URLFiles;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Requires a group
 * Allow viewers and above to view the publish config.
 */
@Requires(group = true)
public final class GetPublishConfig implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {

    // Check parameters
    boolean allUris = "none".equals(req.getParameter(StandardParameters.uri));
    // allUris is tested next to uriid so that "none" never leads to a URI lookup.
    long uriid = req.getParameter(StandardParameters.uri, -1L);
    URI uri = null;
    if (uriid == -1 && !allUris) {
      uri = req.getURI();
    } else if (!allUris) {
      uri = DatabaseQuery.getURIById(req.getDatabase(), uriid);
    }

    Group group = req.getGroup();
    Member member = req.getMember();

    // With a URI the caller must be able to view that URI, otherwise the group; when a member is
    // present the inner check is wrapped in a ViewMemberCheck for that member.
    if (group == null)
      return new ForbiddenCheck();
    else if (uri != null && member != null)
      return new ViewMemberCheck(member, new ViewURICheck(uri));
    else if (uri != null)
      return new ViewURICheck(uri);
    else if (member != null)
      return new ViewMemberCheck(member, new ViewGroupCheck(group));
    else
      return new ViewGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // Check parameters
    Database db = req.getDatabase();
    boolean allUris = "none".equals(req.getParameter(StandardParameters.uri));
    long uriid = req.getParameter(StandardParameters.uri, -1L);
    URI uri = null;
    if (uriid < 0 && !allUris) {
      uri = req.getURI();
    } else if (!allUris) {
      uri = DatabaseQuery.getURIById(db, uriid);
    }
    String actiontypes = req.getParameter(StandardParameters.type);
    String sourcetypes = req.getParameter(StandardParameters.source);
    Group group = req.getGroup();
    assert group != null;
    String template = GroupRule.getTemplate(group);
    if (template == null)
      template = GlobalSettings.getGlobalTemplate();
    if (template == null)
      template = "default";

    boolean managerInProject = false;
    Role role;
    // The role is the highest group role found, tested approver first, then manager, then
    // contributor; anonymous requests and members with none of these count as reviewers.
    if (req.getMember() != null) {
      UserDetailsManager userManager = new UserDetailsManager();
      UserDetails userdetails = userManager.get(db, req.getMember().getId());
      if (MemberRule.isApproverForGroup(userdetails, group.getName())) {
        role = Role.APPROVER;
      } else if (MemberRule.isManagerForGroup(userdetails, group.getName())) {
        role = Role.MANAGER;
      } else if (MemberRule.isContributorForGroup(userdetails, group.getName())) {
        role = Role.CONTRIBUTOR;
      } else {
        role = Role.REVIEWER;
      }
      // managerInProject goes out as an attribute of the result and stays false when there is no
      // member.
      managerInProject = MemberRule.isManagerForProject(userdetails.flags(), template);
    } else
      role = Role.REVIEWER;

    // Load the publish configs
    List<String> configFiles = new ArrayList<String>();
    try {
      if (uri != null) {
        if (sourcetypes == null) {
          // Unless the source parameter names source types, a folder URI uses "folder", an
          // external URI "url" and anything else "document".
          sourcetypes = "folder".equals(uri.getType()) ? "folder" : URIs.isExternal(uri) ? "url" : "document";
        }
        loadURIConfig(configFiles, template, actiontypes, sourcetypes, uri, role);
      } else if (allUris) {
        // Across all types the default sources are "folder,document"; with no URI at all the
        // default is "group".
        loadAllURIsConfig(configFiles, template, actiontypes, sourcetypes == null ? "folder,document" : sourcetypes, role);
      } else {
        configFiles.add(PSMLFiles.findGroupPublishConfig(template, actiontypes, sourcetypes == null ? "group" : sourcetypes, null, null, role, null));
      }
    } catch (FoundationException ex) {
      // A failure while loading any config ends with a server error and no publish-config element.
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
      return;
    }

    // Write results
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("publish-config");
    xml.attribute("manager-in-project", Boolean.toString(managerInProject));
    for (String config : configFiles) {
      xml.writeXML(config);
    }
    xml.closeElement();
  }

  private void loadURIConfig(List<String> configs, String template, String actiontypes, String sourcetypes, URI uri, Role role) throws FoundationException {

    // The URI's style config name serves as the document type in every lookup below.
    String doctype = URIRule.getStyleConfig(uri);

    // External URIs also get the URL config for their type, printed as XML and filtered by role; a
    // null config adds nothing.
    if (URIs.isExternal(uri)) {
      URLConfig config = URLFiles.loadURLConfig(doctype, null);
      if (config != null) {
        XMLOutputPrinter out = new XMLOutputPrinter();
        config.printPublishing(new UniversalPrinter(out), role);
        configs.add(out.toString());
      }
    }

    boolean checkGroupPSMLActions = true;
    DocumentConfigHandler handler = new DocumentConfigHandler(null, doctype);
    if (URIRule.isPSML(uri)) {
      // A missing doctype, or the literal text "null", falls back to the "default" document type.
      String cfg = PSMLFiles.findDocumentPublishConfig(template, doctype == null || "null".equals(doctype) ? "default" : doctype, actiontypes, sourcetypes, true, role, handler);
      if (!Strings.isEmpty(cfg)) {
        configs.add(cfg);
        // A document config whose publishing element carries override="true" replaces the group
        // actions, so the group config is then skipped.
        checkGroupPSMLActions = !cfg.contains("<publishing override=\"true\"");
      }
    }

    if (checkGroupPSMLActions) {
      String[] fn = URIRule.getFilename(uri);
      // The extension passed on drops the first character of fn[1]: ".psml" gives "psml", while an
      // empty or one-character value gives null.
      String ext = !Strings.isEmpty(fn[1]) && fn[1].length() >= 2 ? fn[1].substring(1) : null;
      // The handler built for this doctype supplies the override targets to the group lookup.
      configs.add(PSMLFiles.findGroupPublishConfig(template, actiontypes, sourcetypes, ext, doctype, role, handler.overrideTargets()));
    }
  }

  private void loadAllURIsConfig(List<String> configs, String template, String actiontypes, String sourcetypes, Role role) throws FoundationException {
    // Output order is URL configs per type, then one document config per PSML type, then the group
    // config last.
    for (String type : URLFiles.listAvailableTypes(template)) {
      URLConfig config = URLFiles.loadURLConfig(type, null);
      if (config != null) {
        XMLOutputPrinter out = new XMLOutputPrinter();
        config.printPublishing(new UniversalPrinter(out), role);
        configs.add(out.toString());
      }
    }
    for (String type : PSMLFiles.listAvailableTypes(template, "psml")) {
      DocumentConfigHandler handler = new DocumentConfigHandler(null, type);
      // Each PSML type gets its own handler, and here the result is added even when empty, with no
      // check for an override flag.
      configs.add(PSMLFiles.findDocumentPublishConfig(template, type, actiontypes, sourcetypes, false, role, handler));
    }
    configs.add(PSMLFiles.findGroupPublishConfig(template, actiontypes, sourcetypes, null, null, role, null));
  }

}

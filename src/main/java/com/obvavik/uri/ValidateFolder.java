/*
 * Handles a request to validate the documents of one folder against a schematron schema.
 * getPermissionChecks asks for view rights on the member and edit rights on the folder, and also
 * group edit rights when the report is shared. process rejects project groups, non-folder URIs and
 * schemas not ending in .sch. It then builds a ValidateThread with report attributes and queues
 * the IDs of the non-folder documents found directly in the folder or, if asked, in its whole
 * subtree. Finally it starts the thread and answers ACCEPTED with the thread's XML, while the
 * validation itself runs in the thread.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Validates every document in a folder using a supplied schematron schema.
 *
 */
@Requires(group=true, member=true, uri=true, parameters={"schema"})
@PublicAPI
public final class ValidateFolder implements Generator, MultipleCheck {

  /**
   * @see Generator#getPermissionChecks(GeneratorRequest)
   */
  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) {
    Group group = req.getGroup();
    List<PermissionCheck> checks = new ArrayList<>();
    checks.add(new ViewMemberCheck(req.getMember()));
    checks.add(new EditURICheck(group, req.getURI()));
    // A shared report is written by ValidateThread to the group's shared validation folder rather
    // than the member's own temp folder, so it also needs edit rights on the group; the parameter
    // defaults to false.
    if (req.getParameter(StandardParameters.shared, false)) checks.add(new EditGroupCheck(group));
    return checks;
  }

  /**
   * @see Generator#process(GeneratorRequest, GeneratorResponse)
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Member member = req.getMember();
    URI uri = req.getURI();
    Group group = req.getGroup();
    assert member != null && group != null && uri != null;
    // check that uri is a folder
    if (uri != null && "folder".equals(uri.getType())) {
      if (GroupRule.isProject(group)) {
        res.setError(GeneratorStatus.BAD_REQUEST, group.getName()+" is a project");
        return;
      }
      String schematron = req.getParameter(StandardParameters.schema);
      assert schematron != null;
      String extension = req.getParameter(StandardParameters.extension);
      String documenttype = req.getParameter(StandardParameters.documenttype);
      boolean includeSubDirectories = req.getParameter(StandardParameters.include_descendants, false);
      boolean shared = req.getParameter(StandardParameters.shared, false);
      // validate parameters
      if (!schematron.endsWith(".sch")) {
        // Rejecting other names here guarantees that the four-character cut in the shared file
        // name below removes exactly ".sch".
        res.setError(GeneratorStatus.BAD_REQUEST, "Schema must end with .sch");
        return;
      }
      String mediatype = null;
      if (extension != null) {
        // The extension is mapped to a media type through the MIME settings file, and that media
        // type, not the extension, is what filters the query; without an extension mediatype stays
        // null.
        mediatype = Settings.get(SettingsFile.MIME, extension);
      }
      // get thread
      ValidateThread thread = ValidateThread.newInstance(member.getUsername(), group, schematron);
      // Each setting must be made before manager.start, because the thread reads these fields when
      // it runs; setReportAttribute ignores null values, so a missing extension or document type
      // leaves that attribute out of the report.
      thread.setFailuresOnly(req.getParameter(StandardParameters.failuresonly, false));
      thread.setReportAttribute("folder", uri.getPath());
      thread.setReportAttribute("folderuri", uri.getId().toString());
      thread.setReportAttribute("extension", extension);
      thread.setReportAttribute("documenttype", documenttype);
      thread.setReportAttribute("include-subdirectories", includeSubDirectories? "true" : "false");
      thread.setReportAttribute("member-name", MemberRule.getFullName(member));
      // shared reports get a file name based on the parameters
      if (shared) {
        // The shared name depends only on the filters and schema: document type "ab" with schema
        // "rules.sch" gives "psml_ab_rules.xml", and with no document type, extension "xml" gives
        // "document_xml_rules.xml"; the extension is ignored when a document type is set, and two
        // shared runs with equal parameters target one file, so ValidateThread fails the later one
        // while the first is still writing.
        thread.setOutputFilename(RuleUtils.replaceNonFilenameChars((!Strings.isEmpty(documenttype)? "psml_"+documenttype : "document" + (!Strings.isEmpty(extension)? "_"+extension : "")) + "_" + schematron.substring(0,schematron.length()-4)+".xml"));
      }
      String path = uri.getPath();
      // The folder path gets a trailing slash before it is passed to either query, e.g.
      // "/ps/g/docs" becomes "/ps/g/docs/".
      if (!path.endsWith("/")) path += "/";
      // get documents in folder
      try {
        Collection<URI> children;
        // Without include_descendants only the folder's direct contents are queried; with it,
        // everything under the path is.
        if (!includeSubDirectories) {
          children = DatabaseQuery.getURIsBySchemeHostPortDirectoryMediaDocumentType(
              req.getDatabase(),
              uri.getScheme(),
              uri.getHost().getName(),
              uri.getPort(),
              path,
              mediatype, documenttype, false);
        } else {
          children = DatabaseQuery.getURIsBySchemeHostPortSubpathMediaDocumentType(
              req.getDatabase(),
              uri.getScheme(),
              uri.getHost().getName(),
              uri.getPort(),
              path,
              mediatype,
              documenttype);
        }
        // skip folders and add the rest to thread
        boolean foundOne = false;
        for (URI child : children) {
          // Subfolders can come back from the queries; only non-folder URIs are queued, and
          // addURIToValidate ignores an ID that is already queued.
          if (shouldValidate(child)) {
            thread.addURIToValidate(child.getId());
            foundOne = true;
          }
        }
        // An empty folder, or one holding only subfolders or nothing that matches the filters, is
        // rejected here before any thread is started.
        if (foundOne == false) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_URIS_TO_PROCESS, "No documents to validate!");
          return;
        }
      } catch (QueryFailedException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load documents in folder: "+ex.getMessage());
        return;
      }
      // start and write thread out
      ProcessManager manager = ProcessManager.getInstance();
      // The thread is started before the response is written, so toXML reports its state at start,
      // and ACCEPTED tells the caller that validation continues after this request returns.
      manager.start(thread);
      XMLWriter xml = res.getXMLWriter();
      xml.openElement("folder-validation");
      thread.toXML(xml);
      xml.closeElement();
      res.setStatus(GeneratorStatus.ACCEPTED);
      return;
    }
    res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NOT_A_FOLDER);
  }

  private boolean shouldValidate(URI uri) {
    return !"folder".equals(uri.getType());
  }
}

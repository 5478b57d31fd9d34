package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIEditLock;
import com.obvavik.uri.URIErrorID;
import com.obvavik.uri.URIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.template.Template;
import org.obvavik.psml.template.TemplateException;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Create a new fragment.
 *
 * <p>Fails if:
 * <ul>
 *   <li>URI is not internal or PSML</li>
 *   <li>None of the section, beforefragment or afterfragment parameters is set</li>
 *   <li>Neither the content nor the type parameter is set</li>
 *   <li>Fragment parameter is invalid</li>
 *   <li>Fragment parameter already exists for the URI</li>
 *   <li>Another edit for the URI is currently being saved</li>
 *   <li>URI could not be edited for other reasons</li>
 * </ul>
 */
@Requires(uri=true, group=true, member=true)
public final class CreateFragment implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateFragment.class);

  /**
   * Template parameters are captured from request parameters starting with this prefix,
   * e.g. template.title=Hello becomes `title=Hello`.
   */
  private static final String TEMPLATE_PARAMETER_PREFIX = "template.";

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    URI uri = req.getURI();

    // Check the URI is an internal PSML document
    if (!URIRule.isPSML(uri) || uri.isExternal()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "URI must be an internal PSML document");
      return;
    }

    // Insertion location
    String section = req.getParameter(StandardParameters.section);
    String beforefragment = req.getParameter(StandardParameters.beforefragment);
    String afterfragment = req.getParameter(StandardParameters.afterfragment);
    if (section == null && beforefragment == null && afterfragment == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing parameter: one of 'section', 'beforefragment' or 'afterfragment' is required");
      return;
    }

    // Fragment ID parameters: if fragment is specified, use it, otherwise compute a unique
    // fragment using fragmentprefix (or no prefix if not specified)
    String fragment = req.getNonEmptyParameter(StandardParameters.fragment);
    String fragmentprefix = req.getParameter(StandardParameters.fragmentprefix);

    // Content parameters: if content is specified use it, otherwise use the template for the type
    String content = req.getParameter(StandardParameters.content);

    // Fragment parameters
    boolean draft = req.getParameter(StandardParameters.draft, false);
    String type = req.getParameter(StandardParameters.type);
    if (content == null && type == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing parameter: one of 'content' or 'type' is required");
      return;
    }

    Member author = req.getMember();
    Database db = req.getDatabase();
    assert author != null;

    // The lock is per URI ID and is released in the finally block below, so every return after
    // this point still unlocks. Any step that can fail must stay inside that try for the lock to
    // be freed.
    URIEditLock lock = URIEditLock.newInstance(req.getURI().getId());
    // Try to lock the URI for editing, fail if we can't lock it
    if (!lock.lock()) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Another edit for this URI is currently being saved.");
      return;
    }
    // The fragment content for the response
    String newContent = null;
    try {
      // Determine the edit group
      Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

      if (afterfragment != null || beforefragment != null) {
        String frag = afterfragment == null ? beforefragment : afterfragment;
        if (!URIRule.hasFragment(uri, group, frag, req.getDatabase())) {
          res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: " + frag);
          return;
        }
      }

      // If we don't have any content, try to create a template
      if (content == null || content.isEmpty()) {
        // Collect all the parameters starting with "template."
        Map<String, String> params = new HashMap<>();
        for (String pname : req.getParameters().keySet()) {
          if (pname.startsWith(TEMPLATE_PARAMETER_PREFIX))
            params.put(pname.substring(TEMPLATE_PARAMETER_PREFIX.length()), req.getParameter(pname));
        }
        // Try to build the content from the template
        content = buildFragmentContent(uri, group, author, type, params, res);
        if (content == null) return;
      }

      // Compute a unique fragment ID if not specified
      XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);
      // An explicit ID is only compared against the IDs in the structure XLink, while computed IDs
      // also avoid existing locator fragments. If existingFragment fails, it sets a server error
      // and returns false, so the flow continues past that error.
      if (fragment != null) {
        // Check the fragment doesn't already exist
        if (existingFragment(fragment, structure, uri, group, db, res)) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.FRAGMENT_EXISTS);
          return;
        }
      } else {
        // A null result means computeFragment has already set the error on the response.
        fragment = computeFragment(fragmentprefix, structure, uri, group, db, res);
        if (fragment == null) return;
      }

      // Check the parameter is a valid id
      if (!LocatorRule.isValidFragmentID(fragment)) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.FRAGMENT_INVALID);
        return;
      }

      // Create the locator
      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
      // Commit changes to the database to ensure it is marked as used
      req.getTransaction().commitAndStart();

      // Insert a new entry in the structure XLink
      Structure.MoveDetails fragDetails = new Structure.MoveDetails(fragment, section, afterfragment, beforefragment);
      // When the structure insert fails, the locator created above is deleted so the fragment ID
      // is not left reserved without a place in the document.
      try {
        if (!Structure.addFragmentToStructureXLink(fragDetails, false, structure, uri, group, author, db)) {
          String msg;
          if (section != null) msg = "there are no sections named " + section;
          else if (afterfragment != null) msg = "there are no fragments named " + afterfragment;
          else msg = "there are no fragments named " + beforefragment;
          res.setError(GeneratorStatus.BAD_REQUEST, "No valid location to add the new fragment: " + msg);
          loc.delete(db);
          return;
        }
      } catch (FoundationException ex) {
        LOGGER.error("Failed to update URI structure XLink", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to update URI's structure: " + ex.getMessage());
        loc.delete(db);
        return;
      }

      // Editor for the new fragment content
      Date previousModified = uri.getLastModified();
      FragmentEditor editor = new FragmentEditor(uri, fragment, author, group);
      editor.setMarkdown(req.getParameter(StandardParameters.markdown, false));
      editor.setHTMLTransform(req.getParameter(StandardParameters.html, false));
      editor.setDraft(draft);

      // Empty or missing notes are treated as no notes
      String notesContent = req.getParameter(StandardParameters.note, "");
      if (notesContent.isEmpty()) notesContent = null;
      final String notesTitle = req.getParameter(StandardParameters.note_title, "Edit note");
      final String nLabels = req.getParameter(StandardParameters.note_labels, "");
      // Note labels are split on commas with no trimming, so "a, b" yields "a" and " b".
      final String[] notesLabels = nLabels.isEmpty() ? null : nLabels.split(",");

      editor.setNotes(notesContent, notesTitle, notesLabels);

      // Update the content
      String labs = req.getParameter(StandardParameters.labels);
      if (!URIUtils.checkLabels(res, labs)) return;

      // A missing labels parameter gives null, while an empty one gives an empty array. The two
      // are passed on as different values.
      String[] labels = labs == null ? null : labs.isEmpty() ? new String[0] : labs.split(",");
      editor.edit(db, content, "application/vnd.obvavik.psml+xml", type, labels, false);

      // Check for errors and delete locator and undo the structure change if an error occurred
      FragmentEditor.Status status = editor.getStatus();
      StringBuilder msg = new StringBuilder();
      for (String message : editor.getErrors()) {
        msg.append("\n");
        msg.append(message);
      }
      // Errors are joined with newlines and the leading separator is dropped, e.g. ["a","b"]
      // becomes "a\nb". With no errors the result is the empty string.
      String messages = msg.length() > 0 ? msg.substring(1) : "";
      if (status != FragmentEditor.Status.OK) {
        ErrorID err = null;
        // Every non-OK status maps to an error ID. Only UNKNOWN_ERROR gets the "Not modified"
        // prefix, while NOT_MODIFIED keeps the bare messages.
        switch (status) {
          case XREF_ERROR:
            err = URIErrorID.XREF_PROCESSING_ERROR;
            break;
          case VALIDATION_ERROR:
            err = URIErrorID.VALIDATION_ERROR;
            break;
          case UNKNOWN_ERROR:
            err = URIErrorID.FRAGMENT_CREATION_ERROR;
            messages = "Not modified: " + messages;
            break;
          case NOT_MODIFIED:
            err = URIErrorID.FRAGMENT_CREATION_ERROR;
            break;
        }
        // The locator delete is committed before the structure change is cancelled, because
        // removing the locator also removes its xlinks and the cancel step runs against the
        // committed state.
        res.setError(GeneratorStatus.BAD_REQUEST, err, messages);
        // We need to commit the modifications to the database to delete the xlinks
        loc.delete(db);
        req.getTransaction().commitAndStart();
        Structure.cancelLatestStructureChange(uri, group, db);
        return;
      }

      // Update the URI with new last-modified date
      uri.setLastModified(new Date());
      req.getTransaction().commitAndStart();

      // Draft fragments are not indexed. Their content is read back through includeDraftContent
      // for the author instead.
      if (!draft) {
        // Index fragment, update comment details for uri and for each target URI
        PSML.indexFragmentAndTargetURIs(db, uri, editor, loc, previousModified, "Creating");
      }

      // Prepare resolver for content of new fragment
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());

      resolver.setFragment(fragment);
      resolver.setFragmentInfo(true);

      // Draft content
      if (draft) {
        resolver.includeDraftContent(author.getId());
      }

      // Transclusion
      if (req.getParameter(StandardParameters.transclude, false)) {
        UserDetails userdetails = new UserDetailsManager().get(req.getDatabase(), req.getMember().getId(), false);
        resolver.setTransclude(userdetails);
      }

      // Read the fragment content from the resolver
      try (InputStream in = resolver.getContent(req.getDatabase())) {
        newContent = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } catch (URIException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: " + ex.getMessage());
        return;
      }
    } finally {
      lock.unlock();
    }

    // Write the response
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("fragment-creation");
    if (newContent == null || newContent.isEmpty()) {
      newContent = "<document-fragment/>";
    } else {
      // Remove any xml declaration
      newContent = newContent.replaceAll("<\\?xml(.*?)\\>", "");
    }
    xml.writeXML(newContent);
    xml.closeElement();
  }


  /**
   * Builds the fragment body from the group's fragment template for the given type. The template.*
   * request values are put first, so a request key such as template.ps.title is overwritten by the
   * ps.* built-in values below. Returns null after setting an error on the response when the
   * template is missing or unreadable.
   */
  private @Nullable String buildFragmentContent(URI uri, Group group, Member author, String type, Map<String, String> params, GeneratorResponse res) {
    Template template;
    try {
      template = PSMLFiles.findFragmentTemplate(group.getOwnerDirectory(), URIRule.getStyleConfig(uri), type);
      if (template == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Fail to load fragment template for "+type);
        return null;
      }
    } catch (IOException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Fail to read fragment template for "+type+": "+ex.getMessage());
      return null;
    } catch (TemplateException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Fail to load fragment template for "+type+": "+ex.getMessage());
      return null;
    }
    // Template variables
    Map<String, String> processParams = new HashMap<>();
    processParams.putAll(params);
    processParams.put("ps.title", uri.getDisplayTitle());
    String[] fn = URIRule.getFilename(uri);
    // The filename is rebuilt from the two parts returned by getFilename, e.g. {"doc",".psml"}
    // gives "doc.psml".
    processParams.put("ps.filename", fn[0] + fn[1]);
    processParams.put("ps.description", uri.getDescription());
    processParams.put("ps.author", author.getFirstName() + " " + author.getSurname());
    // ps.docid is only set when the URI has a document ID, so templates referencing it get no
    // value otherwise.
    if (uri.getDocID() != null) {
      processParams.put("ps.docid", uri.getDocID());
    }
    processParams.put("ps.group", group.getName());
    processParams.put("ps.path", uri.getDecodedPath());
    // A single Date instance is used so the date, datetime and time values all describe the same
    // instant.
    Date today = new Date();
    processParams.put("ps.currentdate", ISO8601.format(today.getTime(), ISO8601.CALENDAR_DATE));
    processParams.put("ps.currentdatetime", ISO8601.format(today.getTime(), ISO8601.DATETIME));
    processParams.put("ps.currenttime", ISO8601.format(today.getTime(), ISO8601.TIME));
    // Process template
    StringWriter contentsWriter = new StringWriter();
    template.process(new PrintWriter(contentsWriter), processParams);
    return contentsWriter.toString();
  }

  /**
   * Compute a fragment ID prefixed by <code>fragmentprefix</code> that is unique for the URI.
   *
   * If <code>fragmentprefix</code> is <code>null</code>, "" is used as prefix.
   *
   * @param fragmentprefix Fragment prefix or null
   * @param structure      The structure of the URI
   * @param uri            The URI
   * @param group          The URI's edit group
   * @param db             The database connection to get locators if necessary
   * @param res            The generator response, used to report errors
   *
   * @return The fragment ID, or null if an error occurred
   */
  private @Nullable String computeFragment(String fragmentprefix, XLink structure, URI uri, Group group, Database db, GeneratorResponse res) {
    // Collect the fragment IDs of existing locators and those in the structure xlink
    List<String> existingFragments = new ArrayList<>();
    for (Locator loc : uri.getLocatorsCol()) {
      existingFragments.add(loc.getFragment());
    }
    String prefix;
    int index;
    try {
      InputStream in = Structure.getStructureContent(structure, uri, group, db);
      FragmentIDsLoader loader = new FragmentIDsLoader();
      XMLHelpers.parse(in, loader);
      existingFragments.addAll(loader.fragmentIDs);

      prefix = fragmentprefix == null ? "" : fragmentprefix;
      index = 1;

    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse structure of URI {} to compute fragment ID", uri.getId(), ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse structure to compute fragment ID: "+ex.getMessage());
      return null;
    }
    // Numbering starts at 1 and takes the first free value. For example, with prefix "p" and
    // existing "p1" and "p2", the result is "p3". The search is linear over a list.
    while (existingFragments.contains(prefix + index)) {
      index++;
    }
    return prefix + index;
  }

  /**
   * Returns <code>true</code> if the fragment <code>fragment</code> already exists for the URI.
   *
   * @param fragment  The requested fragment ID
   * @param structure The structure of the URI
   * @param uri       The URI
   * @param group     The URI's edit group
   * @param db        The database connection to get locators if necessary
   * @param res       The generator response, used to report errors
   *
   * @return Whether the fragment exists already
   */
  private boolean existingFragment(String fragment, XLink structure, URI uri, Group group, Database db, GeneratorResponse res) {
    try {
      InputStream in = Structure.getStructureContent(structure, uri, group, db);
      FragmentIDsLoader loader = new FragmentIDsLoader();
      XMLHelpers.parse(in, loader);
      return loader.fragmentIDs.contains(fragment);

    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse structure of URI {} to compute fragment ID", uri.getId(), ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse structure to compute fragment ID: "+ex.getMessage());
      return false;
    }
  }

  /**
   * The SAX handler used to load all the fragment IDs in the URI structure.
   */
  private static class FragmentIDsLoader extends DefaultHandler {

    private static final String ID_ATTRIBUTE = "id";

    /**
     * The fragment IDs.
     */
    private final List<String> fragmentIDs = new ArrayList<>();

    /**
     * Only the local name is tested. Both fragment elements and fragment-ref elements contribute
     * their id, so references count as taken IDs. Elements without an id are ignored.
     */
    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
      if (PSMLContentUtils.isFragmentElement(lName) ||
          "fragment-ref".equals(lName)) {
        String id = atts.getValue(ID_ATTRIBUTE);
        if (id != null) {
          this.fragmentIDs.add(id);
        }
      }
    }
  }

}

package com.obvavik.uri;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.FragmentEditor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Merge an external URL into another external URL
 */
@Requires(member=true, uri=true, parameters= { "url" })
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class MergeExternalURI implements Generator, SingleCheck {

  /**
   * Sets up the logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MergeExternalURI.class);

  /**
   * Only external URIs can be merged into.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if (!URIs.isExternal(req.getURI())) {
      return new ForbiddenCheck();
    }
    // requires view and edit all external URL
    return new ViewMemberCheck(req.getMember(), new EditAllURLsCheck());
  }

  // Merges the external URL given by the "url" parameter into the request URI. Reverse xrefs, then
  // discussions, are repointed before the merged URI is archived. Any check that fails returns
  // early with an error, so nothing further is changed.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    // Access the objects we need
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Member member = req.getMember();
    assert uri != null && member != null;

    String urlString = req.getParameter(StandardParameters.url);
    assert urlString != null;

    URL url;

    try {
      // The URL is normalized before lookup, so the same address written in another form still
      // finds its stored URI.
      url = RuleUtils.urlEncodeNormalize(urlString);
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL, "Invalid URL " + urlString + ": " + ex.getMessage());
      return;
    }

    // make sure we can find the URL being merged
    URI muri = URIRule.getURIByURL(req.getDatabase(), url);
    if (muri == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "URL not found");
      return;
    }

    // make sure the URL being merged is an external URL
    if (!muri.isExternal()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "URL is not external");
      return;
    }

    // make sure the URLs are not the same
    if (muri.equals(uri)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "URL can not be merged with itself");
      return;
    }

    // --- Reverse XRef Links ---
    // track the URIs we have done so that if there
    // are multiple rxefs from the same document, we
    // only edit the document once.  the document deals
    // with its own details with regards to merging
    Set<URI> xrefUris = new HashSet<URI>();
    // Keys are "<uriid>-<fragment>", so one fragment holding several xrefs to the merged URL is
    // rewritten only once. A null fragment gives the key "<uriid>-null".
    List<String> fragIDs = new ArrayList<String>();

    // Fix each reverse-xref
    List<LocatorForXLink> xrefs = DatabaseQuery.getLocatorForXLinksByURIReverseXRef(db, muri);
    for (LocatorForXLink lfx: xrefs) {

      // make sure the locator is attached to the merged URI
      if (!checkLocatorForXLink(res, muri, lfx))
      	return;

      // find source location
      URI suri = null;
      String fragment = null;
      // The source is the first locator on the xlink other than the one on the merged URI.
      // Reference comparison is used because both come from the same collection.
      for (LocatorForXLink lfx2 : lfx.getXLink().getLocatorsForXLinkCol()) {
        if (lfx2 != lfx) {
          Locator loc2 = lfx2.getLocator();
          suri = loc2.getURI();
          fragment = loc2.getFragment();
          break;
        }
      }
      // An xlink with only the merged locator has no source document to rewrite, so the merge
      // stops.
      if (suri == null) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Reversexref ID "+lfx.getXLink().getId()+" does not have a source URI.");
        return;
      }

      // update fragment to point to the new URI
      String key = suri.getId()+"-"+fragment;
      if (!fragIDs.contains(key)) {
	fragIDs.add(key);

	// update content to use the new URI
	if (!updateFragment(res, db, member, uri, muri, suri, fragment))
	  return;
	
	xrefUris.add(suri);
      }
    }

    // Take the discussions from the external URL
    List<LocatorForXLink> discussions = DatabaseQuery.getLocatorForXLinksByURIDiscussion(db, muri);
    for (LocatorForXLink lfx: discussions) {

      // make sure the locator is attached to the merged URI
      if (!checkLocatorForXLink(res, muri, lfx))
        return;

      // point the discussion to the same fragment on the new URI
      Locator newLoc = LocatorRule.getLocatorByURIFragment(db, uri, lfx.getLocator().getFragment());
      // This gets the locator for the same fragment on the target URI, which may be created for
      // it, and moves the discussion there.
      lfx.setLocator(newLoc);
    }

    // Update the last modified dates of the URIs
    // we are modifying.
    Date date = new Date();
    uri.setLastModified(date);
    muri.setArchived(true);
    muri.setDateArchived(date);
    muri.setLastModified(date);

    URIRule.addURIHistoryXLink(muri, member, db);

    // This commits before the changes batch is recorded, so the batch sees the archived URI and
    // the repointed locators.
    req.getTransaction().commitAndStart();

    ChangesManager changes = ChangesManager.getInstance();
    ChangesBatch batch = new ChangesBatch("Merging URL " + muri.getId() + " into URL " + uri.getId());
    changes.startBatch(db, batch);
    changes.modifyURI(db, batch, uri, Collections.emptyList());
    changes.archiveURI(db, batch, muri, Collections.emptyList());
    for (URI uri2 : xrefUris) {
      // External URIs are recorded without groups. Documents are recorded with every group they
      // belong to.
      if (uri2.isExternal()) {
        changes.modifyURI(db, batch, uri2, Collections.emptyList());
      } else {
        changes.modifyURI(db, batch, uri2, DatabaseQuery.getGroupsByURIIdCol(db, uri2.getId()));
      }
    }
    for (LocatorForXLink lfx: discussions) {
      XLink xl = lfx.getXLink();
      Collection<Group> grps = XLinkRule.getGroups(xl);
      changes.modifyComment(db, xl, grps);
      // Only a locator with no role has its replies re-recorded too, and under the parent
      // comment's groups.
      if (lfx.getRole() == null) {
        for (XLink reply : xl.getRepliesCol()) {
          changes.modifyComment(db, reply, grps);
        }
      }
    }
    changes.completeBatch(db, batch);

    // Print back out the results
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("uri-merge");
    // These counts are of xlinks found, not of distinct documents edited.
    out.field("links", xrefs.size());
    out.field("discussions", discussions.size());
    out.writeExternalURI(uri);
    out.endObject();
    out.flush();
  }

  // This rewrites one fragment of the source document so that links to muri target uri instead,
  // then saves it through the edit group. It returns false after setting an error on res.
  private boolean updateFragment(GeneratorResponse res, Database db, Member author, URI uri, URI muri, URI suri, String fragment)
    throws IOException, DatabaseException {
    Group editGroup = GroupRule.getEditGroup(db, null, suri);

    // read PSML content for the source URI
    DocumentContentResolver resolver = new DocumentContentResolver(suri.getId(), editGroup.getName());
    resolver.setPSMLFormat(true);
    resolver.setFragment(fragment);

    StringWriter newcontent = new StringWriter();
    UpdateTargetURI replacer = new UpdateTargetURI(newcontent, muri.getId(), uri.getId());

    // parse the existing content, editing the links to use the new URI
    try {
      InputStream in = resolver.getContent(db);
      // An empty stream means the fragment could not be resolved. This is treated as an error, not
      // as nothing to change.
      if (in.available() == 0) {
	res.setError(GeneratorStatus.SERVER_ERROR, "Reversexref frag "+fragment+" doesn't exist in URIID "+suri.getId());
	return false;
      }
      XMLHelpers.parse(in, replacer);
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse document content: "+ex.getMessage());
      return false;
    }
    String content = newcontent.toString();

    LOGGER.debug("URIID {} fragment {} new content {}", suri.getId(), fragment, content);

    // save changes
    FragmentEditor editor = new FragmentEditor(suri, fragment, author, editGroup);
    // The last argument is true for every fragment except "default", compared without regard to
    // case.
    editor.edit(db, content, "application/vnd.obvavik.psml+xml", null, null,
		!"default".equalsIgnoreCase(fragment));
    if (editor.getStatus() != FragmentEditor.Status.OK) {
      StringBuilder msg = new StringBuilder();
      for (String message : editor.getErrors()) {
	msg.append("\n");
	msg.append(message);
      }
      // substring(1) drops the leading newline added before the first message.
      String messages = msg.length() > 0 ? msg.substring(1) : "";
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to edit "+fragment+" on URIID "+suri.getId()+": "+messages);
      return false;
    }

    // mark source uri as modified
    suri.setLastModified(new Date());
    return true;
  }

  private static boolean checkLocatorForXLink(GeneratorResponse res, URI muri, LocatorForXLink lfx) {
    Locator loc = lfx.getLocator();
    if (!muri.equals(loc.getURI())) {
      res.setError(GeneratorStatus.SERVER_ERROR, "LocatorForXLinkID "+lfx.getId()+" is not attached to URIID "+muri.getId());
      return false;
    }
    return true;
  }

  /**
   * Replaces occurrences of a link URI ID with another
   * URI ID.
   */
  private final class UpdateTargetURI extends DefaultHandler {

    /**
     * XML writer to use for output.
     */
    private XMLWriter xml = null;

    /** The old URIID to replace */
    private final String oldURIID;

    /** The new URIID */
    private final String newURIID;

    /**
     * Creates a new URI replacer.
     *
     * @param output   The writer to be used to send the resulting filtered XML.
     * @param old_uriid The old URIID to replace
     * @param new_uriid The new URIID
     */
    UpdateTargetURI(Writer output, Long old_uriid, Long new_uriid) {
      this.xml = new XMLWriterNSImpl(output);
      this.oldURIID = old_uriid.toString();
      this.newURIID = new_uriid.toString();
    }

    /**
     * Registers the prefix mapping on the XML writer.
     *
     * @param prefix The prefix to map
     * @param uri    The namespace associated to the prefix.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) {
      this.xml.setPrefixMapping(uri, prefix);
    }

    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
      try {

	// copy the element
	this.xml.openElement(Strings.isEmpty(uri) ? null : uri, lName, true);

	String uriid = null;
	// Only link, xref and blockxref elements whose uriid equals the old ID are retargeted. Other
	// elements are copied unchanged.
	if (("link".equals(lName) || "xref".equals(lName) || "blockxref".equals(lName)) && oldURIID.equals(atts.getValue("uriid"))) {

	  // update to point to the new URI
	  uriid = newURIID;
	}

	// copy attributes, updating uri if necessary
	for (int i = 0; i < atts.getLength(); i++) {
	  String name = atts.getLocalName(i);
	  String value = atts.getValue(i);

	  if (uriid != null) {
	    if ("uriid".equals(name))
	      value = uriid;
	    else if ("href".equals(name) || "docid".equals(name))
	      value = ""; // clear values of the old URI
	  }

	  // An empty namespace URI is passed as null so the attribute is written without a namespace.
	  this.xml.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i), name, value);
	}

      } catch (IOException ex) {
        throw new SAXException("Failed to open element "+lName, ex);
      }
    }

    @Override
    public void endElement(String uri, String lName, String qName) throws SAXException {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close element "+lName, ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      try {

	// copy characters
        this.xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }
}

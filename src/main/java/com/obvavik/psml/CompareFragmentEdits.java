/*
 * Lists the edit history of one fragment of a URI as XML, each chosen edit carrying its members,
 * content, notes and a diff against the edit kept before it. process loads every edit of the
 * fragment and fixes a low-to-high ID range from the start and end parameters. It then builds
 * CompareEdit entries, folding skipped intermediates into the next kept edit, and writes them in
 * ascending or descending order. writeDiff decides how old and new content are paired and hands
 * them to writeDiffContent, which adds labels, runs PSMLDiffer and stores the result in a static
 * cache shared by all requests.
 */
package com.obvavik.psml;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLContentBuilder;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIErrorID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.diff.PSMLDiffer;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(group = true, uri = true, parameters = "fragment")
@Output(types = OutputType.XML)
public final class CompareFragmentEdits implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(CompareFragmentEdits.class);

  /**
   * Milliseconds, counted from the start of the output loop, after which edits other than the
   * start and end ones get an error element instead of a computed diff.
   */
  private static final int INTERMEDIATES_TIMEOUT = 10000; // 10s

  /**
   * Event limit handed to PSMLDiffer when the global setting "diffXMaxEvents" is not set.
   */
  private static final int DEFAULT_MAX_EVENTS = 4000000;

  /**
   * Static, so it is shared by every request and thread; holds at most 2000 diff strings, each
   * evicted an hour after it was last read or written.
   */
  private static final Cache<String, String> CACHE = Caffeine.newBuilder()
      .maximumSize(2000)
      .expireAfterAccess(1, TimeUnit.HOURS) // expiry since last use
      .build();

  /**
   * External URIs require permission to edit all URLs; any other URI requires view permission on
   * that URI in the request group.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    assert group != null;
    return URIs.isExternal(req.getURI()) ? new EditAllURLsCheck() : new ViewURICheck(group, req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    assert uri != null;
    // Edits are looked up in the edit group that GroupRule derives from the request group and the
    // URI, which need not be the request group itself.
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    String fragment = req.getParameter(StandardParameters.fragment);
    // -2 marks a missing parameter; any negative ID later falls back to the first or last edit of
    // the list.
    long startEditid = req.getParameter(StandardParameters.start_editid, -2l);
    long endEditid = req.getParameter(StandardParameters.end_editid, -2l);
    String intermediates = req.getParameter(StandardParameters.intermediates, "none");

    // check fragment exists
    if (!URIRule.hasFragment(uri, group, fragment, req.getDatabase())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: " + fragment);
      return;
    }

    // Get all edits for fragment and determine which we're using
    List<XLink> alledits = DatabaseQuery.getXLinksByURIGroupEditsFragment(db, uri, group, fragment, true);
    // Both stay 0 when the fragment has no edits, in which case the loop below does nothing and an
    // empty "edits" element is written.
    long startid = 0;
    long endid = 0;
    // The ID range is always stored low to high; only the output order flips. Example:
    // start_editid=50, end_editid=20 gives ascending=false, so the else branch sets startid=20 and
    // endid=50.
    boolean ascending = startEditid < endEditid || startEditid == -2 || endEditid == -2; // -2 default
    if (!alledits.isEmpty()) {
      if (ascending) {
        // The code treats the first element of the list as the earliest edit and the last element
        // as the latest.
        startid = startEditid < 0 ? alledits.get(0).getId() : startEditid;
        endid = endEditid < 0 ? alledits.get(alledits.size()-1).getId() : endEditid;
      }
      else {
        startid = endEditid < 0 ? alledits.get(0).getId() : endEditid;
        endid = startEditid < 0 ? alledits.get(alledits.size()-1).getId() : startEditid;
      }
    }

    // Determine which versions to output and their comparison version.
    List<CompareEdit> edits = new ArrayList<>();
    // skipped counts dropped edits since the last kept one, previousEdit is the diff base for the
    // next kept edit, and cpreviousEdit lets CompareEdit keep creation dates increasing.
    int skipped = 0; // how many edits were skipped until the next one
    XLink previousEdit = null; // use the previous edit in the array if we're stepping through all versions
    CompareEdit cpreviousEdit = null;
    Long originalEditid = null;
    for (int i = 0; i < alledits.size(); i++) {
      XLink edit = alledits.get(i);
      Long editid = edit.getId();

      // store the original edit ID (only if it is the first edit)
      if ("Documentation-Original".equals(edit.getContentRole())
      && edit.equals(alledits.get(0))) {
        originalEditid = editid;
      }

      // ignore all edits that aren't in the range
      if (editid < startid) {
        // Edits before the range replace the diff base, so the first kept edit is compared with
        // the last edit just before the range instead of with nothing.
        previousEdit = edit; // calculate diff from before the chosen start edit
      }
      else if (editid <= endid) {
        // no need to output all of these edits
        if ("none".equals(intermediates)
            && !editid.equals(startid) && !editid.equals(endid)) {
          skipped++;
        }
        else if ("members".equals(intermediates) // ignore all consecutive versions by the same member (except first/last)
            && i + 1 < alledits.size() && alledits.get(i + 1).getId() <= endid // not last in range
            && !edit.getId().equals(originalEditid) // not original fragment
            && !"Documentation-Draft".equals(edit.getStatus()) 
            && !"Documentation-Draft".equals(alledits.get(i+1).getStatus())
            && alledits.get(i + 1).getMember() != null
            && alledits.get(i + 1).getMember().equals(edit.getMember())) { // same member again
          skipped++; // this edit isn't included
        }
        else {
          // The diff base here is the last kept edit, so each diff spans every edit skipped in
          // between.
          CompareEdit cedit = new CompareEdit(edit, previousEdit, skipped, cpreviousEdit);
          edits.add(cedit);
          previousEdit = edit;
          cpreviousEdit = cedit;
          skipped = 0;
        }
      }
    }

    // Output all of the edits in order
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("edits");
    try {
      // One timer covers the whole loop, so once ten seconds have passed every later intermediate
      // edit is left without a diff.
      long start = System.currentTimeMillis(); // timeout for intermediates
      // Walks the list forwards or backwards by the ascending flag; each diff is still taken
      // against the edit's own stored base, whatever the direction.
      for (int i = ascending ? 0 : edits.size() - 1; (ascending && i < edits.size()) || (!ascending && i >= 0); i += (ascending ? 1 : -1)) {
        CompareEdit cedit = edits.get(i);
        XLink edit = cedit.edit;
        previousEdit = cedit.previousEdit;
        skipped = cedit.skipped;
        Long editid = edit.getId();
        boolean isDraft = "Documentation-Draft".equals(edit.getStatus());
        boolean isOriginal = edit.getId().equals(originalEditid);
  
        xml.openElement(isDraft ? "draft" : "edit");
        xml.attribute("id", editid.toString());
        // Uses the possibly adjusted date from CompareEdit, not the raw date of the XLink.
        if (cedit.creationDate != null)
          xml.attribute("created", ISO8601.format(cedit.creationDate.getTime(), ISO8601.DATETIME));
        if ("Documentation-Hidden".equals(edit.getContentRole()))
          xml.attribute("deleted", "true");
        if (isOriginal)
          xml.attribute("original", "true");
        if (skipped > 0)
          xml.attribute("skipped", skipped);
  
        // The original edit is written without edit members.
        if (!isOriginal) {
          // write the edit members using a UniversalPrinter
          XMLOutputPrinter out = new XMLOutputPrinter();
          try (UniversalPrinter uout = new UniversalPrinter(out)) {
            uout.writeEditMembers(edit);
            uout.flush();
            xml.writeXML(out.toString());
          }
        }
  
        // Hidden edits mark a deletion, so they carry no content element but still get a diff
        // against the edit before them.
        if (!"Documentation-Hidden".equals(edit.getContentRole())) {
          writeContent(xml, fragment, edit);
        }
  
        if (!editid.equals(startid) && !editid.equals(endid) && start + INTERMEDIATES_TIMEOUT <= System.currentTimeMillis()) {
          xml.openElement("diff");
          xml.attribute("error", "This diff was not generated because the previous diffs took too long.");
          xml.closeElement();
        }
        else {
          writeDiff(xml, fragment, edit, previousEdit);
        }
        Collection<XLink> notes = DatabaseQuery.getRepliesByContentRole(db, edit, new String[] {"Documentation-Note"}, null);
        if (!notes.isEmpty()) {
          xml.openElement("notes");
          for (XLink note : notes) {
            XMLOutputPrinter out = new XMLOutputPrinter();
            PSMLContentBuilder.note(note, out);
            xml.writeXML(out.toString());
          }
          xml.closeElement();
        }
        xml.closeElement();
      }
    } finally {
      xml.closeElement();
    }
  }

  /**
   * Takes the old XLink first but puts the new one first in the key. Example: new edit 12 dated
   * 5000 ms and old edit 10 with no date give "12:5000-10:"; a changed date on either edit yields
   * a new key.
   */
  private String buildCacheKey(XLink oldxl, XLink newxl) {
    // The key includes the ID and date of both XLinks
    return newxl.getId() + ":" + (newxl.getDate() != null ? newxl.getDate().getTime() : "") + "-" + oldxl.getId() + ":" + (oldxl.getDate() != null ? oldxl.getDate().getTime() : "");
  }

  /**
   * Writes only the first Content of the edit and writes nothing when there is none. Non-PSML data
   * is wrapped in a media-fragment, and labels are added in both cases.
   */
  private void writeContent(XMLWriter xml, String fragment, XLink edit) throws IOException {
    Iterator<Content> conti = edit.getContents();
    if (conti.hasNext()) {
      Content cont = conti.next();

      // Write out single xlink contents of all edits
      xml.openElement("content");
      String data = cont.getData();
      if (!"application/vnd.obvavik.psml+xml".equals(cont.getType())) {
        String fragtype = PSMLContentUtils.getFragmentType(edit);
        data = wrapWithMediaFragment(data, fragment, fragtype, cont.getType());
      }
      data = addLabelsAttribute(data, edit);
      // write raw xml
      xml.writeXML(data);
      xml.closeElement();
    }
  }

  /**
   * Writes no diff element at all when there is no earlier edit to compare with; otherwise reads
   * the first Content of each edit.
   */
  private void writeDiff(XMLWriter xml, String fragment, XLink edit, @Nullable XLink previousEdit) throws IOException {
    if (previousEdit == null || edit == null) return;

    // Write contents of the change
    Content oldcontent = previousEdit.getContents().next();
    Content newcontent = edit.getContents().next();

    xml.openElement("diff");
    // The old edit was a deletion, so the restored content is compared with an empty fragment
    // built from it; for non-PSML content the old side becomes an empty media-fragment carrying
    // only the media type.
    if ("Documentation-Hidden".equals(previousEdit.getContentRole())) {
      // Compare restored version with version previous to the deletion
      String newdata = newcontent.getData();
      String olddata = RuleUtils.generateEmptyFragment(newdata);
      if (newcontent.getType() == null || "application/vnd.obvavik.psml+xml".equals(newcontent.getType())) {
        // do nothing
      }
      else {
        String fragtype = PSMLContentUtils.getFragmentType(edit);
        newdata = wrapWithMediaFragment(newdata, fragment, fragtype, newcontent.getType());
        olddata = "<media-fragment mediatype=\"" + newcontent.getType() + "\" />";
      }
      writeDiffContent(xml, edit, previousEdit, newdata, olddata);
    }
    else if ("Documentation-Hidden".equals(edit.getContentRole())) {
      // Compare deletion with original version
      String olddata = oldcontent.getData();
      String newdata = RuleUtils.generateEmptyFragment(olddata);
      if (oldcontent.getType() == null || "application/vnd.obvavik.psml+xml".equals(oldcontent.getType())) {
        // do nothing
      }
      else {
        String fragtype = PSMLContentUtils.getFragmentType(previousEdit);
        olddata = wrapWithMediaFragment(olddata, fragment, fragtype, oldcontent.getType());
        newdata = "<media-fragment mediatype=\"" + oldcontent.getType() + "\" />";
      }
      writeDiffContent(xml, edit, previousEdit, newdata, olddata);
    }
    else if (newcontent.getType() != null && oldcontent.getType() != null && newcontent.getType().equals(oldcontent.getType())) {
      // Compare two edits
      if (newcontent.getType().endsWith("xml")
       || newcontent.getType().startsWith("text/")
       || newcontent.getType().equals("application/x-tex")) {
        String newdata = newcontent.getData();
        String olddata = oldcontent.getData();
        if (!"application/vnd.obvavik.psml+xml".equals(newcontent.getType())) {
          String fragtype = PSMLContentUtils.getFragmentType(edit);
          newdata = wrapWithMediaFragment(newdata, fragment, fragtype, newcontent.getType());
          fragtype = PSMLContentUtils.getFragmentType(previousEdit);
          olddata = wrapWithMediaFragment(olddata, fragment, fragtype, oldcontent.getType());
        }
        writeDiffContent(xml, edit, previousEdit, newdata, olddata);
      }
      else
        xml.attribute("error", "Unsupported content type: "+ newcontent.getType());
    }
    else {
      // Reached when either type is null or the two types differ.
      xml.attribute("error", "Could not compare two XLinks with different Content Types (" + oldcontent.getType() + " and " + newcontent.getType() + ")");
    }
    xml.closeElement();
  }

  /**
   * Any exception during labelling or diffing ends as an error attribute on the open diff element,
   * so one failed diff does not stop the rest of the listing.
   */
  private void writeDiffContent(XMLWriter xml, XLink edit, XLink previousEdit, @Nullable String content, @Nullable String previousContent) throws IOException {
    try {
      if (content == null || previousContent == null) {
        LOGGER.error("Content null for xlinkid: {} or xlinkid: {}", previousEdit.getId(), edit.getId());
        xml.attribute("error", "Failed to compare contents as one is null");
        return;
      }

      // The cache is read before labels are added, so a cached diff reflects the labels that were
      // present when it was first computed.
      String key = buildCacheKey(previousEdit, edit);
      String diffcache = CACHE.getIfPresent(key);
      if (diffcache != null) {
        LOGGER.debug("Found diff in cache: {}", key);
        xml.writeXML(diffcache);
        return;
      }

      LOGGER.debug("Generating diff: {}", key);

      // Add labels from the XLinks that we're navigating versions between
      content = addLabelsAttribute(content, edit);
      previousContent = addLabelsAttribute(previousContent, previousEdit);

      StringWriter diffout = new StringWriter();
      PSMLDiffer differ = new PSMLDiffer(GlobalSettings.getInt("diffXMaxEvents", DEFAULT_MAX_EVENTS));
      // The new content is passed first and the previous content second.
      differ.diff(new StringReader(content), new StringReader(previousContent), diffout);
      String diff = diffout.toString();
      xml.writeXML(diff);
      // A diff is cached only after it was produced and written without an exception.
      CACHE.put(key, diff);

    } catch (Exception ex) {
      xml.attribute("error", "The content comparison hasn't been calculated. " + ex.getMessage());
    }
  }

  /**
   * A null media type returns the data unchanged. Media types ending in "xml" are inserted as
   * markup, and all others are escaped by XML.escape so they appear as text.
   */
  private String wrapWithMediaFragment(String data, String fragment, @Nullable String fragtype, @Nullable String mediatype) {
    if (mediatype == null) return data;
    return "<media-fragment id=\"" + XML.escapeAttr(fragment) + '"'
    + (fragtype != null ? " type=\"" + XML.escapeAttr(fragtype) + '"' : "")
    + " mediatype=\"" + XML.escapeAttr(mediatype) + '"'
    + '>'
    + (mediatype.endsWith("xml") ? data : XML.escape(data))
    + "</media-fragment>";
  }

  /**
   * Labels are joined with commas; with no labels the data is returned as is, otherwise it is
   * parsed as UTF-8 and rewritten through LabelsContentHandler, and parse failures become an
   * IOException.
   */
  private String addLabelsAttribute(String data, XLink xl) throws IOException {
    // add labels as the value of an attribute on the root element
    String labels = String.join(",", Labels.getLabels(xl));
    if (labels.isEmpty()) return data;
    StringWriter newdata = new StringWriter();
    LabelsContentHandler handler = new LabelsContentHandler(newdata, labels);

    try {
      XMLHelpers.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), handler);
    }
    catch(FoundationException ex) {
      LOGGER.error("Failed to parse incoming content", ex);
      throw new IOException("Failed to parse incoming content: " + ex.getMessage(), ex);
    }
    return newdata.toString();
  }

  /**
   * One kept edit, its diff base, the number of edits skipped just before it, and a creation date
   * kept later than that of the entry before it.
   */
  private static final class CompareEdit {
    public final XLink edit;
    public final XLink previousEdit;
    public final Date creationDate;
    final int skipped;
    /**
     * Example: if the previous entry's date is 10:00:05 and the current edit is also dated
     * 10:00:05, the current date is not after it, so creationDate becomes 10:00:06.
     */
    public CompareEdit(XLink current, XLink previous, int skipped, @Nullable CompareEdit cprevious) {
      this.edit = current;
      this.previousEdit = previous;
      this.skipped = skipped;

      // Ensure that creation dates are always after the previous version.
      if (cprevious == null || cprevious.creationDate == null || current.getDate() == null || cprevious.creationDate.before(current.getDate()))
        this.creationDate = current.getDate();
      else
        this.creationDate = new Date(cprevious.creationDate.getTime() + 1000); // +1 sec
    }
  }
}

/*
 * Replaces the text of a named inline label inside a PSML document and saves the result as a
 * fragment edit. process checks the URI and parameters, then takes the URI edit lock. It streams
 * the fragment, or the whole document when no fragment ID is given, through InlineLabelReplacer,
 * which rebuilds the fragment markup and records which fragment held the match. process reads
 * those replacer fields only after parsing has finished, then passes the rebuilt markup to
 * FragmentEditor. On success it commits, notifies ChangesManager and writes a label-modification
 * element; the finally block releases the lock on every path once it is held.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.uri.URIEditLock;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This service is used for editing label values directly from the reading panels.
 */
@Requires(
    uri        = true,
    member     = true,
    group      = true,
    parameters = {"label", "newcontent"}
)
public final class EditInlineLabel implements Generator, SingleCheck {

  /**
   * Content used for the label when no new content is given.
   */
  private static final String EMPTY_LABEL = "\u00A0";

  /**
   * Requires the member to be able to edit the URI.
   */
  @Override
  @ContentPermission(com.obvavik.base.permission.EditURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The edit check on the request's group and URI is wrapped in a ViewMemberCheck for the
    // request's member, and that one check is returned for this generator.
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup(), req.getURI()));
  }

  /**
   * Process a request to edit the content of an inline label directly from the
   * reading panels.
   *
   * @param req The associated request from the API
   * @param res The response to send back.
   *
   * @throws DatabaseException If thrown by the database.
   * @throws IOException       If thrown while writing to the response.
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    URI uri = req.getURI();
    Database db = req.getDatabase();

    // Only PSML URIs are handled; anything else is rejected before the lock is taken.
    if (!URIRule.isPSML(uri)) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.UNSUPPORTED_MEDIA_TYPE, "Only PSML documents are supported.");
      return;
    }

    String fragment   = req.getParameter(StandardParameters.fragment);
    // A missing newcontent falls back to EMPTY_LABEL, a single no-break space, rather than an
    // empty string.
    String newContent = req.getParameter(StandardParameters.newcontent, EMPTY_LABEL);
    String oldContent = req.getParameter(StandardParameters.oldcontent);
    String labelName  = req.getParameter(StandardParameters.label);

    // Either a fragment ID or the old content must locate the label. With only oldcontent, the
    // whole document is scanned and the first fragment whose label text equals it is edited. The
    // label name is always required.
    if ((fragment == null && oldContent == null) || labelName == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing Parameter: fragment="+fragment+", oldcontent="+oldContent+", label="+labelName);
      return;
    }

    // Lock and edit!
    URIEditLock lock = URIEditLock.newInstance(req.getURI().getId());
    // A false result means another edit on the same URI id holds the lock, and the request fails
    // instead of waiting. Every return after this point passes through the finally block that
    // unlocks.
    if (!lock.lock()) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Another edit for this URI is currently being saved.");
      return;
    }
    try {
      Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
      // A given fragment ID is checked against the edit group's document before any content is
      // read.
      if (fragment != null && !URIRule.hasFragment(uri, group, fragment, req.getDatabase())) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
        return;
      }

      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      if (fragment != null) {
        resolver.setFragment(fragment);
      }

      // look for the label content to change
      InlineLabelReplacer replacer = new InlineLabelReplacer(labelName, oldContent, newContent);
      try {
        InputStream in = resolver.getContent(db);
        // A stream that reports no available bytes is treated as a missing fragment.
        if (in.available() == 0) {
          res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "Fragment was not found with ID " + fragment);
          return;
        }
        // Parsing drives the replacer's callbacks, and only this call sets its final fields.
        XMLHelpers.parse(in, replacer);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse document content: " + ex.getMessage());
        return;
      }
      // The ID now comes from the parsed content, so when only oldcontent was sent this becomes
      // the fragment that actually held the match. Null means no inline with this label matched
      // the old content.
      fragment = replacer.finalFragmentID;
      if (fragment == null) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "Fragment was not found: fragment=" + fragment + ", oldcontent=" + oldContent + ", label=" + labelName);
        return;
      }
      String fragmentContent = replacer.finalFragmentContent;
      if (fragmentContent == null) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "Failed to build new content");
        return;
      }

      // now update the fragment
      FragmentEditor editor = new FragmentEditor(uri, fragment, req.getMember(), group);
      editor.edit(db, fragmentContent, "application/vnd.obvavik.psml+xml", replacer.finalFragmentType, null, true);

      // examine results and set errors if any
      FragmentEditor.Status status = editor.getStatus();
      StringBuilder msg = new StringBuilder();
      for (String message : editor.getErrors()) {
        msg.append("\n").append(message);
      }
      // Messages are joined with newlines, and substring(1) drops the leading separator.
      String messages = msg.length() > 0 ? msg.substring(1) : "";
      if (status == FragmentEditor.Status.XREF_ERROR) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_PROCESSING_ERROR, messages);
        return;
      } else if (status == FragmentEditor.Status.VALIDATION_ERROR) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.VALIDATION_ERROR, messages);
        return;
      } else if (status == FragmentEditor.Status.UNKNOWN_ERROR) {
        res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, messages);
        return;
      }

      // Notify changes manager
      uri.setLastModified(new Date());
      // The last-modified date is set, then the transaction is committed and a new one started,
      // before modifyURI receives the groups from editor.getURIGroups().
      req.getTransaction().commitAndStart();
      ChangesManager.getInstance().modifyURI(db, uri, editor.getURIGroups());

    } finally {
      lock.unlock();
    }

    // This is reached only when every check passed. The response reports the fragment ID taken
    // from the document and the new label text, which is the no-break space when newcontent was
    // missing.
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("label-modification", true);
    xml.attribute("fragment", fragment);
    xml.attribute("uriid", uri.getId().toString());
    xml.openElement("inline");
    xml.attribute("label", labelName);
    xml.writeText(newContent);
    xml.closeElement();
    xml.closeElement();
  }


  /**
   * The SAX handler to replace the content of an inline label.
   */
  private static class InlineLabelReplacer extends DefaultHandler {

    private final String labelName;
    private final String oldLabelContent;
    private final String newLabelContent;

    /**
     * These are set once a matching inline closes. From then on, startElement opens no writer for
     * later fragments, so the first fragment holding a match is the one edited.
     */
    private String finalFragmentID = null;
    private String finalFragmentType = null;
    private String finalFragmentContent = null;

    /**
     * This is per-fragment state. fragmentContent rebuilds the current fragment's markup, and
     * potentialContent buffers the text of a matching inline while it is open.
     */
    private String fragmentID = null;
    private String fragmentType = null;
    private XMLWriter fragmentContent = null;
    private StringBuilder potentialContent = null;

    public InlineLabelReplacer(String name, String oldcontent, String newcontent) {
      this.oldLabelContent = oldcontent;
      this.newLabelContent = newcontent;
      this.labelName = name;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // keep track of the fragment we are in
      if (PSMLContentUtils.isFragmentElement(localName)) {
        if (finalFragmentID == null) {
          // The writer is namespace-unaware; elements are re-emitted by local name, with
          // attributes copied by local name.
          this.fragmentContent = new XMLStringWriter(XML.NamespaceAware.No);
          this.fragmentID = attributes.getValue("id");
          this.fragmentType = attributes.getValue("type");
        }

      // if we have an inline check whether it is the one to modify
      } else if (this.fragmentID != null && "inline".equals(localName)) {
        // Only inlines inside a tracked fragment whose label attribute equals labelName are
        // buffered; other inlines are copied through unchanged.
        if (this.labelName.equals(attributes.getValue("label"))) {
          this.potentialContent = new StringBuilder();
        }
      }

      // also write the element in the fragment content
      if (this.fragmentContent != null) {
        try {
          this.fragmentContent.openElement(localName);
          for (int i = 0; i < attributes.getLength(); i++) {
            this.fragmentContent.attribute(attributes.getLocalName(i), attributes.getValue(i));
          }
        } catch (IOException ex) {
          throw new SAXException("Failed to open element " + localName);
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      String addText = null;
      // if its an inline and we have potential content then we have completed it
      if (this.fragmentID != null && "inline".equals(localName) && potentialContent != null) {
        String value = this.potentialContent.toString();
        // A null oldLabelContent accepts any text. Example: with label "status", old "draft" and
        // new "final", an inline with text draft is rewritten with final and its fragment
        // recorded, while one with text done is written back unchanged.
        if (value.equals(this.oldLabelContent) || this.oldLabelContent == null) {
          this.finalFragmentID = this.fragmentID;
          this.finalFragmentType = this.fragmentType;
          addText = this.newLabelContent;
        } else {
          addText = value;
        }
        // Clearing the buffer sends later text in the fragment straight to the writer again.
        potentialContent = null;
      }

      // also write the element in the fragment content
      if (this.fragmentContent != null) {
        try {
          // The chosen text is written just before the close tag, because characters() withheld it
          // while buffering.
          if (addText != null) this.fragmentContent.writeText(addText);
          this.fragmentContent.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to close element " + localName);
        }
      }

      // end of fragment
      if (PSMLContentUtils.isFragmentElement(localName)) {
        // Markup is kept only if a match has been recorded. A fragment that ends without one is
        // discarded, and the state is reset for the next fragment.
        if (this.fragmentContent != null && finalFragmentID != null) {
          this.finalFragmentContent = this.fragmentContent.toString();
        }
        this.fragmentContent = null;
        this.fragmentID = null;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // While a matching inline is open, its text goes only to the buffer, and endElement decides
      // what reaches the writer.
      if (this.potentialContent != null) {
        potentialContent.append(ch, start, length);
      } else if (this.fragmentContent != null) {
        try {
          this.fragmentContent.writeText(ch, start, length);
        } catch (IOException ex) {
          throw new SAXException("Failed to write text");
        }
      }
    }
  }
}

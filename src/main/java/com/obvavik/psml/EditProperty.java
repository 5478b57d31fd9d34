/*
 * Changes the value of a named property in a PSML document through a fragment edit. process
 * validates the request, takes the URI edit lock, and streams the content through
 * PropertyReplacer, which rebuilds the markup of the first fragment holding a matching property.
 * The rebuilt markup then goes to FragmentEditor; on success the transaction is committed,
 * ChangesManager is notified and the lock is released in finally. A fragment ID of "default", in
 * any case, switches the replacer to the document's properties element instead of
 * properties-fragment elements. Plain values are swapped in the value attribute, while markdown
 * properties are matched and replaced through their element text.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIEditLock;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This service is used for editing property values directly from the reading panels.
 *
 * <p>Optional parameter <var>group</var> is required unless the URI is an external one.
 */
@Requires(
    uri        = true,
    member     = true,
    parameters = {"name", "newvalue"}
)
public final class EditProperty implements Generator, SingleCheck {

  /**
   * Requires the member to be able to edit the URI, or all URLs for external URIs.
   */
  @Override
  @ContentPermission(com.obvavik.base.permission.EditURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // External URIs use EditAllURLsCheck, which takes no group, so group is optional for them.
    // Other URIs need the edit check against the request group.
    return new ViewMemberCheck(req.getMember(),
        URIs.isExternal(req.getURI()) ? new EditAllURLsCheck() : new EditURICheck(req.getGroup(), req.getURI()));
  }

  /**
   * Process a request to edit the value of a property directly from the
   * reading panels.
   *
   * @param req The associated request from the API
   * @param res The response to send back.
   *
   * @throws IOException       If thrown while writing to the response.
   * @throws DatabaseException If thrown by the database.
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {

    URI uri = req.getURI();
    Member member = req.getMember();
    Database db = req.getDatabase();

    // This relies on @Requires demanding uri and member, and the assertion is evaluated only when
    // assertions are enabled.
    assert uri != null && member != null;

    String fragment  = req.getParameter(StandardParameters.fragment);
    // A missing newvalue becomes the empty string.
    String newvalue  = req.getParameter(StandardParameters.newvalue, "");
    String oldvalue  = req.getParameter(StandardParameters.oldvalue);
    String propertyName = req.getParameter(StandardParameters.name);
    assert propertyName != null;

    Group group = req.getGroup();
    // Non-external URIs need a group; it is checked before the parameters and before any lock is
    // taken.
    if (!URIs.isExternal(uri) && group == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing group");
      return;
    }
    // check parameters: the fragment or the old value must be specified, as well as the property name
    if ((fragment == null && oldvalue == null) || propertyName == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing Parameter: fragment="+fragment+", oldvalue="+oldvalue+", name="+propertyName);
      return;
    }

    // Lock and edit!
    URIEditLock lock = URIEditLock.newInstance(uri.getId());
    // A false result means another edit on this URI is in progress. Every later return passes
    // through the finally block that unlocks.
    if (!lock.lock()) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Another edit for this URI is currently being saved.");
      return;
    }

    try {
      Group editGroup = GroupRule.getEditGroup(db, group, uri);
      if (fragment != null && !URIRule.hasFragment(uri, editGroup, fragment, req.getDatabase())) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
        return;
      }

      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), editGroup.getName());
      resolver.setPSMLFormat(true);
      if (fragment != null) {
        resolver.setFragment(fragment);
      }

      // look for the property value to change
      PropertyReplacer replacer = new PropertyReplacer(propertyName, oldvalue, newvalue, "default".equalsIgnoreCase(fragment));
      try {
        InputStream in = resolver.getContent(db);
        if (in.available() == 0) {
          res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "Fragment was not found with ID " + fragment);
          return;
        }
        XMLHelpers.parse(in, replacer);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse document content: " + ex.getMessage());
        return;
      }
      // Null means no property named propertyName matched oldvalue in any tracked fragment, which
      // the message attributes to a concurrent edit.
      fragment = replacer.finalFragmentID;
      if (fragment == null) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "The old value did not match the existing content (it may have been edited by someone else).");
        return;
      }
      String fragmentContent = replacer.finalFragmentContent;
      if (fragmentContent == null) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "Failed to build new content");
        return;
      }

      // now update the fragment
      FragmentEditor editor = new FragmentEditor(uri, fragment, member, editGroup);
      // The last argument is false only for the default metadata fragment.
      editor.edit(db, fragmentContent, "application/vnd.obvavik.psml+xml", replacer.finalFragmentType, null, !"default".equalsIgnoreCase(fragment));

      // examine results and set errors if any
      FragmentEditor.Status status = editor.getStatus();
      StringBuilder msg = new StringBuilder();
      for (String message : editor.getErrors()) {
        msg.append("\n").append(message);
      }
      // Messages are joined with newlines, and substring(1) removes the leading separator.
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
      // The new date is committed and a new transaction started before ChangesManager receives the
      // editor's URI groups.
      req.getTransaction().commitAndStart();
      ChangesManager.getInstance().modifyURI(db, uri, editor.getURIGroups());

    } finally {
      lock.unlock();
    }

    // This is written only on success and reports the fragment ID found in the document, together
    // with the new value.
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("property-modification", true);
    xml.attribute("fragment", fragment);
    xml.attribute("uriid", uri.getId().toString());
    xml.openElement("property");
    xml.attribute("name", propertyName);
    xml.attribute("value", newvalue);
    xml.closeElement();
    xml.closeElement();
  }


  /**
   * The SAX handler to replace the value of a property.
   */
  private static class PropertyReplacer extends DefaultHandler {

    private final String propertyName;
    private final String oldValue;
    private final String newValue;
    private final boolean metadata;

    /**
     * These are set when a property matches. Once finalFragmentID is set, later
     * properties-fragment elements start no writer, so the first match wins.
     */
    private @Nullable String finalFragmentID = null;
    private @Nullable String finalFragmentType = null;
    private @Nullable String finalFragmentContent = null;

    /**
     * This is per-fragment state. fragmentContent rebuilds the current fragment, and markdown
     * buffers the text of a markdown property being compared.
     */
    private @Nullable String fragmentID = null;
    private @Nullable String fragmentType = null;
    private @Nullable XMLWriter fragmentContent = null;
    private @Nullable StringBuilder markdown = null;

    public PropertyReplacer(String name, String oldvalue, String newvalue, boolean metadata) {
      this.oldValue = oldvalue;
      this.newValue = newvalue;
      this.propertyName = name;
      this.metadata = metadata;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      boolean replacePropertyValue = false;
      // keep track of the fragment we are in
      if (this.metadata && "properties".equals(localName)) {
        // In metadata mode, each properties element starts a fresh writer named "default", even
        // after a match has been recorded.
        this.fragmentContent = new XMLStringWriter(XML.NamespaceAware.No);
        this.fragmentID = "default";
      } else if (!this.metadata && "properties-fragment".equals(localName)) {
        if (this.finalFragmentID == null) {
          this.fragmentContent = new XMLStringWriter(XML.NamespaceAware.No);
          this.fragmentID = attributes.getValue("id");
          this.fragmentType = attributes.getValue("type");
        }

        // if we have a property check whether it is the one to modify
      } else if (this.fragmentID != null && "property".equals(localName)) {
        if (this.propertyName.equals(attributes.getValue("name"))) {
          String value = attributes.getValue("value");
          String datatype = attributes.getValue("datatype");
          String count = attributes.getValue("count");
          String multiple = attributes.getValue("multiple");
          // A property qualifies when its value attribute equals oldValue or when
          // Strings.isEmpty(oldValue) holds. Example: with name "status", old "draft" and new
          // "final", a simple property with value="draft" is recorded and rewritten with
          // value="final".
          if ( (value != null && value.equals(oldValue)) || Strings.isEmpty(oldValue) ) {
            // Properties with datatype markdown, markup, xref or link, and multi-valued ones
            // (count other than 1 or multiple="true"), are never replaced through the value
            // attribute. Only markdown gets a text buffer, so the other kinds record no match
            // here.
            if ("markdown".equals(datatype) || "markup".equals(datatype) || "xref".equals(datatype) || "link".equals(datatype) ||
                (count != null && !"1".equals(count)) || "true".equals(multiple)) {
              if ("markdown".equals(datatype)) {
                this.markdown = new StringBuilder();
              }
            } else {
              this.finalFragmentID = this.fragmentID;
              this.finalFragmentType = this.fragmentType;
              replacePropertyValue = true;
            }
          } else if ("markdown".equals(datatype)) {
            this.markdown = new StringBuilder();
          }
        }

      } else if (this.markdown != null && "markdown".equals(localName)) {
        // Inside a buffered markdown property, a markdown child restarts the buffer so that only
        // that child's text is compared.
        this.markdown = new StringBuilder();
      }

      // also write the element in the fragment content
      if (this.fragmentContent != null) {
        try {
          this.fragmentContent.openElement(localName);
          for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getLocalName(i);
            // When replacing, the old value attribute is skipped and the new value is appended
            // after the other attributes.
            if (!replacePropertyValue || !"value".equals(name) ) {
              String value = attributes.getValue(i);
              this.fragmentContent.attribute(name, value);
            }
          }
          if (replacePropertyValue) {
            this.fragmentContent.attribute("value", newValue);
          }
        } catch (IOException ex) {
          throw new SAXException("Failed to open element " + localName);
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // also write the element in the fragment content
      if (this.fragmentContent != null) {
        try {
          // An open buffer at this point means either a markdown child is closing or a markdown
          // property without one is closing.
          if (markdown != null) {
            String value = markdown.toString();
            // A null oldValue accepts any text. Example: when a markdown property has no markdown
            // child and oldValue is null, a markdown element holding newValue is written inside it
            // before it closes; when a markdown child closes, only the new text is written.
            if (value.equals(this.oldValue) || this.oldValue == null) {
              this.finalFragmentID = this.fragmentID;
              this.finalFragmentType = this.fragmentType;
              if ("property".equals(localName)) {
                fragmentContent.openElement("markdown");
                fragmentContent.writeText(this.newValue);
                fragmentContent.closeElement();
              } else {
                fragmentContent.writeText(this.newValue);
              }
            } else {
              // Unmatched markdown text is written back unchanged, since characters() withheld it.
              this.fragmentContent.writeText(value);
            }
            this.markdown = null;
          }
          this.fragmentContent.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to close element " + localName);
        }
      }

      // end of fragment
      if ("properties-fragment".equals(localName) || "properties".equals(localName)) {
        if (this.fragmentContent != null && finalFragmentID != null) {
          this.finalFragmentContent = this.fragmentContent.toString();
        }
        this.fragmentContent = null;
        this.fragmentID = null;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Text outside any tracked fragment is dropped. Inside one, it goes to the markdown buffer
      // when that is open, and otherwise straight to the writer.
      if (this.fragmentContent != null) {
        try {
          if (markdown != null) {
            markdown.append(ch, start, length);
          } else {
            this.fragmentContent.writeText(ch, start, length);
          }
        } catch (IOException ex) {
          throw new SAXException("Failed to write text");
        }
      }
    }
  }

}

package com.obvavik.base.document;

import com.obvavik.db.model.Role;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the publishing part of a PSML document configuration ("document-config.xml"):
 * <pre>{@code
 * <document-config>
 *   <publishing override="false">
 *     <action type="export" source="document" target="pdf" roles="manager,approver" label="PDF"/>
 *   </publishing>
 * </document-config>}</pre>
 *
 * <p>Actions whose "roles" attribute does not list the role given are left out; an action with no
 * "roles" is for everyone.
 */
public final class DocumentConfigHandler extends DefaultHandler {

  private final @Nullable Role role;

  private final String doctype;

  private final StringBuilder publishing = new StringBuilder();

  private final Set<String> targets = new LinkedHashSet<>();

  private boolean inPublishing = false;

  private boolean override = false;

  /**
   * @param role    the role of the member, or null to keep every action
   * @param doctype the document type of the configuration
   */
  public DocumentConfigHandler(@Nullable Role role, @Nullable String doctype) {
    this.role = role;
    this.doctype = doctype == null ? "default" : doctype;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    String name = localName == null || localName.isEmpty() ? qName : localName;
    if ("publishing".equals(name)) {
      this.inPublishing = true;
      this.override = "true".equals(atts.getValue("override"));
    } else if (this.inPublishing && "action".equals(name) && PSMLFiles.allowedForRole(atts.getValue("roles"), this.role)) {
      this.publishing.append(PSMLFiles.emptyElement(name, atts));
      if (atts.getValue("target") != null) this.targets.add(atts.getValue("target"));
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    String name = localName == null || localName.isEmpty() ? qName : localName;
    if ("publishing".equals(name)) this.inPublishing = false;
  }

  /**
   * @return the targets of the actions the document configuration defines, which replace the group
   *         actions of the same targets
   */
  public Set<String> overrideTargets() {
    return this.targets;
  }

  /**
   * @return whether the document actions replace all the group actions
   */
  public boolean isOverride() {
    return this.override;
  }

  /**
   * @return the document type
   */
  public String getDocumentType() {
    return this.doctype;
  }

  /**
   * @return the publishing element with the allowed actions, or an empty string if there is none
   */
  public String getPublishingXML() {
    if (this.publishing.length() == 0 && !this.override) return "";
    return "<publishing override=\"" + this.override + "\" document-type=\"" + XML.escapeAttr(this.doctype) + "\">"
        + this.publishing + "</publishing>";
  }
}

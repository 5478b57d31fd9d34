package com.obvavik.base.url;

import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.db.model.Role;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The configuration of a URL type: the domains and media types of the URLs of that type, the
 * labels they may have and how they are published.
 *
 * <p>A domain "*.example.org" matches example.org and its subdomains; a media type "image/*"
 * matches every image. No domain (or media type) means any.
 */
public final class URLConfig {

  private final String type;

  private final List<String> domains;

  private final List<String> mediatypes;

  private final @Nullable LabelConfig labels;

  /** The publishing actions: for each, the XML and the roles allowed (empty for any). */
  private final List<Action> actions;

  /**
   * A publishing action.
   *
   * @param xml   the XML of the action
   * @param roles the roles allowed to use it, empty for any
   */
  record Action(String xml, List<String> roles) {
  }

  URLConfig(String type, List<String> domains, List<String> mediatypes, @Nullable LabelConfig labels, List<Action> actions) {
    this.type = type;
    // These are immutable copies. List.copyOf throws a NullPointerException on a null list or a
    // null element.
    this.domains = List.copyOf(domains);
    this.mediatypes = List.copyOf(mediatypes);
    this.labels = labels;
    this.actions = List.copyOf(actions);
  }

  /** @return the URL type */
  public String getURLType() {
    return this.type;
  }

  /** @return the domains, empty for any */
  public List<String> getDomains() {
    return this.domains;
  }

  /** @return the media types, empty for any */
  public List<String> getMediatypes() {
    return this.mediatypes;
  }

  /** @return whether URLs of any domain are of this type */
  public boolean matchAnyDomain() {
    // "*" counts as any domain, as does an empty list.
    return this.domains.isEmpty() || this.domains.contains("*");
  }

  /** @return whether URLs of any media type are of this type */
  public boolean matchAnyMediatype() {
    return this.mediatypes.isEmpty() || this.mediatypes.contains("*/*");
  }

  /**
   * @param domain a host name
   * @return whether one of the domains matches it
   */
  public boolean matchDomain(String domain) {
    // Host names compare case-insensitively. Locale.ROOT keeps the lower-casing independent of the
    // server locale.
    String d = domain.toLowerCase(Locale.ROOT);
    for (String pattern : this.domains) {
      String p = pattern.toLowerCase(Locale.ROOT);
      if (p.equals(d) || p.equals("*")) return true;
      // "*.example.org" matches "example.org" itself and any host ending in ".example.org". It
      // does not match "badexample.org", because the dot is kept in the suffix.
      if (p.startsWith("*.") && (d.equals(p.substring(2)) || d.endsWith(p.substring(1)))) return true;
    }
    // With no domains this returns false; "any" is reported only by matchAnyDomain().
    return false;
  }

  /**
   * @param mediatype a media type
   * @return whether one of the media types matches it
   */
  public boolean matchMediatypes(String mediatype) {
    // Parameters are dropped first, so "Text/HTML; charset=UTF-8" becomes "text/html".
    String m = mediatype.split(";")[0].trim().toLowerCase(Locale.ROOT);
    for (String pattern : this.mediatypes) {
      String p = pattern.toLowerCase(Locale.ROOT);
      if (p.equals(m) || p.equals("*/*")) return true;
      if (p.endsWith("/*") && m.startsWith(p.substring(0, p.length() - 1))) return true;
    }
    return false;
  }

  /**
   * Prints the configuration.
   *
   * @param out the printer
   */
  public void print(OutputPrinter out) {
    out.startObject("url-config");
    out.field("type", this.type);
    out.startCollection("domains");
    for (String d : this.domains) {
      out.startObject("domain");
      out.field("name", d);
      out.endObject();
    }
    out.endCollection();
    out.startCollection("mediatypes");
    for (String m : this.mediatypes) {
      out.startObject("mediatype");
      out.field("name", m);
      out.endObject();
    }
    out.endCollection();
    if (this.labels != null) {
      out.startCollection("labels");
      for (LabelInfo label : this.labels.get(LabelType.URL)) {
        out.startObject("label");
        out.field("name", label.name());
        if (label.description() != null) out.field("description", label.description());
        if (label.color() != null) out.field("color", label.color());
        out.endObject();
      }
      out.endCollection();
    }
    out.endObject();
  }

  /**
   * Prints the publishing actions that the role may use.
   *
   * @param out  the printer
   * @param role the role of the user
   */
  public void printPublishing(OutputPrinter out, Role role) {
    out.startObject("url-publishing");
    out.field("type", this.type);
    StringBuilder xml = new StringBuilder();
    for (Action a : this.actions) {
      // An action with no roles is open to every role. Otherwise role.attribute() must equal one
      // of the listed names exactly.
      if (a.roles().isEmpty() || a.roles().contains(role.attribute())) xml.append(a.xml());
    }
    // The action XML is copied as markup, not escaped. When no action is allowed, the element is
    // empty.
    out.field("actions", "<publishing>" + xml + "</publishing>", OutputPrinter.FieldOption.XML_COPY);
    out.endObject();
  }
}

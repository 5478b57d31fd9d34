package com.obvavik.base.serial;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.Labels;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The printer that generators use: the calls of {@link OutputPrinter}, printed as XML, JSON or
 * CSV by the printer it wraps, and the way each object of the model is printed.
 *
 * <p>The write methods whose argument <code>close</code> is false leave the object open, so that
 * the caller can add to it and then call {@link #endObject()}.
 */
public final class UniversalPrinter extends OutputPrinter {

  private static final Logger LOGGER = LoggerFactory.getLogger(UniversalPrinter.class);

  /**
   * Keeps the offset of the system zone, which is what CSVOutputPrinter parses when it turns
   * date-time fields into local time.
   */
  private static final DateTimeFormatter ISO_DATE_TIME = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

  /**
   * What of a membership is printed.
   */
  public enum MembershipFormatOption {

    /** The group only, for the memberships of a member. */
    GROUP_ONLY,

    /** The member only, for the memberships of a group. */
    MEMBER_ONLY,

    /** The group and the member. */
    GROUP_AND_MEMBER
  }

  /**
   * Adds fields to each file printed by {@link UniversalPrinter#writeFile}.
   */
  @FunctionalInterface
  public interface FileFields {

    /**
     * @param out      the printer, inside the file's object
     * @param file     the file
     * @param location the path of the file from the root given, starting with '/'
     */
    void write(OutputPrinter out, File file, String location);
  }

  private final OutputPrinter out;

  private final @Nullable Writer target;

  /**
   * Wraps the given printer.
   *
   * @param out the printer to print with
   */
  public UniversalPrinter(OutputPrinter out) {
    this(out, null);
  }

  private UniversalPrinter(OutputPrinter out, @Nullable Writer target) {
    // A wrapped UniversalPrinter is unwrapped, so calls go one level deep and the CSVOutputPrinter
    // checks below see the real printer.
    this.out = out instanceof UniversalPrinter u ? u.out : out;
    // The writer is kept only so that toString can return what a StringWriter received.
    this.target = target;
  }

  /**
   * @param writer where to print
   * @param type   the format: JSON, CSV, or else XML
   *
   * @return a printer writing to the writer
   */
  public static UniversalPrinter newWriter(Writer writer, OutputType type) {
    OutputPrinter printer = switch (type) {
      case JSON -> new JSONOutputPrinter(writer);
      case CSV -> new CSVOutputPrinter(writer);
      // Every other type, TEXT and the image types included, prints as XML.
      default -> new XMLOutputPrinter(new XMLWriterImpl(writer, false));
    };
    return new UniversalPrinter(printer, writer);
  }

  /**
   * @param writer where to print
   * @param type   the format: JSON, CSV, or else XML
   *
   * @return a printer writing to the writer
   */
  public static UniversalPrinter newWriter(PrintWriter writer, OutputType type) {
    // The cast selects the Writer overload; without it this call would pick itself again.
    return newWriter((Writer) writer, type);
  }

  /**
   * @param type the format
   *
   * @return a printer writing to a string, returned by {@link #toString()} once flushed
   */
  public static UniversalPrinter newWriter(OutputType type) {
    return newWriter(new StringWriter(), type);
  }

  // Printing
  // ----------------------------------------------------------------------------------------------

  @Override
  public OutputType getType() {
    return this.out.getType();
  }

  @Override
  public void startObject(String name) {
    this.out.startObject(name);
  }

  @Override
  public void endObject() {
    this.out.endObject();
  }

  @Override
  public void startCollection(String name, @Nullable CollectionOption option) {
    this.out.startCollection(name, option);
  }

  @Override
  public void endCollection() {
    this.out.endCollection();
  }

  @Override
  protected void printField(String name, Object value, @Nullable FieldOption option) {
    this.out.printField(name, value, option);
  }

  @Override
  public void flush() {
    this.out.flush();
  }

  @Override
  public void close() throws IOException {
    // Closing goes to the wrapped printer, which ends what it needs to; the base close only
    // flushes and leaves the writer open.
    this.out.close();
  }

  /**
   * @return what was printed, for a printer made by {@link #newWriter(OutputType)}
   */
  @Override
  public String toString() {
    if (this.target instanceof StringWriter) {
      // Flushed first so that buffered output, such as the JSON generator's, reaches the
      // StringWriter.
      this.out.flush();
      return this.target.toString();
    }
    return this.out.toString();
  }

  /**
   * Sets the rows and columns of CSV output; nothing for other formats.
   *
   * @param rowName the name of the objects printed as rows
   * @param columns the header of each column by the dotted path of its field in the row
   */
  public void setCSVOutput(String rowName, Map<String, String> columns) {
    // Must be called before the first row or flush, since the CSV header is printed once from
    // these columns.
    if (this.out instanceof CSVOutputPrinter csv) csv.setRows(rowName, columns);
  }

  /**
   * Sets the fields of CSV output that hold date-times; nothing for other formats.
   *
   * @param fields the dotted paths of the fields
   */
  public void setCSVDateTimeFields(List<String> fields) {
    if (this.out instanceof CSVOutputPrinter csv) csv.setDateTimeFields(fields);
  }

  /**
   * @param printable what to print
   */
  public void write(UniversallyPrintable printable) {
    printable.print(this);
  }

  /**
   * @param thread the thread to print
   */
  public void write(ProcessThread thread) {
    thread.print(this);
  }

  // Members
  // ----------------------------------------------------------------------------------------------

  /**
   * Prints a member with their details.
   *
   * @param member the member
   */
  public void writeMember(Member member) {
    writeMember(member, true);
  }

  /**
   * @param member  the member
   * @param details true for the username, email and status; false for the name only
   */
  public void writeMember(Member member, boolean details) {
    // Printed as "member" with no role and without the extended account fields.
    writeMember(member, details, false, "member", null, false);
  }

  /**
   * @param member  the member
   * @param details true for the username, email and status
   * @param element the name of the object
   * @param role    the role of the member to print, if any
   */
  public void writeMember(Member member, boolean details, String element, @Nullable String role) {
    writeMember(member, details, false, element, role, false);
  }

  /**
   * @param member   the member
   * @param details  true for the username, email and status
   * @param extended true for the dates of the account and the administrator flag
   * @param element  the name of the object
   * @param role     the role of the member to print, if any
   * @param admin    whether the member is an administrator (printed when extended)
   */
  public void writeMember(Member member, boolean details, boolean extended, String element,
      @Nullable String role, boolean admin) {
    startObject(element);
    memberFields(member, details);
    // A null role prints no field.
    field("role", role);
    if (extended) {
      date("created", member.getCreated());
      date("activated", member.getActivated());
      date("lastpasswordchange", member.getLastPasswordChange());
      field("onvacation", MemberRule.onVacation(member));
      field("administrator", admin);
    }
    endObject();
  }

  private void memberFields(Member member, boolean details) {
    Long id = member.getId();
    // A member without an ID, such as one not stored yet, prints no id field.
    if (id != null) field("id", id.longValue());
    field("firstname", member.getFirstName());
    field("surname", member.getSurname());
    field("fullname", MemberRule.getFullName(member));
    if (details) {
      field("username", member.getUsername());
      field("email", member.getEmail());
      field("status", MemberRule.isMemberActivated(member) ? "activated" : "unactivated");
    }
  }

  /**
   * Prints the author of a link: the member, or the name and email given when none.
   *
   * @param xlink     the link
   * @param withEmail true to print the email address
   */
  public void writeAuthor(XLink xlink, boolean withEmail) {
    startObject("author");
    Member member = xlink.getMember();
    if (member != null) {
      // Name fields without details, then the username always and the email only when asked, so an
      // author never shows a status.
      memberFields(member, false);
      field("username", member.getUsername());
      if (withEmail) field("email", member.getEmail());
    } else {
      // With no member, the author is the name and email stored on the link itself.
      field("fullname", xlink.getAuthorName());
      if (withEmail) field("email", xlink.getAuthorEmail());
    }
    endObject();
  }

  /**
   * Prints the members who made and last changed an edit.
   *
   * @param edit the edit
   */
  public void writeEditMembers(XLink edit) {
    writeAuthor(edit, false);
    Member modifier = edit.getModifiedBy();
    // The modifier is printed only when one is recorded.
    if (modifier != null) writeMember(modifier, false, "modifiedby", null);
  }

  /**
   * Prints an authenticator by its public ID (the one that the QR code and the verification take);
   * the codes of backup codes that are not verified yet are printed, for the member to keep.
   *
   * @param authenticator the authenticator of a member
   */
  public void writeAuthenticator(Authenticator authenticator) {
    startObject("authenticator");
    field("id", authenticator.getPublicId());
    field("type", authenticator.getType());
    field("name", authenticator.getName());
    field("verified", authenticator.isVerified());
    date("created", authenticator.getCreated());
    // The codes go out only while a recovery authenticator is unverified; once verified they are
    // never printed again.
    if (AuthenticatorType.RECOVERY.id().equals(authenticator.getType()) && !authenticator.isVerified()) {
      field("codes", ConfidentialData.getData(authenticator));
    }
    endObject();
  }

  // Memberships
  // ----------------------------------------------------------------------------------------------

  /**
   * Prints a membership with its group and member.
   *
   * @param membership the membership
   * @param config     the configuration of the member details of the group, if any
   * @param visibility who the details are printed for
   * @param db         the database, if any
   */
  public void writeMembership(Membership membership, @Nullable MemberDetailsConfig config,
      MemberDetailsConfig.Visibility visibility, @Nullable Database db) {
    writeMembership(membership, MembershipFormatOption.GROUP_AND_MEMBER, config, visibility, db);
  }

  /**
   * @param membership the membership
   * @param option     whether to print the group, the member or both
   * @param config     the configuration of the member details of the group, if any
   * @param visibility who the details are printed for
   * @param db         the database, if any
   */
  public void writeMembership(Membership membership, MembershipFormatOption option,
      @Nullable MemberDetailsConfig config, MemberDetailsConfig.Visibility visibility, @Nullable Database db) {
    startObject("membership");
    MemberForGroup mfg = membership.getMemberForGroup();
    Long id = mfg.getId();
    if (id != null) field("id", id.longValue());
    field("email-listed", mfg.isListed());
    field("notification", mfg.getNotification());
    // The role comes from the editor flags and the moderator; see roleOf.
    field("role", roleOf(mfg).attribute());
    field("status", membershipStatus(mfg.getEditorFlags()));
    // Printed only for a membership held through a subgroup.
    if (membership.isSubGroupMember()) field("subgroups", membership.getSubgroupsAsString());
    Member member = mfg.getMember();
    // A membership with no member prints no member, even when one is asked for.
    if (option != MembershipFormatOption.GROUP_ONLY && member != null) writeMember(member, true);
    if (option != MembershipFormatOption.MEMBER_ONLY) writeGroup(membership.getGroup());
    // Without a configuration there is no details object at all.
    if (config != null) writeMembershipDetails(config, mfg.getMemberGroupDetails(), visibility);
    endObject();
  }

  /**
   * Prints the details of a member in a group, the fields visible to whom they are printed for.
   *
   * @param config     the configuration of the details of the group, null when it has none
   * @param details    the details, if any
   * @param visibility who the details are printed for
   */
  public void writeMembershipDetails(@Nullable MemberDetailsConfig config, @Nullable MemberGroupDetails details,
      MemberDetailsConfig.Visibility visibility) {
    startObject("details");
    // No details gives an empty list, so every visible field prints as an empty string.
    List<String> values = details != null ? details.getFields() : List.of();
    // Fields are numbered 1 to 15; with no configuration the loop never runs and the details
    // object is empty.
    for (int i = 1; config != null && i <= 15; i++) {
      if (config.isDefined(i) && config.isVisibleTo(i, visibility)) {
        // Field i is at index i - 1; with three stored values, field 5 prints as "".
        String value = i <= values.size() ? values.get(i - 1) : null;
        field(config.getFieldConfig(i).name(), value != null ? value : "");
      }
    }
    endObject();
  }

  private static Role roleOf(MemberForGroup mfg) {
    // Null flags count as none.
    String flags = Objects.toString(mfg.getEditorFlags(), "");
    // A non-editor is a reviewer whatever the flags hold; then 'g' wins over moderator and
    // approver, so "ga" gives MANAGER.
    if (!mfg.isEditor()) return Role.REVIEWER;
    if (flags.indexOf('g') >= 0) return Role.MANAGER;
    boolean approver = flags.indexOf('a') >= 0;
    // A moderator with 'a' gets the combined role; 'a' alone gives APPROVER.
    if (mfg.getModerator() != null) return approver ? Role.MODERATOR_AND_APPROVER : Role.MODERATOR;
    return approver ? Role.APPROVER : Role.CONTRIBUTOR;
  }

  private static String membershipStatus(@Nullable String flags) {
    // a pending membership carries 'd' too, with 'n' or 's' (invited) or 'm' (waiting for the moderator)
    if (flags == null) return "normal";
    // Order matters: "dn" gives invited and "dm" moderated; only a 'd' with neither gives
    // deregistered.
    if (flags.indexOf('n') >= 0 || flags.indexOf('s') >= 0) return "invited";
    if (flags.indexOf('m') >= 0) return "moderated";
    if (flags.indexOf('d') >= 0) return "deregistered";
    return "normal";
  }

  // Groups
  // ----------------------------------------------------------------------------------------------

  /**
   * Prints a group with its details.
   *
   * @param group the group
   */
  public void writeGroup(Group group) {
    // Details only: no flags, subgroups, folders or properties.
    writeGroup(group, true, false, false);
  }

  /**
   * @param group     the group
   * @param details   true for the title, description, owner and template
   * @param options   true for its settings (flags)
   * @param subgroups true for its subgroups
   */
  public void writeGroup(Group group, boolean details, boolean options, boolean subgroups) {
    startGroup(group, details, options, subgroups);
    endObject();
  }

  /**
   * @param group       the group
   * @param details     true for the title, description, owner and template
   * @param options     true for its settings (flags)
   * @param subgroups   true for its subgroups
   * @param withFolders true for its folders
   */
  public void writeGroup(Group group, boolean details, boolean options, boolean subgroups, boolean withFolders) {
    startGroup(group, details, options, subgroups);
    if (withFolders) {
      // JSON_ONLY: in XML the folders go straight into the group's element.
      startCollection("groupfolders", CollectionOption.JSON_ONLY);
      for (GroupURI folder : group.getGroupURIsCol()) {
        // The cast to Boolean selects the overload that takes no database, and a null shared flag
        // prints no shared field.
        writeGroupFolder(folder, true, (Boolean) null);
      }
      endCollection();
    }
    endObject();
  }

  /**
   * @param group     the group
   * @param details   true for the title, description, owner and template
   * @param options   true for its settings (flags)
   * @param subgroups true for its subgroups
   * @param db        the database, for the properties of the group
   */
  public void writeGroup(Group group, boolean details, boolean options, boolean subgroups, @Nullable Database db) {
    startGroup(group, details, options, subgroups);
    if (db != null) {
      try {
        // Loaded before the collection starts, so a failed load leaves no half-printed properties
        // and the group is still closed.
        Properties properties = GroupProperties.get(db, group);
        startCollection("properties");
        // Names are sorted so the properties print in a stable order.
        for (String name : new TreeSet<>(properties.stringPropertyNames())) {
          startObject("property");
          field("name", name);
          field("value", properties.getProperty(name));
          endObject();
        }
        endCollection();
      } catch (DatabaseException | IOException ex) {
        LOGGER.error("Unable to load the properties of group {}", group.getName(), ex);
      }
    }
    endObject();
  }

  private void startGroup(Group group, boolean details, boolean options, boolean subgroups) {
    // Projects print as a "project" object, other groups as "group".
    startObject(GroupRule.isProject(group) ? "project" : "group");
    fields(group, details, options);
    if (subgroups) {
      startCollection("subgroups", CollectionOption.JSON_ONLY);
      for (GroupForGroup gfg : group.getMemberGroups()) {
        writeSubgroup(gfg);
      }
      endCollection();
    }
  }

  /**
   * Prints the fields of a group in the current object.
   *
   * @param group   the group
   * @param details true for the title, description, owner and template
   * @param options true for its settings (flags)
   */
  public void fields(Group group, boolean details, boolean options) {
    Long id = group.getId();
    if (id != null) field("id", id.longValue());
    field("name", group.getName());
    if (details) {
      field("title", group.getTitle());
      field("description", group.getDescription());
      field("owner", group.getOwner());
      field("template", GroupRule.getTemplate(group));
      field("detailsform", group.getDetailsForm());
      // Dates that are not set print nothing; this holds for every date field.
      date("created", group.getCreated());
    }
    if (options) {
      field("flags", group.getFlags());
      field("project", GroupRule.isProject(group));
      field("archived", GroupRule.isArchived(group));
      field("moderated", GroupRule.moderationRequired(group));
    }
  }

  /**
   * Prints the link of a group to one of its subgroups.
   *
   * @param subgroup the link
   */
  public void writeSubgroup(GroupForGroup subgroup) {
    writeGroupLink("subgroup", subgroup, subgroup.getMemberGroup());
  }

  /**
   * Prints the link of a group to one of the groups it is a subgroup of.
   *
   * @param supergroup the link
   */
  public void writeSupergroup(GroupForGroup supergroup) {
    writeGroupLink("supergroup", supergroup, supergroup.getGroup());
  }

  private void writeGroupLink(String element, GroupForGroup link, @Nullable Group group) {
    startObject(element);
    Long id = link.getId();
    if (id != null) field("id", id.longValue());
    // A link with no group on this side prints no name.
    if (group != null) field("name", group.getName());
    field("listed", link.isListed());
    // A null notification prints as "inherit".
    field("notification", Objects.toString(link.getNotification(), "inherit"));
    field("roleflags", link.getRoleFlags());
    endObject();
  }

  // Folders and URIs
  // ----------------------------------------------------------------------------------------------

  /**
   * Prints a folder of a group.
   *
   * @param guri   the group folder
   * @param close  false to leave the object open
   * @param shared whether the folder is shared with other groups, if known
   */
  public void writeGroupFolder(GroupURI guri, boolean close, @Nullable Boolean shared) {
    startGroupFolder(guri);
    // An unknown share state prints no shared field.
    if (shared != null) field("shared", shared.booleanValue());
    if (close) endObject();
  }

  /**
   * Prints a folder of a group and whether it is shared.
   *
   * @param guri  the group folder
   * @param close false to leave the object open
   * @param db    the database
   */
  public void writeGroupFolder(GroupURI guri, boolean close, Database db) {
    startGroupFolder(guri);
    try {
      field("shared", GroupURIRule.isShared(db, guri));
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to tell whether group folder {} is shared", guri.getId(), ex);
    }
    if (close) endObject();
  }

  private void startGroupFolder(GroupURI guri) {
    startObject("groupfolder");
    Long id = guri.getId();
    if (id != null) field("id", id.longValue());
    field("scheme", guri.getScheme());
    Host host = guri.getHost();
    if (host != null) field("host", host.getName());
    Integer port = guri.getPort();
    if (port != null) field("port", port.intValue());
    field("path", guri.getPath());
    field("external", guri.isExternal());
    // No url field when the scheme or host is missing; see url.
    field("url", url(guri.getScheme(), host, port, guri.getPath()));
  }

  /**
   * Prints the groups that a folder is shared with, among those the user belongs to.
   *
   * @param guri        the group folder
   * @param userdetails the user's memberships
   * @param db          the database
   */
  public void writeGroupFolderSharingDetails(GroupURI guri, UserDetails userdetails, Database db) {
    writeSharing(guri.getGroupsCol(), userdetails);
  }

  /**
   * Prints the groups that a URI is shared with, among those the user belongs to.
   *
   * @param uriId       the ID of the URI
   * @param userdetails the user's memberships
   * @param db          the database
   */
  public void writeURISharingDetails(@Nullable Long uriId, UserDetails userdetails, Database db) {
    // A null ID or a failed query gives a sharing object with a count of 0 and no groups.
    Collection<Group> groups = List.of();
    if (uriId != null) {
      try {
        groups = DatabaseQuery.getGroupsByURIIdCol(db, uriId);
      } catch (DatabaseException ex) {
        LOGGER.error("Unable to load the groups of URI {}", uriId, ex);
      }
    }
    writeSharing(groups, userdetails);
  }

  private void writeSharing(Collection<Group> groups, UserDetails userdetails) {
    startObject("sharing");
    // in JSON the count is named apart from the array of groups
    field(getType() == OutputType.JSON ? "groupcount" : "groups", groups.size());
    startCollection("groups", CollectionOption.JSON_ONLY);
    for (Group group : groups) {
      // Groups the user cannot access are left out of the list but still counted.
      if (GroupRule.userHasAccess(group, userdetails)) {
        startObject("group");
        fields(group, false, false);
        endObject();
      }
    }
    endCollection();
    endObject();
  }

  /**
   * Prints an internal URI (a document or folder).
   *
   * @param uri the URI
   */
  public void writeURI(URI uri) {
    writeURI(uri, true, null);
  }

  /**
   * @param uri   the URI
   * @param close false to leave the object open
   */
  public void writeURI(URI uri, boolean close) {
    writeURI(uri, close, null);
  }

  /**
   * @param uri   the URI
   * @param close false to leave the object open
   * @param db    the database, to print the groups of the URI
   */
  public void writeURI(URI uri, boolean close, @Nullable Database db) {
    startObject("uri");
    uriFields(uri, db);
    if (close) endObject();
  }

  /**
   * Prints a URI as an external URI when it is one, else as a URI.
   *
   * @param uri the URI
   */
  public void writeExternalURI(URI uri) {
    writeExternalURI(uri, true, null);
  }

  /**
   * @param uri   the URI
   * @param close false to leave the object open
   * @param db    the database, to print the groups of the URI
   */
  public void writeExternalURI(URI uri, boolean close, @Nullable Database db) {
    // The element name tells external URIs apart; the fields are the same.
    startObject(uri.isExternal() ? "externaluri" : "uri");
    uriFields(uri, db);
    if (close) endObject();
  }

  private void uriFields(URI uri, @Nullable Database db) {
    Long id = uri.getId();
    if (id != null) field("id", id.longValue());
    field("scheme", uri.getScheme());
    Host host = uri.getHost();
    if (host != null) field("host", host.getName());
    Integer port = uri.getPort();
    if (port != null) field("port", port.intValue());
    field("path", uri.getPath());
    field("decodedpath", uri.getDecodedPath());
    field("url", url(uri.getScheme(), host, port, uri.getPath()));
    field("docid", uri.getDocID());
    field("external", uri.isExternal());
    field("folder", uri.isFolder());
    field("archived", uri.isArchived());
    field("mediatype", uri.getType());
    field("documenttype", uri.getDocumentType());
    Long size = uri.getSize();
    if (size != null) field("size", size.longValue());
    date("created", uri.getDateCreated());
    date("modified", uri.getLastModified());
    date("archiveddate", uri.getDateArchived());
    field("title", uri.getDisplayTitle());
    // Printed as a child element in XML, so it is not an attribute.
    field("description", uri.getDescription(), FieldOption.XML_ELEMENT);
    String labels = uri.getLabels();
    // "a,b" gives two labels; null or empty labels print no field.
    if (labels != null && !labels.isEmpty()) field("labels", labels.split(","));
    // Groups are printed only with a database and a stored ID; the query runs before the
    // collection starts, so a failure prints none.
    if (db != null && id != null) {
      try {
        Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, id);
        startCollection("groups", CollectionOption.JSON_ONLY);
        for (Group group : groups) {
          startObject("group");
          fields(group, false, false);
          endObject();
        }
        endCollection();
      } catch (DatabaseException ex) {
        LOGGER.error("Unable to load the groups of URI {}", id, ex);
      }
    }
  }

  /**
   * Prints the groups that use a URL, only those of the member unless all are asked for.
   *
   * @param uri       the external URI
   * @param memberId  the member asking
   * @param allGroups true for every group
   * @param db        the database
   */
  public void writeURLUsage(URI uri, @Nullable Long memberId, boolean allGroups, Database db) {
    startObject("usage");
    Long id = uri.getId();
    if (id != null) {
      try {
        Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, id);
        // The member's memberships are loaded only when filtering; without a member ID, and unless
        // all groups are asked for, no group is listed.
        UserDetails details = !allGroups && memberId != null
            ? new UserDetailsManager().get(db, memberId) : null;
        startCollection("groups", CollectionOption.JSON_ONLY);
        for (Group group : groups) {
          // A group counts as the member's when its name is a key of the member's flags.
          if (allGroups || (details != null && details.flags().containsKey(group.getName()))) {
            startObject("group");
            fields(group, false, false);
            endObject();
          }
        }
        endCollection();
      } catch (DatabaseException ex) {
        LOGGER.error("Unable to load the groups of URI {}", id, ex);
      }
    }
    endObject();
  }

  /**
   * @param host the host
   */
  public void writeHost(Host host) {
    startObject("host");
    Long id = host.getId();
    if (id != null) field("id", id.longValue());
    field("name", host.getName());
    field("external", host.isExternal());
    field("virtual", host.isVirtual());
    startCollection("aliases", CollectionOption.JSON_ONLY);
    for (HostAlias alias : host.getHostAliasesCol()) {
      startObject("alias");
      Long aid = alias.getId();
      if (aid != null) field("id", aid.longValue());
      field("name", alias.getName());
      endObject();
    }
    endCollection();
    endObject();
  }

  // Comments, versions and edits
  // ----------------------------------------------------------------------------------------------

  /**
   * Prints a comment with its content and groups.
   *
   * @param xlink the comment
   */
  public void writeComment(XLink xlink) {
    // Context and content are printed; attachments, emails and given groups are not.
    writeComment(xlink, null, null, null, true, true, false, false);
  }

  /**
   * @param xlink       the comment
   * @param db          the database, for the context (URI and fragment) of the comment
   * @param locator     the locator of the fragment the comment is on, if known
   * @param groups      the groups to print, null for the comment's own
   * @param context     true to print the URI the comment is on
   * @param content     true to print the content
   * @param attachments true to print the attached links
   * @param emails      true to print the author's email address
   */
  public void writeComment(XLink xlink, @Nullable Database db, @Nullable Locator locator,
      @Nullable Collection<Group> groups, boolean context, boolean content, boolean attachments, boolean emails) {
    startObject("comment");
    Long id = xlink.getId();
    if (id != null) field("id", id.longValue());
    field("contentrole", xlink.getContentRole());
    field("type", xlink.getType());
    field("status", xlink.getStatus());
    field("priority", xlink.getPriority());
    String[] labels = Labels.getCommentLabels(xlink);
    // Labels are printed only when there are some.
    if (labels.length > 0) field("labels", labels);
    date("created", xlink.getDate());
    date("modified", xlink.getModifiedDate());
    date("due", xlink.getDueDate());
    date("assigned", xlink.getAssignedDate());
    field("title", xlink.getContentTitle(), FieldOption.XML_ELEMENT);
    writeAuthor(xlink, emails);
    Member assignee = xlink.getAssignedTo();
    if (assignee != null) writeMember(assignee, false, "assignedto", null);
    if (context) {
      URI uri = xlink.getUri();
      if (uri != null) {
        startObject("context");
        // The URI is printed inside "context", with the fragment after it when the locator is
        // known.
        writeExternalURI(uri, true, null);
        if (locator != null) field("fragment", locator.getFragment());
        endObject();
      }
    }
    if (content) {
      startCollection("contents", CollectionOption.JSON_ONLY);
      for (Content c : xlink.getContentsCol()) {
        startObject("content");
        field("type", c.getType());
        // In XML the content is the text of the "content" element.
        field("value", c.getData(), FieldOption.XML_TEXT);
        endObject();
      }
      endCollection();
    }
    if (attachments) {
      startCollection("attachments", CollectionOption.JSON_ONLY);
      for (XLinkForAttachedXLink link : xlink.getAttachedCol()) {
        XLink attached = link.getAttachedXLink();
        // Attachment links with no link on the other end are skipped.
        if (attached == null) continue;
        startObject("attachment");
        Long aid = attached.getId();
        if (aid != null) field("id", aid.longValue());
        field("type", attached.getType());
        field("title", attached.getContentTitle());
        URI auri = attached.getUri();
        if (auri != null) writeExternalURI(auri);
        endObject();
      }
      endCollection();
    }
    // Given groups are narrowed to those the comment belongs to, so passing groups can only remove
    // groups, never add them.
    Collection<Group> printed = groups != null ? groups : xlink.getGroupsCol();
    startCollection("groups", CollectionOption.JSON_ONLY);
    for (Group group : printed) {
      if (groups == null || xlink.getGroupsCol().contains(group)) {
        startObject("group");
        fields(group, false, false);
        endObject();
      }
    }
    endCollection();
    endObject();
  }

  /**
   * Prints a discussion with the comments loaded in it.
   *
   * @param discussion the discussion
   * @param db         the database, if needed for the comments' context
   * @param groups     the groups to print for each comment, null for their own
   */
  public void writeDiscussion(Discussion discussion, @Nullable Database db, @Nullable Collection<Group> groups) {
    writeDiscussion(discussion, "discussion", db, groups, true, false, false, null);
  }

  /**
   * @param discussion  the discussion
   * @param element     the name of the object ("discussion" or "task")
   * @param db          the database, if needed for the comments' context
   * @param groups      the groups to print for each comment, null for their own
   * @param content     true to print the content of the comments
   * @param attachments true to print their attachments
   * @param emails      true to print the authors' email addresses
   * @param userdetails the memberships of who the discussion is printed for, if known
   */
  public void writeDiscussion(Discussion discussion, String element, @Nullable Database db,
      @Nullable Collection<Group> groups, boolean content, boolean attachments, boolean emails,
      @Nullable UserDetails userdetails) {
    startObject(element);
    // The thread ID is printed as text.
    field("id", String.valueOf(discussion.getThreadID()));
    field("attached", discussion.isAttached());
    Number count = discussion.getReplyCount();
    // A null or negative reply count prints no replies field.
    if (count != null && count.longValue() >= 0) field("replies", count.longValue());
    XLink root = discussion.getRootComment();
    Collection<Group> visible = groups;
    // Filtered by access only when both groups and user details are given; with no groups each
    // comment prints its own groups unfiltered.
    if (visible != null && userdetails != null) {
      List<Group> filtered = new ArrayList<>();
      for (Group g : visible) {
        if (GroupRule.userHasAccess(g, userdetails)) filtered.add(g);
      }
      visible = filtered;
    }
    // Only the root comment prints its context; replies do not.
    if (root != null) writeComment(root, db, null, visible, true, content, attachments, emails);
    Collection<XLink> replies = discussion.getReplies();
    // Null replies print no comments collection; an empty one prints an empty collection.
    if (replies != null) {
      startCollection("comments", CollectionOption.JSON_ONLY);
      for (XLink reply : replies) {
        writeComment(reply, db, null, visible, false, content, attachments, emails);
      }
      endCollection();
    }
    endObject();
  }

  /**
   * Prints a version of a document.
   *
   * @param version the link of the version
   */
  public void writeVersion(XLink version) {
    startObject("version");
    Long id = version.getId();
    if (id != null) field("id", id.longValue());
    field("name", version.getContentTitle());
    date("created", version.getDate());
    String labels = version.getLabels();
    if (labels != null && !labels.isEmpty()) field("labels", labels.split(","));
    writeAuthor(version, false);
    Iterable<Content> contents = version.getContentsCol();
    // Only the first content becomes the description.
    for (Content c : contents) {
      field("description", c.getData(), FieldOption.XML_ELEMENT);
      break;
    }
    endObject();
  }

  /**
   * Prints a draft edit of a fragment.
   *
   * @param draft   the draft
   * @param locator the locator of the fragment
   * @param content the content of the draft to print, if any
   * @param close   false to leave the object open
   */
  public void writeDraftEdit(XLink draft, Locator locator, @Nullable String content, boolean close) {
    startObject("draft");
    Long id = draft.getId();
    if (id != null) field("id", id.longValue());
    field("fragment", locator.getFragment());
    date("created", draft.getDate());
    date("modified", draft.getModifiedDate());
    writeAuthor(draft, false);
    // In XML the draft content is inserted as markup, not escaped.
    if (content != null) field("content", content, FieldOption.XML_COPY);
    if (close) endObject();
  }

  // Files
  // ----------------------------------------------------------------------------------------------

  /**
   * Prints a file or folder of the web application.
   *
   * @param file    the file
   * @param depth   how many levels of a folder's content to print
   * @param details true for its size and last modification
   */
  public void writeFile(File file, int depth, boolean details) {
    writeFile(file, depth, details, null);
  }

  /**
   * @param file    the file
   * @param depth   how many levels of a folder's content to print
   * @param details true for its size and last modification
   * @param extra   more fields for each file, if any
   */
  public void writeFile(File file, int depth, boolean details, @Nullable FileFields extra) {
    // Locations are given from the web application's context path.
    writeFile(file, new File(Settings.getContextPath()), depth, details, extra);
  }

  /**
   * @param file    the file
   * @param root    the folder its location is given from
   * @param depth   how many levels of a folder's content to print
   * @param details true for its size and last modification, and the content of a text file
   * @param extra   more fields for each file, if any
   */
  public void writeFile(File file, File root, int depth, boolean details, @Nullable FileFields extra) {
    boolean folder = file.isDirectory();
    startObject(folder ? "folder" : "file");
    String location = location(file, root);
    field("name", file.getName());
    field("path", location);
    field("type", folder ? "folder" : "file");
    // A missing file gets only its name, path and type, and is typed "file" since it is not a
    // directory.
    if (details && file.exists()) {
      if (!folder) field("size", file.length());
      date("modified", new Date(file.lastModified()));
    }
    if (extra != null) extra.write(this, file, location);
    // The content is read whole; a read failure is thrown, unlike the database failures above,
    // which are only logged.
    if (details && file.isFile() && Medias.isText(Medias.getMediaType(file))) {
      try {
        // Files.readString decodes as UTF-8; bytes that are not valid UTF-8 raise an IOException,
        // which is rethrown.
        field("content", java.nio.file.Files.readString(file.toPath()), FieldOption.XML_ELEMENT);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
    // Depth counts down: 0 prints a folder without its content, and 1 prints its direct children
    // only.
    if (folder && depth > 0) {
      File[] children = file.listFiles();
      // listFiles gives null for a folder that cannot be listed, so no files collection is
      // printed.
      if (children != null) {
        // Children are sorted by path so the order does not depend on the file system.
        Arrays.sort(children);
        startCollection("files", CollectionOption.JSON_ONLY);
        for (File child : children) {
          writeFile(child, root, depth - 1, details, extra);
        }
        endCollection();
      }
    }
    endObject();
  }

  private static String location(File file, File root) {
    // Both paths are absolute, normalized and slash-separated, so root "/app" and file
    // "/app/css/a.css" give "/css/a.css", and the root itself gives "/".
    String path = file.getAbsoluteFile().toPath().normalize().toString().replace(File.separatorChar, '/');
    String base = root.getAbsoluteFile().toPath().normalize().toString().replace(File.separatorChar, '/');
    if (path.startsWith(base)) path = path.substring(base.length());
    return path.startsWith("/") ? path : "/" + path;
  }

  // Helpers
  // ----------------------------------------------------------------------------------------------

  private void date(String name, @Nullable Date date) {
    // The date-time is printed in the system zone, with its offset.
    if (date != null) field(name, ISO_DATE_TIME.format(date.toInstant().atZone(ZoneId.systemDefault())));
  }

  private static @Nullable String url(@Nullable String scheme, @Nullable Host host, @Nullable Integer port,
      @Nullable String path) {
    // Without a scheme or host there is no URL, and the caller prints no field.
    if (scheme == null || host == null) return null;
    boolean defaultPort = port == null || port < 0 || ("http".equals(scheme) && port == 80)
        || ("https".equals(scheme) && port == 443);
    // A null path adds nothing after the host and port.
    return scheme + "://" + host.getName() + (defaultPort ? "" : ":" + port) + Objects.toString(path, "");
  }

}

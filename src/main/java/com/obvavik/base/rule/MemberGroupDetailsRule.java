package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

/**
 * The rules of the details that members give to a group: the forms are the files
 * "config/member-details/{form}.xml" of the group's template; the values are sent as the
 * parameters "field1" to "field15".
 */
public final class MemberGroupDetailsRule {

  private static final String FOLDER = "config/member-details";

  private MemberGroupDetailsRule() {
  }

  private static File folder(Group group) {
    String template = GroupRule.getTemplate(group);
    // A group with no template uses the folder of the "default" template.
    return new File(TemplateFiles.getTemplateDirectory(new Template(template == null ? "default" : template),
        new File(Settings.getContextPath())), FOLDER);
  }

  /**
   * @param group a group
   * @return the names of the member details forms its template offers
   */
  public static Set<String> listDetailsTypes(Group group) {
    Set<String> types = new TreeSet<>();
    // listFiles gives null when the folder is missing or is not a directory, and the set is then
    // empty.
    File[] files = folder(group).listFiles((dir, name) -> name.endsWith(".xml"));
    if (files != null) {
      // This drops the 4 characters of ".xml", so "contact.xml" gives "contact".
      for (File f : files) types.add(f.getName().substring(0, f.getName().length() - 4));
    }
    return types;
  }

  /**
   * @param group a group
   * @return the member details form of the group, null if it has none
   * @throws FoundationException if the form is missing or invalid
   */
  public static @Nullable MemberDetailsConfig getMemberDetailsConfig(Group group) throws FoundationException {
    String form = group.getDetailsForm();
    if (form == null || form.isEmpty()) return null;
    // Only letters, digits, '_' and '-' are allowed, so the name holds no '/' or '.' and the file
    // stays in the form folder.
    if (!form.matches("[A-Za-z0-9_\\-]+")) throw new FoundationException("Invalid member details form: " + form);
    File f = new File(folder(group), form + ".xml");
    if (!f.isFile()) throw new FoundationException("Member details form not found: " + form);
    return MemberDetailsConfig.load(form, f);
  }

  /**
   * @param req a request
   * @return the values of the parameters "field1" to "field15" (null when absent)
   */
  public static List<String> toFieldValues(GeneratorRequest req) {
    List<String> values = new ArrayList<>(MemberDetailsConfig.MAX_FIELDS);
    // The list always has 15 entries, and entry 0 holds "field1".
    for (int i = 1; i <= MemberDetailsConfig.MAX_FIELDS; i++) values.add(req.getParameter("field" + i));
    return values;
  }

  /**
   * Stores the details that a member gives to a group: the fields sent replace the stored ones;
   * fields of the form that members may not edit are only changed by managers, fields outside the
   * form are ignored.
   *
   * @param db      the database
   * @param member  the member
   * @param fields  the 15 values, null for those not sent
   * @param group   the group
   * @param mfg     the membership
   * @param manager whether a manager (or administrator) makes the change
   * @return the details
   * @throws DatabaseException if they cannot be stored
   */
  public static MemberGroupDetails updateDetails(Database db, Member member, List<String> fields, Group group,
      MemberForGroup mfg, boolean manager) throws DatabaseException {
    MemberDetailsConfig config;
    try {
      config = getMemberDetailsConfig(group);
    } catch (FoundationException ex) {
      // the form was checked by the caller; without it, the values are stored as sent
      config = null;
    }
    MemberGroupDetails details = mfg.getMemberGroupDetails();
    // Shared details are looked up by member, owner and form, so a member reuses one record across
    // those groups.
    if (details == null && config != null && config.isShared()) {
      details = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(db, member.getId(), group.getOwner(), group.getDetailsForm());
    }
    boolean created = details == null;
    if (details == null) {
      details = MemberGroupDetails.create(db);
      details.setMember(member);
      details.setGroup(group);
    }
    List<String> values = new ArrayList<>(details.getFields());
    while (values.size() < MemberDetailsConfig.MAX_FIELDS) values.add(null);
    for (int i = 1; i <= MemberDetailsConfig.MAX_FIELDS; i++) {
      String value = i <= fields.size() ? fields.get(i - 1) : null;
      // A field that was not sent keeps its stored value.
      if (value == null) continue;
      if (config == null || !config.isDefined(i)) {
        // With a form, fields it does not define are dropped. Without one, every value sent is
        // kept.
        if (config == null) values.set(i - 1, value);
        continue;
      }
      // A member may fill a non-editable field once, when the details are created. After that only
      // a manager changes it.
      if (manager || config.getFieldConfig(i).editable() || created) values.set(i - 1, value);
    }
    details.setFields(values);
    // Only new details are inserted. Existing ones are returned with their fields set.
    return created ? details.insert(db) : details;
  }
}

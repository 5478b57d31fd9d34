package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.util.XMLHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The form of the details that members of a group give: up to 15 fields, each with a name, a
 * title, whether it is required, whether members may edit it and who may see it.
 *
 * <p>Read from a file of the template:
 * <pre>{@code
 * <member-details shared="false">
 *   <field index="1" name="phone" title="Phone" required="true" editable="true" visibility="manager"/>
 * </member-details>
 * }</pre>
 * When shared, a member gives the same details to every group with the same owner and form.
 */
public final class MemberDetailsConfig {

  /** The number of fields of a form. */
  public static final int MAX_FIELDS = 15;

  /** Who may see a field: only the member, the group managers, or all the group's members. */
  public enum Visibility {
    /** The member and the managers. */
    MEMBER,
    /** The managers only (and the member). */
    MANAGER,
    /** Every member of the group. */
    GROUP
  }

  /**
   * A field of the form.
   *
   * @param name       the name of the field
   * @param title      its title, may be null
   * @param required   whether a value is required
   * @param editable   whether the member may change it
   * @param visibility who may see it
   */
  public record FieldConfig(String name, @Nullable String title, boolean required, boolean editable, Visibility visibility) {

    /**
     * @return the title, null if none
     */
    public @Nullable String getTitle() {
      return this.title;
    }
  }

  private final String name;

  private final boolean shared;

  /**
   * Slot i - 1 holds field i. A slot stays null for an index the form does not define.
   */
  private final FieldConfig[] fields = new FieldConfig[MAX_FIELDS];

  private MemberDetailsConfig(String name, boolean shared) {
    this.name = name;
    this.shared = shared;
  }

  /**
   * @return the name of the form
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return whether the details are shared across the groups of the same owner
   */
  public boolean isShared() {
    return this.shared;
  }

  /**
   * @param index a field index, from 1 to 15
   * @return whether the form has this field
   */
  public boolean isDefined(int index) {
    // An index out of range gives false rather than an array error, so callers may pass any int.
    return index >= 1 && index <= MAX_FIELDS && this.fields[index - 1] != null;
  }

  /**
   * @param index a field index, from 1 to 15
   * @return the field
   * @throws IllegalArgumentException if it is not defined
   */
  public FieldConfig getFieldConfig(int index) {
    if (!isDefined(index)) throw new IllegalArgumentException("No field " + index);
    return this.fields[index - 1];
  }

  /**
   * @param index      a field index, from 1 to 15
   * @param visibility who is looking
   * @return whether the field is visible to them: everything to the member and managers, fields
   *         with visibility "group" to other members
   */
  public boolean isVisibleTo(int index, Visibility visibility) {
    if (!isDefined(index)) return false;
    // Members and managers see every defined field, while a GROUP viewer sees only fields marked
    // GROUP. For example, a field marked MANAGER is shown to MEMBER but hidden from GROUP.
    return visibility != Visibility.GROUP || this.fields[index - 1].visibility() == Visibility.GROUP;
  }

  /**
   * @param name the name of the form
   * @param in   the XML of the form
   * @return the form
   * @throws FoundationException if the XML is invalid
   */
  static MemberDetailsConfig parse(String name, InputStream in) throws FoundationException {
    // One-element arrays let the anonymous handler pass back its results, since it can only
    // capture effectively final locals.
    MemberDetailsConfig[] config = new MemberDetailsConfig[1];
    String[] error = new String[1];
    XMLHelpers.parse(in, new DefaultHandler() {
      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts) {
        if ("member-details".equals(localName)) {
          // Only the exact value "true" makes the form shared. A second root element starts over
          // and drops the fields read before it.
          config[0] = new MemberDetailsConfig(name, "true".equals(atts.getValue("shared")));
        } else if ("field".equals(localName) && config[0] != null) {
          // Field elements met before the root element are ignored.
          try {
            // A missing or non-numeric index throws NumberFormatException, which is an
            // IllegalArgumentException, so it ends in the catch below.
            int index = Integer.parseInt(atts.getValue("index"));
            String fieldName = atts.getValue("name");
            if (index < 1 || index > MAX_FIELDS || fieldName == null) throw new IllegalArgumentException();
            String v = atts.getValue("visibility");
            // Visibility defaults to MANAGER. An unknown name throws and is reported as an invalid
            // field.
            Visibility visibility = v == null ? Visibility.MANAGER : Visibility.valueOf(v.toUpperCase(Locale.ROOT));
            // A field is required only when "true" and editable unless "false". A repeated index
            // replaces the earlier field.
            config[0].fields[index - 1] = new FieldConfig(fieldName, atts.getValue("title"),
                "true".equals(atts.getValue("required")), !"false".equals(atts.getValue("editable")), visibility);
          } catch (IllegalArgumentException ex) {
            // Parsing goes on after a bad field, and the error is raised once the whole document
            // is read.
            error[0] = "Invalid field in member details form " + name;
          }
        }
      }
    });
    if (error[0] != null) throw new FoundationException(error[0]);
    if (config[0] == null) throw new FoundationException("Not a member details form: " + name);
    return config[0];
  }

  static MemberDetailsConfig load(String name, java.io.File file) throws FoundationException {
    // The stream is closed even when parsing fails.
    try (InputStream in = new FileInputStream(file)) {
      return parse(name, in);
    } catch (IOException ex) {
      throw new FoundationException("Unable to read member details form " + name + ": " + ex.getMessage(), ex);
    }
  }
}

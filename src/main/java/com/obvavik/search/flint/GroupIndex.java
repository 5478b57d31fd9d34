package com.obvavik.search.flint;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.util.BytesRef;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;

/**
 * The index of a group: its documents, folders and comments, in the folder named after the group ID.
 *
 * <p>The catalog of the index is that of the group's template (or "default"); its analyser is the
 * template's (see {@link IndexAnalyzers}).
 */
public final class GroupIndex extends Index {

  /** The field holding the unique ID of each index document ("{kind}:{id}"). */
  public static final String ID_FIELD = "_id";

  /** The field holding the kind of content of each index document: uri, url, xlink or help. */
  public static final String KIND_FIELD = "_kind";

  /** The prefix of the fields of the PSML properties. */
  public static final String PROPERTY_PREFIX = "psproperty-";

  /** The name of the catalog that knows the fields of every index. */
  public static final String GLOBAL_CATALOG = "global";

  /** How the fields written by this application are indexed. */
  public static final Map<String, Catalog.Type> FIELD_TYPES = Map.ofEntries(
      Map.entry(ID_FIELD, Catalog.Type.STRING),
      Map.entry(KIND_FIELD, Catalog.Type.STRING),
      Map.entry("psid", Catalog.Type.STRING),
      Map.entry("pstype", Catalog.Type.STRING),
      Map.entry("psmediatype", Catalog.Type.STRING),
      Map.entry("psdocumenttype", Catalog.Type.STRING),
      Map.entry("psfilename", Catalog.Type.STRING),
      Map.entry("psfolder", Catalog.Type.STRING),
      Map.entry("psancestor", Catalog.Type.STRING),
      Map.entry("pspath", Catalog.Type.STRING),
      Map.entry("psdocid", Catalog.Type.STRING),
      Map.entry("pslabel", Catalog.Type.STRING),
      Map.entry("psstatus", Catalog.Type.STRING),
      Map.entry("pspriority", Catalog.Type.STRING),
      Map.entry("psauthor", Catalog.Type.STRING),
      Map.entry("psassignedto", Catalog.Type.STRING),
      Map.entry("psuriid", Catalog.Type.STRING),
      Map.entry("pspublicationid", Catalog.Type.STRING),
      Map.entry("pstaskdefinitionid", Catalog.Type.STRING),
      Map.entry("psgroup", Catalog.Type.STRING),
      Map.entry("psmodifieddate", Catalog.Type.DATE),
      Map.entry("pscreateddate", Catalog.Type.DATE),
      Map.entry("psduedate", Catalog.Type.DATE),
      Map.entry("pssize", Catalog.Type.NUMBER),
      Map.entry("pstitle", Catalog.Type.TEXT),
      Map.entry("psdescription", Catalog.Type.TEXT),
      Map.entry("pscontent", Catalog.Type.TEXT),
      Map.entry("pscomment", Catalog.Type.TEXT));

  /** The longest value of a single-term field, in characters (Lucene limits terms in bytes). */
  private static final int MAX_TERM = 8000;

  private final long groupId;

  private final @Nullable String groupName;

  private volatile @Nullable String template;

  /**
   * @param group    the group
   * @param location the folder of its index
   */
  GroupIndex(Group group, Path location) {
    // A group without a template gets the catalog "default".
    this(String.valueOf(group.getId()), group.getName(), GroupRule.getTemplate(group), location);
  }

  /**
   * @param id       the ID of the index (the group ID, or "help")
   * @param name     the name of the group, if any
   * @param template the template of the group, if any
   * @param location the folder of the index
   */
  GroupIndex(String id, @Nullable String name, @Nullable String template, Path location) {
    super(id, location, template == null ? "default" : template);
    // Only an all-digit ID is a group ID; "help" gives -1.
    this.groupId = id.matches("\\d+") ? Long.parseLong(id) : -1L;
    this.groupName = name;
    this.template = template;
    // register reads this.template, so the field must be set on the line before.
    register(Catalogs.getCatalog(getCatalog()));
  }

  /**
   * @return the ID of the group, -1 for an index that is not a group's
   */
  public long getGroupId() {
    return this.groupId;
  }

  /**
   * @return the name of the group, if any
   */
  public @Nullable String getGroupName() {
    return this.groupName;
  }

  /**
   * Sets the template of the group (when it changes, or when its index fields change): the
   * catalog of the index becomes the template's, and learns the fields that it declares.
   *
   * @param template the template of the group, if any
   */
  void setTemplate(@Nullable String template) {
    // The template is set first because register and getAnalyzer read it. The old catalog keeps
    // the fields it already learnt.
    this.template = template;
    setCatalog(template == null ? "default" : template);
    register(Catalogs.getCatalog(getCatalog()));
  }

  /**
   * @return the template of the group, if any
   */
  @Nullable String template() {
    return this.template;
  }

  @Override
  public Analyzer getAnalyzer() {
    // The analyser follows the current template, so a change made by setTemplate applies from the
    // next call.
    return IndexAnalyzers.getAnalyzer(this.template);
  }

  /**
   * Adds a value to a field of an index document, indexed as the template says, and records the
   * field in the catalogs. Null and empty values are left out.
   *
   * @param doc   the index document
   * @param name  the name of the field
   * @param value the value
   */
  public void addField(Document doc, String name, @Nullable String value) {
    // A null or empty value adds no field and does not record the field in the catalogs.
    if (value == null || value.isEmpty()) return;
    Catalog.Type type = IndexAnalyzers.getFieldType(this.template, name);
    if (type == Catalog.Type.DATE || type == Catalog.Type.NUMBER) {
      try {
        // A number is trimmed before parsing, so " 42 " gives 42. A date or number that cannot be
        // parsed is dropped without a trace, and the field is not recorded.
        long number = type == Catalog.Type.DATE ? ISO8601.parseAuto(value).getTime() : Long.parseLong(value.trim());
        addNumber(doc, name, number, value, type);
        return;
      } catch (java.text.ParseException | NumberFormatException ex) {
        return;
      }
    }
    record(name, type);
    if (type == Catalog.Type.TEXT) {
      // Text is analysed into words and stored, but has no doc values, so it cannot be sorted.
      doc.add(new TextField(name, value, Field.Store.YES));
    } else {
      // Lucene refuses terms over 32766 bytes. 8000 chars take at most 24000 bytes in UTF-8 (3
      // bytes per char, 4 per surrogate pair), which stays under that limit.
      String term = value.length() > MAX_TERM ? value.substring(0, MAX_TERM) : value;
      doc.add(new StringField(name, term, Field.Store.YES));
      // The doc values let string fields be sorted (see SearchBase#addSort).
      doc.add(new SortedSetDocValuesField(name, new BytesRef(term)));
    }
  }

  /**
   * Adds a date to a field of an index document (as a date field whatever the template says).
   *
   * @param doc  the index document
   * @param name the name of the field
   * @param date the date, null to leave it out
   */
  public void addDate(Document doc, String name, @Nullable Date date) {
    if (date == null) return;
    // The point and doc value hold milliseconds, while the stored value is the ISO 8601 text that
    // is shown in results.
    addNumber(doc, name, date.getTime(), ISO8601.DATETIME.format(date.getTime()), Catalog.Type.DATE);
  }

  /**
   * Adds text to an index document that is searched but not stored (large content).
   *
   * @param doc  the index document
   * @param name the name of the field
   * @param text the text
   */
  public void addText(Document doc, String name, @Nullable String text) {
    if (text == null || text.isBlank()) return;
    record(name, Catalog.Type.TEXT);
    // Not stored, so the text can be searched but is never printed in results.
    doc.add(new TextField(name, text, Field.Store.NO));
  }

  private void addNumber(Document doc, String name, long number, String stored, Catalog.Type type) {
    record(name, type);
    // The point serves range queries, the doc value serves sorting, and the stored field keeps the
    // original text for display.
    doc.add(new LongPoint(name, number));
    doc.add(new SortedNumericDocValuesField(name, number));
    doc.add(new StoredField(name, stored));
  }

  private void record(String name, Catalog.Type type) {
    // Every field is recorded both in this index's catalog and in the global one.
    Catalogs.getCatalog(getCatalog()).addFieldType(name, type);
    Catalogs.getCatalog(GLOBAL_CATALOG).addFieldType(name, type);
  }

  /**
   * Records the fields of this application and of the template in a catalog.
   */
  private void register(Catalog catalog) {
    FIELD_TYPES.forEach(catalog::addFieldType);
    IndexAnalyzers.getFieldTypes(this.template).forEach(catalog::addFieldType);
  }

}

package com.obvavik.search.flint;

import com.obvavik.common.io.TemplateFiles;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.jspecify.annotations.Nullable;
import org.obvavik.flint.catalog.Catalog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The analysers of the indexes, one per template, kept until the template's index fields change.
 *
 * <p>Text is split into words, lower-cased and stripped of English stop words; fields of single
 * values (IDs, types, paths, labels, dates) are kept whole. A template may declare how more fields
 * are indexed in "index/fields.xml" of its configuration:
 * <pre>{@code <fields><field name="psproperty-region" type="string"/></fields>}</pre>
 * with the types "string", "text", "date" and "number".
 */
public final class IndexAnalyzers {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexAnalyzers.class);

  /** The location of the index fields in a template's configuration. */
  static final String FIELDS_PATH = "/index/fields.xml";

  /** The key for groups without a template. */
  private static final String NO_TEMPLATE = "";

  private static final Analyzer TEXT = new StandardAnalyzer(EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);

  private static final Analyzer KEYWORD = new KeywordAnalyzer();

  private static final Map<String, Map<String, Catalog.Type>> FIELD_TYPES = new ConcurrentHashMap<>();

  private static final Map<String, Analyzer> ANALYZERS = new ConcurrentHashMap<>();

  private IndexAnalyzers() {
  }

  /**
   * @param template the name of a template, null for none
   * @return the analyser of the indexes of groups using that template
   */
  public static Analyzer getAnalyzer(@Nullable String template) {
    // One analyser is cached per template; null and the NO_TEMPLATE key share an entry.
    return ANALYZERS.computeIfAbsent(key(template), k -> new FieldAnalyzer(getFieldTypes(template)));
  }

  /**
   * Forgets the analyser and the field types of a template, so that they are read again.
   *
   * @param template the name of the template
   */
  public static void clearCachedAnalyzer(@Nullable String template) {
    // Both caches are removed, so the next analyser is built from field types read again rather
    // than from the cached ones.
    ANALYZERS.remove(key(template));
    FIELD_TYPES.remove(key(template));
  }

  /**
   * @param template the name of a template, null for none
   * @return the types of the fields that the template declares
   */
  public static Map<String, Catalog.Type> getFieldTypes(@Nullable String template) {
    // The map is shared by every caller and by the cached analyser, so it is made read-only.
    return FIELD_TYPES.computeIfAbsent(key(template), k -> Collections.unmodifiableMap(load(template)));
  }

  /**
   * @param template  the name of a template, null for none
   * @param field     the name of a field
   * @return how the field is indexed in the indexes of that template
   */
  public static Catalog.Type getFieldType(@Nullable String template, String field) {
    return typeOf(getFieldTypes(template), field);
  }

  /**
   * @return the type declared for the field, else the application's, else string for properties and text for others
   */
  private static Catalog.Type typeOf(Map<String, Catalog.Type> declared, String field) {
    Catalog.Type type = declared.get(field);
    if (type == null) type = GroupIndex.FIELD_TYPES.get(field);
    // Precedence: the template's declaration, then the application's, then the name.
    // "psproperty-region" gives STRING when nothing declares it, and "summary" gives TEXT.
    if (type == null) type = field.startsWith(GroupIndex.PROPERTY_PREFIX) ? Catalog.Type.STRING : Catalog.Type.TEXT;
    return type;
  }

  private static String key(@Nullable String template) {
    return template == null ? NO_TEMPLATE : template;
  }

  private static Map<String, Catalog.Type> load(@Nullable String template) {
    Map<String, Catalog.Type> types = new HashMap<>();
    if (template == null) return types;
    File file;
    try {
      // Any RuntimeException is taken to mean that there is no configuration to read, and no
      // fields are declared.
      file = new TemplateFiles(template).findFile(FIELDS_PATH);
    } catch (RuntimeException ex) {
      // no web application folder (settings not initialised)
      return types;
    }
    if (file == null || !file.isFile()) return types;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // A DOCTYPE is refused outright, so the file cannot pull in entities or external DTDs.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      NodeList fields = factory.newDocumentBuilder().parse(file).getElementsByTagName("field");
      for (int i = 0; i < fields.getLength(); i++) {
        Element field = (Element) fields.item(i);
        String name = field.getAttribute("name");
        String type = field.getAttribute("type");
        if (name.isEmpty()) continue;
        try {
          // An empty type means text. Case does not matter, so "Date" gives DATE. An unknown type
          // skips only that field.
          types.put(name, type.isEmpty() ? Catalog.Type.TEXT : Catalog.Type.valueOf(type.toUpperCase()));
        } catch (IllegalArgumentException ex) {
          LOGGER.warn("Unknown type {} of index field {} in {}", type, name, file);
        }
      }
    } catch (Exception ex) {
      // A failure to read the file is logged, and the fields read before it are kept.
      LOGGER.error("Unable to read index fields of template {}: {}", template, ex.getMessage());
    }
    return types;
  }

  /**
   * Analyses text fields as words, and keeps other fields whole.
   */
  private static final class FieldAnalyzer extends DelegatingAnalyzerWrapper {

    private final Map<String, Catalog.Type> declared;

    FieldAnalyzer(Map<String, Catalog.Type> declared) {
      // Each field can need a different analyser, so components are reused per field.
      super(PER_FIELD_REUSE_STRATEGY);
      this.declared = declared;
    }

    @Override
    protected Analyzer getWrappedAnalyzer(String field) {
      // String, date and number fields all use the keyword analyser, which keeps the whole value
      // as one term so that queries match exact values.
      return typeOf(this.declared, field) == Catalog.Type.TEXT ? TEXT : KEYWORD;
    }
  }

}

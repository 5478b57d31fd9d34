package com.obvavik.db.util;

import com.obvavik.db.model.XLink;
import org.jspecify.annotations.Nullable;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the properties stored in a text column of a persistent object: one
 * "name=value" a line, names and values URL-encoded, a name repeated for each of its values.
 */
public final class ObjectProperties {

  private ObjectProperties() {
  }

  /**
   * @param properties the stored text, may be null
   * @return the values of each property, in order (empty for null or empty text)
   */
  public static Map<String, List<String>> toMap(@Nullable String properties) {
    Map<String, List<String>> map = new LinkedHashMap<>();
    if (properties == null || properties.isEmpty()) return map;
    for (String line : properties.split("\n")) {
      int eq = line.indexOf('=');
      // Skips lines with no '=' and lines with an empty name, where eq is 0.
      if (eq <= 0) continue;
      // URLDecoder throws IllegalArgumentException on a bad "%" escape; only that line is dropped.
      try {
        String name = URLDecoder.decode(line.substring(0, eq), StandardCharsets.UTF_8);
        String value = URLDecoder.decode(line.substring(eq + 1), StandardCharsets.UTF_8);
        map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
      } catch (IllegalArgumentException ex) {
        // skip a malformed line
      }
    }
    return map;
  }

  /**
   * @param map the values of each property
   * @return the text to store
   */
  public static String toString(Map<String, List<String>> map) {
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, List<String>> e : map.entrySet()) {
      for (String v : e.getValue()) {
        // Encoding turns '=' and newline into %3D and %0A, so values round-trip through toMap.
        // Name "a b" with value "x=y" gives "a+b=x%3Dy".
        out.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
           .append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append('\n');
      }
    }
    return out.toString();
  }

  /**
   * Sets the values of a property of an XLink, replacing its previous values.
   *
   * @param xl     the XLink
   * @param name   the property name
   * @param values its values (none removes the property)
   */
  public static void setXLinkProperty(XLink xl, String name, List<String> values) {
    Map<String, List<String>> map = toMap(xl.getProperties());
    // put on an existing name keeps its position in the LinkedHashMap; a new name goes last.
    if (values.isEmpty()) map.remove(name);
    else map.put(name, new ArrayList<>(values));
    String text = toString(map);
    // With no properties left, the column is set to null rather than an empty string.
    xl.setProperties(text.isEmpty() ? null : text);
  }
}

/*
 * Checks the text form of object properties, where each name can hold several values, and how
 * setXLinkProperty edits that text on an XLink.
 */
package com.obvavik.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.model.XLink;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ObjectPropertiesTest {

  @Test
  void roundTripKeepsSeveralValuesAndSpecialCharacters() {
    Map<String, List<String>> map = new LinkedHashMap<>();
    map.put("path", List.of("/a b/c.psml", "x=y"));
    map.put("note", List.of("line 1\nline 2"));
    // Values with spaces, '=' and a newline survive toString followed by toMap. Map equality
    // ignores the order of keys.
    assertEquals(map, ObjectProperties.toMap(ObjectProperties.toString(map)));
  }

  @Test
  void emptyAndMalformedTextGiveNoProperties() {
    assertTrue(ObjectProperties.toMap(null).isEmpty());
    assertTrue(ObjectProperties.toMap("").isEmpty());
    // The line without '=', the line with an empty name, and b=%zz are all left out. Only a=1
    // remains.
    assertEquals(Map.of("a", List.of("1")), ObjectProperties.toMap("no-equals\n=novalue\na=1\nb=%zz"));
  }

  @Test
  void setXLinkPropertyReplacesAndRemoves() {
    XLink xl = new XLink();
    ObjectProperties.setXLinkProperty(xl, "level", List.of("1"));
    ObjectProperties.setXLinkProperty(xl, "config", List.of("default"));
    // Setting a name again replaces its values rather than adding to them.
    ObjectProperties.setXLinkProperty(xl, "level", List.of("2", "3"));
    assertEquals(List.of("2", "3"), ObjectProperties.toMap(xl.getProperties()).get("level"));
    ObjectProperties.setXLinkProperty(xl, "level", List.of());
    ObjectProperties.setXLinkProperty(xl, "config", List.of());
    // An empty list removes the name. Once no name is left, the properties become null.
    assertNull(xl.getProperties());
  }
}

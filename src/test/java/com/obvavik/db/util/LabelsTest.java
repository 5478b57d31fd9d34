/*
 * Checks how comma-separated labels are parsed, compared, stored on a URI and read from an XLink's
 * labels property.
 */
package com.obvavik.db.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import org.junit.jupiter.api.Test;

import java.util.List;

class LabelsTest {

  @Test
  void toArrayTrimsAndDropsEmptyAndDuplicates() {
    // Pieces are trimmed, empty ones are dropped, and the second a is dropped, so the order of
    // first appearance gives {a, b}.
    assertArrayEquals(new String[] {"a", "b"}, Labels.toArray(" a, b,,a ,"));
    assertArrayEquals(new String[0], Labels.toArray(null));
    assertArrayEquals(new String[0], Labels.toArray("  "));
  }

  @Test
  void differenceIgnoresOrderAndDuplicates() {
    assertFalse(Labels.labelsAreDifferent(new String[] {"a", "b"}, new String[] {"b", "a", "a"}));
    assertTrue(Labels.labelsAreDifferent(new String[] {"a"}, new String[] {"a", "c"}));
    // Null counts as an empty set of labels.
    assertFalse(Labels.labelsAreDifferent(null, new String[0]));
  }

  @Test
  void addAndRemoveOnAURI() {
    URI uri = new URI();
    Labels.addLabels(uri, new String[] {"draft", "x"});
    Labels.addLabels(uri, new String[] {"x", "final"});
    // The second add appends only the new label final, after the existing ones.
    assertEquals("draft,x,final", uri.getLabels());
    // The unknown label is ignored, and only x is removed.
    Labels.removeLabels(uri, new String[] {"x", "unknown"});
    assertArrayEquals(new String[] {"draft", "final"}, Labels.getLabels(uri));
    Labels.setLabels(uri, new String[0]);
    // An empty set of labels is stored as null, not as an empty string.
    assertNull(uri.getLabels());
  }

  @Test
  void eventLabelsComeFromTheLabelsProperty() {
    XLink xl = new XLink();
    ObjectProperties.setXLinkProperty(xl, "labels", List.of("a,b", "c"));
    // Each property value is split on commas and the pieces are joined in order, so "a,b" and "c"
    // give a, b, c. Null properties give an empty list.
    assertEquals(List.of("a", "b", "c"), Labels.getEventLabelsFromProperties(xl.getProperties()));
    assertEquals(List.of(), Labels.getEventLabelsFromProperties(null));
  }
}

/*
 * Runs OriginTracker over a list of content versions and checks the XML it writes, where each run
 * of text is wrapped in an origin element naming the edit that introduced it. The track helper
 * labels the versions, tracks them and serializes the result through TrackerXMLOutput. It uses the
 * edit label itself as the reference and an empty text format.
 */
package com.obvavik.base.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obvavik.diffx.DiffException;

class OriginTrackerTest {

  /**
   * When fromStart is false, text already present in the first version gets no origin wrapper, as
   * the second test shows.
   */
  private static String track(boolean fromStart, String... versions) throws DiffException, IOException {
    List<TrackedContent<String>> history = new java.util.ArrayList<>();
    // Labels are one-based, so the first version is e1 and the second is e2.
    for (int i = 0; i < versions.length; i++) history.add(new TrackedContent<>("e" + (i + 1), versions[i]));
    StringWriter out = new StringWriter();
    TrackerXMLOutput<String> output = new TrackerXMLOutput<>(out);
    output.setReference(e -> e);
    output.setTextFormat(e -> Map.of());
    output.write(new OriginTracker<String>().track(history, fromStart));
    return out.toString();
  }

  @Test
  void eachWordKeepsTheEditThatAddedIt() throws Exception {
    String xml = track(true, "<fragment id=\"1\"><para>Hello world</para></fragment>",
        "<fragment id=\"1\"><para>Hello big world</para></fragment>");
    assertEquals("<fragment id=\"1\"><para><origin ref=\"e1\">Hello </origin><origin ref=\"e2\">big </origin>"
        + "<origin ref=\"e1\">world</origin></para></fragment>", xml);
  }

  @Test
  void contentBeforeTheRangeHasNoOrigin() throws Exception {
    String xml = track(false, "<para>one</para>", "<para>one two</para>");
    assertEquals("<para>one<origin ref=\"e2\"> two</origin></para>", xml);
  }

  @Test
  void malformedContentFails() {
    // The second version is not well-formed, so tracking fails with DiffException instead of
    // writing output.
    assertThrows(DiffException.class, () -> track(true, "<para>ok</para>", "<para>broken"));
  }
}

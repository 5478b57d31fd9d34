package org.obvavik.psml.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class PSMLDifferTest {

  private static String diff(String newer, String older, int max) throws IOException {
    StringWriter out = new StringWriter();
    new PSMLDiffer(max).diff(new StringReader(newer), new StringReader(older), out);
    return out.toString();
  }

  @Test
  void fragmentEditMarksInsertedAndDeletedWords() throws IOException {
    String result = diff("<fragment id=\"2\"><para>The quick fox</para></fragment>",
        "<fragment id=\"2\"><para>The slow fox</para></fragment>", 1000);
    assertEquals("<fragment id=\"2\"><para>The <del>slow</del><ins>quick</ins> fox</para></fragment>", result);
  }

  @Test
  void tooManyEventsIsRefused() {
    assertThrows(IOException.class, () -> diff("<p>a b c d</p>", "<p>a b c</p>", 5));
  }
}

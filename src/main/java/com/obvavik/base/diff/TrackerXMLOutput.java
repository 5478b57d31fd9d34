package com.obvavik.base.diff;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;

/**
 * Writes a tracked sequence as XML: the markup of the last version, with each run of text that
 * an origin introduced wrapped in an {@code <origin ref="...">} element carrying the origin's
 * attributes. Text that predates the history is written as it is.
 *
 * @param <T> the type of origin
 */
public final class TrackerXMLOutput<T> {

  private final Writer out;

  private Function<? super T, String> reference = String::valueOf;

  private Function<? super T, Map<String, String>> textFormat = o -> Collections.emptyMap();

  /**
   * @param out where to write
   */
  public TrackerXMLOutput(Writer out) {
    this.out = out;
  }

  /** @param reference gives the reference of an origin (its ID) */
  public void setReference(Function<? super T, String> reference) {
    this.reference = reference;
  }

  /** @param format gives the attributes describing an origin */
  public void setTextFormat(Function<? super T, Map<String, String>> format) {
    this.textFormat = format;
  }

  /**
   * @param sequence the tracked content
   * @throws IOException if it cannot be written
   */
  public void write(TrackedSequence<T> sequence) throws IOException {
    @Nullable T open = null;
    boolean isOpen = false;
    for (TrackedSequence.Item<T> item : sequence.items()) {
      boolean wrap = item.isText() && item.origin() != null;
      if (isOpen && (!wrap || !Objects.equals(open, item.origin()))) {
        this.out.write("</origin>");
        isOpen = false;
      }
      if (wrap && !isOpen) {
        open = item.origin();
        this.out.write("<origin ref=\"" + XML.escapeAttr(this.reference.apply(open)) + '"');
        for (Map.Entry<String, String> a : this.textFormat.apply(open).entrySet()) {
          this.out.write(" " + a.getKey() + "=\"" + XML.escapeAttr(a.getValue()) + '"');
        }
        this.out.write('>');
        isOpen = true;
      }
      this.out.write(item.xml());
    }
    if (isOpen) this.out.write("</origin>");
    this.out.flush();
  }
}

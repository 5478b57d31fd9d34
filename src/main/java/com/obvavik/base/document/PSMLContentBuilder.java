package com.obvavik.base.document;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Iterator;

/**
 * Writes the PSML parts that edits carry, such as the notes attached to an edit.
 */
public final class PSMLContentBuilder {

  /**
   * Only static methods; no instances.
   */
  private PSMLContentBuilder() {
  }

  /**
   * Writes an edit note as a "note" object: id, title, date, author, labels and its text.
   *
   * @param note the note XLink
   * @param out  where to write
   * @throws IOException if it cannot be written
   */
  public static void note(XLink note, UniversalPrinter out) throws IOException {
    out.startObject("note");
    if (note.getId() != null) out.field("id", note.getId().longValue());
    // The title is always written, as "" when missing.
    out.field("title", note.getContentTitle() == null ? "" : note.getContentTitle());
    if (note.getDate() != null) out.field("date", ISO8601.DATETIME.format(note.getDate().getTime()));
    Member author = note.getMember();
    // The author is written as the member ID, not a name, and only when both the member and its ID
    // exist.
    if (author != null && author.getId() != null) {
      out.field("author", author.getId().longValue());
    }
    // Labels are left out when null or empty.
    if (note.getLabels() != null && !note.getLabels().isEmpty()) out.field("labels", note.getLabels());
    Iterator<Content> contents = note.getContents();
    // Only the first content is written. The content field is always present, as "" when there is
    // none.
    String text = contents.hasNext() ? contents.next().getData() : null;
    out.field("content", text == null ? "" : text);
    out.endObject();
  }

  /**
   * Writes an edit note as XML.
   *
   * @param note the note XLink
   * @param out  where to write
   * @throws IOException if it cannot be written
   */
  public static void note(XLink note, XMLOutputPrinter out) throws IOException {
    UniversalPrinter printer = new UniversalPrinter(out);
    note(note, printer);
    // Flush so that everything written through the wrapper reaches out before returning.
    printer.flush();
  }
}

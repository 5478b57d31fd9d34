/*
 * Collects one fragment of edited content: its id, section, content type, content parts, xrefs,
 * notes, labels and flags. The joined text is built on the first getContents or
 * getComparisonContents call, with both buffers filled together, and is then cached. Parts added
 * after that first call do not show up in the cached text. For text/plain, &amp;, &lt; and &gt; in
 * the joined text are decoded, and setContentType runs that decoding again on any cached text.
 * Notes are compared by value.
 */
package com.obvavik.load.edits;

import com.obvavik.base.xref.XRef;
import com.obvavik.common.Immutable;
import com.obvavik.common.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public final class Fragment {
  
  private @Nullable String sectionId = null;

  private final String fragmentId;

  private String contentType;

  private final List<ContentPart> parts = new ArrayList<>();
  
  /**
   * Both buffers stay null until computeContents runs, and then they are set together.
   */
  private @Nullable StringBuilder contents = null;
  private @Nullable StringBuilder comparisonContents = null;
  
  private final List<XRef> xrefs = new ArrayList<XRef>();
  
  /**
   * Null when no edit link was set or when the given id was not a number.
   */
  private @Nullable Long editXLinkID = null;
  
  private boolean isDeleted = false;
  
  private boolean hasModifiedXRefs = false;
  
  private @Nullable String labels = null;
  
  private final List<Note> notes = new ArrayList<>();

  public Fragment(String fragmentId, String contentType) {
    this.fragmentId = fragmentId;
    this.contentType = contentType;
  }

  public void setSectionId(String sectId) {
    this.sectionId = sectId;
  }

  public void setEditXLinkID(String xlinkid) {
    try {
      // For example, "42" gives 42L, while "abc" or null makes parseLong throw, which leaves the
      // id null.
      this.editXLinkID = Long.parseLong(xlinkid);
    } catch (NumberFormatException ex) {
      this.editXLinkID = null;
    }
  }
  
  public @Nullable String getLabels() {
    return this.labels;
  }
  
  public void setLabels(String labs) {
    // An empty value is ignored, so any earlier labels are kept.
    if (!Strings.isEmpty(labs)) {
      this.labels = labs;
    }
  }
  
  public void addNote(String title, @Nullable String content, @Nullable String labs) {
    Note note = new Note(title, content, labs);
    this.notes.add(note);
  }
  
  public @Nullable Note getNote(int index) {
    // An index past the end gives null, but a negative index still makes List.get throw.
    if (index >= this.notes.size()) return null;
    return this.notes.get(index);
  }
  
  public boolean hasNote(@Nullable Note note) {
    if (note == null) return false;
    // contains uses Note.equals, so any note with the same title, content and labels counts as a
    // match.
    return this.notes.contains(note);
  }
  
  public @Nullable String sectionId() {
    return this.sectionId;
  }
  
  public boolean hasEditXLink() {
    return this.editXLinkID != null;
  }
  
  public @Nullable Long getEditXlinkID() {
    return this.editXLinkID;
  }

  public void setDeleted(boolean deleted) {
    this.isDeleted = deleted;
  }
  
  public void setContentType(String contenttype) {
    this.contentType = contenttype;
    // Cached text that was already decoded is decoded again, so "&amp;lt;" becomes "&lt;" on the
    // first pass and "<" here.
    this.unescapeXML(this.contents);
    this.unescapeXML(this.comparisonContents);
  }
  
  public String getContentType() {
    return this.contentType;
  }

  public boolean isDeleted() {
    return this.isDeleted;
  }

  public void addContents(List<ContentPart> allparts) {
    this.parts.addAll(allparts);
  }
  
  public void addXref(XRef xref) {
    this.xrefs.add(xref);
  }

  public StringBuilder getContents() {
    if (this.contents == null) {
      this.computeContents();
    }
    // Returns the cached builder itself, so a caller's edits change the fragment's text.
    return this.contents;
  }
  
  public StringBuilder getComparisonContents() {
    if (this.comparisonContents == null) {
      this.computeContents();
    }
    return this.comparisonContents;
  }

  private void computeContents() {
    // Filling both buffers in one loop keeps each of them aligned with the same parts in order.
    this.contents = new StringBuilder();
    this.comparisonContents = new StringBuilder();
    for (ContentPart part : this.parts) {
      this.contents.append(part.toString());
      this.comparisonContents.append(part.toComparisonString());
    }
    // Decoding runs after all parts are joined, so an entity split across two parts is still
    // decoded.
    this.unescapeXML(this.contents);
    this.unescapeXML(this.comparisonContents);
  }

  public void setHasModifiedXRefs(boolean hasXRefs) {
    this.hasModifiedXRefs = hasXRefs;
  }
  
  public boolean hasModifiedXRefs() {
    return this.hasModifiedXRefs;
  }

  public void removeXRef(XRef xref) {
    // List.remove takes out only the first equal occurrence.
    this.xrefs.remove(xref);
  }
  
  public List<XRef> getXRefs() {
    // Returns the live list, not a copy.
    return this.xrefs;
  }

  public String getFragment() {
    return this.fragmentId;
  }

  @Override
  public String toString() {
    // Never builds the text; it gives "" until getContents or getComparisonContents has been
    // called.
    return this.contents == null ? "" : this.contents.toString();
  }
  
  /**
   * Decodes only &amp;, &lt; and &gt;, and only for text/plain; other entities are left as they
   * are.
   */
  private void unescapeXML(@Nullable StringBuilder xml) {
    // fix issue with plain text that has had html entities escaped
    if (xml != null && "text/plain".equals(this.contentType)) {
      int max = xml.length();
      // The scan continues at i+1 after a replacement, so "&amp;lt;" becomes "&lt;" and is not
      // decoded again to "<".
      for (int i = 0; i < max; i++) {
        char c = xml.charAt(i);
        if (c == '&') {
          // The length check keeps substring in range, so for "a&am" at index 1, a length of 4 is
          // less than 6 and nothing is replaced.
          if (xml.length() >= i + 5 && "&amp;".equals(xml.substring(i, i+5))) {
            xml.replace(i, i+5, "&");
            // The length shrinks by the entity size minus one, e.g. 5 - 1 = 4 for "&amp;", keeping
            // max in step with the builder.
            max -= 4;
          } else if (xml.length() >= i + 4 && "&lt;".equals(xml.substring(i, i+4))) {
            // For example, "a&lt;b" (6 chars) becomes "a<b" (3 chars), so max drops by 3.
            xml.replace(i, i+4, "<");
            max -= 3;
          } else if (xml.length() >= i + 4 && "&gt;".equals(xml.substring(i, i+4))) {
            xml.replace(i, i+4, ">");
            max -= 3;
          }
        }
      }
    }
  }
  
  /**
   * Equality and hash both use title, content and labels, and each treats null as a value; only
   * the hash cache changes after construction.
   */
  @Immutable
  protected final static class Note {
    
    private final @Nullable String title;
    
    private final @Nullable String content;
    
    private final @Nullable String labels;
    
    /**
     * A value of 0 means the hash is not yet computed, so a note whose real hash is 0 recomputes
     * it on each call.
     */
    private int hash = 0;
    
    public Note(String title, @Nullable String content, @Nullable String labels) {
      this.title = title;
      this.content = content;
      this.labels = labels;
    }
    
    public @Nullable String title() { return this.title; }
    
    public @Nullable String content() { return this.content; }
    
    public @Nullable String labels() { return this.labels; }
    
    @Override
    public int hashCode() {
      if (this.hash == 0) {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.content == null) ? 0 : this.content.hashCode());
        result = prime * result + ((this.labels == null) ? 0 : this.labels.hashCode());
        result = prime * result + ((this.title == null) ? 0 : this.title.hashCode());
        this.hash = result;
      }
      return this.hash;
    }

    @Override
    @SuppressWarnings("null")
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // Comparing with getClass means only exact Note instances can be equal.
      if (getClass() != obj.getClass())
        return false;
      Note n = (Note) obj;
      if (this.title != null) {
        if (!this.title.equals(n.title)) return false;
      } else if (n.title != null) {
        return false;
      }
      if (this.content != null) {
        if (!this.content.equals(n.content)) return false;
      } else if (n.content != null) {
        return false;
      }
      if (this.labels != null) {
        if (!this.labels.equals(n.labels)) return false;
      } else if (n.labels != null) {
        return false;
      }
      return true;
    }
  }
  
}

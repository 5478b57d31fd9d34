/*
 * Holds one piece of content in one of two forms: ready-made text together with its comparison
 * text, or an XRef that is written out as PSML whenever text is asked for. Each constructor sets
 * only one form. toString and toComparisonString choose the stored text when it is present and
 * otherwise serialise the XRef into a fresh XMLStringWriter. Nothing serialised is cached, so each
 * call writes the XRef again.
 */
package com.obvavik.load.edits;

import com.obvavik.base.xref.XRef;
import com.obvavik.common.UnforeseenException;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Used to store a piece of the PSML that is turned into a string, and then possibly an xref that allows the original PSML to be rebuilt
 *
 */
public final class ContentPart {

  private final @Nullable String stringContent;
  
  private final @Nullable String stringComparisonContent;
  
  private final @Nullable XRef xrefContent;
  
  public ContentPart(String content, String comparison) {
    this.stringContent = content;
    this.stringComparisonContent = comparison;
    this.xrefContent = null;
  }
  
  public ContentPart(XRef xref) {
    this.stringContent = null;
    this.stringComparisonContent = null;
    this.xrefContent = xref;
  }
  
  public @Nullable XRef getXRef() {
    return this.xrefContent;
  }
  
  public boolean hasXRef() {
    return this.xrefContent != null;
  }

  public String toComparisonString() {
    if (this.stringComparisonContent != null) {
      return this.stringComparisonContent;
    } else {
      XMLStringWriter xsw = new XMLStringWriter(XML.NamespaceAware.No);
      try {
        // This branch is taken whenever no comparison string was stored, which is the XRef
        // constructor's case.
        this.xrefContent.xRefToPSMLForComparison(xsw);
      } catch (IOException ex) {
        // The checked IOException from the writer is rethrown unchecked, so callers need not
        // declare it.
        throw new UnforeseenException(ex);
      }
      return xsw.toString();
    }
  }
  
  @Override
  public String toString() {
    if (this.stringContent != null) {
      return this.stringContent;
    } else if (this.xrefContent != null) {
      XMLStringWriter xsw = new XMLStringWriter(XML.NamespaceAware.No);
      try {
        this.xrefContent.xRefToPSML(xsw, null, true, true);
      } catch (IOException ex) {
        throw new UnforeseenException(ex);
      }
      return xsw.toString();
    } else {
      // Only reached when neither text nor an XRef is held.
      return "";
    }
  }
  
}

/*
 * Stand-in for the PSML library's fragment numbering: the numbers of the headings of a
 * publication, as its configuration asks.
 */
package org.obvavik.psml.toc;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Heading numbers, by document, occurrence, fragment and index.
 */
public final class FragmentNumbering {

  private final Map<String, String> prefixes = new HashMap<>();

  /**
   * No numbers.
   */
  public FragmentNumbering() {
  }

  /**
   * Numbers the headings of the publication whose levels the configuration numbers, e.g. "1.",
   * "1.1.", "2.". A heading resets the counters of the levels below it.
   *
   * @param tree   the publication.
   * @param config its configuration.
   * @throws XRefLoopException if the publication embeds a document in itself.
   */
  public FragmentNumbering(PublicationTree tree, PublicationConfig config) throws XRefLoopException {
    int[] counters = new int[16];
    tree.walk((doc, position, part, base) -> {
      if (!(part instanceof DocumentTree.Heading h)) return;
      int level = Math.min(base + h.level(), counters.length - 1);
      if (!config.isNumbered(level)) return;
      counters[level]++;
      for (int i = level + 1; i < counters.length; i++) counters[i] = 0;
      StringBuilder prefix = new StringBuilder();
      for (int i = 1; i <= level; i++) {
        if (config.isNumbered(i)) prefix.append(counters[i]).append(config.getSeparator());
      }
      this.prefixes.put(key(doc.id(), position, h.fragment(), h.index()), prefix.toString());
    });
  }

  /**
   * @param uriid    the document.
   * @param position its occurrence in the publication, from 1.
   * @param fragment the fragment of the heading.
   * @param index    the index of the heading in the fragment.
   * @return the number of the heading, or null if it has none.
   */
  public @Nullable String getPrefix(long uriid, int position, String fragment, int index) {
    return this.prefixes.get(key(uriid, position, fragment, index));
  }

  private static String key(long uriid, int position, String fragment, int index) {
    return uriid + "/" + position + "/" + fragment + "/" + index;
  }
}

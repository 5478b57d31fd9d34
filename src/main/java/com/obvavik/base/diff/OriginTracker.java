package com.obvavik.base.diff;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Patch;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.DiffException;

/**
 * Finds which version of some content introduced each part of its last version, by comparing
 * each version with the one before it (java-diff-utils over tag and word tokens).
 *
 * @param <T> the type of origin
 */
public final class OriginTracker<T> {

  /**
   * @param history   the versions, oldest first
   * @param fromStart whether the first version starts the history (its tokens are then
   *                  attributed to it); otherwise its tokens have no origin
   * @return the last version's tokens with their origins
   * @throws DiffException if a version cannot be parsed
   */
  public TrackedSequence<T> track(List<TrackedContent<T>> history, boolean fromStart) throws DiffException {
    TrackedSequence<T> sequence = new TrackedSequence<>();
    if (history.isEmpty()) return sequence;
    List<XMLTokens.Token> previous = XMLTokens.tokenize(history.getFirst().content());
    List<@Nullable T> origins = new ArrayList<>();
    T first = fromStart ? history.getFirst().origin() : null;
    for (int i = 0; i < previous.size(); i++) origins.add(first);
    for (int v = 1; v < history.size(); v++) {
      TrackedContent<T> version = history.get(v);
      List<XMLTokens.Token> current = XMLTokens.tokenize(version.content());
      Patch<XMLTokens.Token> patch = DiffUtils.diff(previous, current);
      List<@Nullable T> next = new ArrayList<>(current.size());
      int source = 0;
      for (AbstractDelta<XMLTokens.Token> delta : patch.getDeltas()) {
        while (source < delta.getSource().getPosition()) next.add(origins.get(source++));
        for (int k = 0; k < delta.getTarget().size(); k++) next.add(version.origin());
        source += delta.getSource().size();
      }
      while (source < previous.size()) next.add(origins.get(source++));
      previous = current;
      origins = next;
    }
    for (int i = 0; i < previous.size(); i++) {
      XMLTokens.Token token = previous.get(i);
      sequence.add(token.xml(), token.isText(), origins.get(i));
    }
    return sequence;
  }
}

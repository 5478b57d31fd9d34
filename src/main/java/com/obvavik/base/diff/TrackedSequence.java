package com.obvavik.base.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The tokens of the last version of some content, each with the origin of the version that
 * introduced it.
 *
 * @param <T> the type of origin
 */
public final class TrackedSequence<T> {

  /**
   * A token and its origin.
   *
   * @param <T> the type of origin
   * @param xml    the token as XML
   * @param isText whether it is text
   * @param origin the origin that introduced it, or null if it predates the history tracked
   */
  public record Item<T>(String xml, boolean isText, @Nullable T origin) {
  }

  private final List<Item<T>> items = new ArrayList<>();

  void add(String xml, boolean isText, @Nullable T origin) {
    this.items.add(new Item<>(xml, isText, origin));
  }

  /**
   * @return the tokens in order
   */
  public List<Item<T>> items() {
    return Collections.unmodifiableList(this.items);
  }
}

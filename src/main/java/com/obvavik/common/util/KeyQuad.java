package com.obvavik.common.util;

import java.util.Objects;

import com.obvavik.common.Immutable;

import org.jspecify.annotations.Nullable;

/**
 * An immutable group of four values usable as a key: equal when all four values are equal. The
 * hash code is computed once.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 * @param <C> the type of the third value
 * @param <D> the type of the fourth value
 */
@Immutable
public final class KeyQuad<A extends @Nullable Object, B extends @Nullable Object, C extends @Nullable Object, D extends @Nullable Object> {

  private final A first;
  private final B second;
  private final C third;
  private final D fourth;
  private final int hash;

  /**
   * @param first  the first value
   * @param second the second value
   * @param third  the third value
   * @param fourth the fourth value
   */
  public KeyQuad(A first, B second, C third, D fourth) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
    // The hash is computed once here, so the four values must not change afterwards, or a map
    // holding this key can no longer find it. Objects.hash accepts null values.
    this.hash = Objects.hash(first, second, third, fourth);
  }

  /** @return the first value */
  public A first() {
    return this.first;
  }

  /** @return the second value */
  public B second() {
    return this.second;
  }

  /** @return the third value */
  public C third() {
    return this.third;
  }

  /** @return the fourth value */
  public D fourth() {
    return this.fourth;
  }

  @Override
  public int hashCode() {
    return this.hash;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) return true;
    // The cached hashes are compared first. This rejects most unequal keys without comparing all
    // four values, and equal keys always have equal hashes, so no match is lost.
    if (!(o instanceof KeyQuad<?, ?, ?, ?> q) || q.hash != this.hash) return false;
    return Objects.equals(this.first, q.first) && Objects.equals(this.second, q.second)
        && Objects.equals(this.third, q.third) && Objects.equals(this.fourth, q.fourth);
  }

  @Override
  public String toString() {
    return "(" + this.first + ", " + this.second + ", " + this.third + ", " + this.fourth + ")";
  }

}

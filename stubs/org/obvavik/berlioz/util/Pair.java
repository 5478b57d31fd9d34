/*
 * Stand-in for the Berlioz utility library's pair of values.
 */
package org.obvavik.berlioz.util;

/**
 * Two values kept together, such as the old and new ID of a renamed fragment.
 *
 * @param <A>    The type of the first value.
 * @param <B>    The type of the second value.
 * @param first  The first value.
 * @param second The second value.
 */
public record Pair<A, B>(A first, B second) {
}

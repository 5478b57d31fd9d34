package com.obvavik.db.util;

import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import org.jspecify.annotations.Nullable;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads and edits the labels of URIs and XLinks, stored as a comma-separated list.
 */
public final class Labels {

  private Labels() {
  }

  /**
   * @param labels a comma-separated list, may be null
   * @return the labels, trimmed, without empty ones
   */
  public static String[] toArray(@Nullable String labels) {
    if (labels == null || labels.isBlank()) return new String[0];
    // " a, b,,a " gives ["a", "b"]: values are trimmed, blanks dropped, and each duplicate kept at
    // its first position.
    return Arrays.stream(labels.split(",")).map(String::trim).filter(s -> !s.isEmpty()).distinct().toArray(String[]::new);
  }

  /**
   * @param labels labels
   * @return the labels as a comma-separated list
   */
  public static String labelsToCommaSeparated(String @Nullable [] labels) {
    if (labels == null) return "";
    // toSet trims and drops blanks and duplicates. A label that itself contains a comma reads back
    // as two labels.
    return String.join(",", toSet(labels));
  }

  /**
   * @param a labels
   * @param b other labels
   * @return {@code true} unless both hold the same labels, in any order
   */
  public static boolean labelsAreDifferent(String @Nullable [] a, String @Nullable [] b) {
    // Null equals empty. The comparison ignores order but is case-sensitive.
    return !toSet(a).equals(toSet(b));
  }

  /**
   * @param uri a URI
   * @return its labels
   */
  public static String[] getLabels(URI uri) {
    return toArray(uri.getLabels());
  }

  /**
   * @param xl an XLink
   * @return its labels
   */
  public static String[] getLabels(XLink xl) {
    return toArray(xl.getLabels());
  }

  /**
   * @param xl a comment XLink
   * @return its labels: the new style ones in the "label" entry of its properties, else those of
   *         the old labels column
   */
  public static String[] getCommentLabels(XLink xl) {
    java.util.List<String> labels = ObjectProperties.toMap(xl.getProperties()).get("label");
    // Entries of "label" may themselves be comma lists; joining and then splitting trims and
    // deduplicates them together.
    return labels == null || labels.isEmpty() ? getLabels(xl) : toArray(String.join(",", labels));
  }

  /**
   * @param uri    a URI
   * @param labels its new labels
   */
  public static void setLabels(URI uri, String @Nullable [] labels) {
    // An empty result is stored as null, never as an empty string.
    uri.setLabels(emptyToNull(labelsToCommaSeparated(labels)));
  }

  /**
   * @param xl     an XLink
   * @param labels its new labels
   */
  public static void setLabels(XLink xl, String @Nullable [] labels) {
    xl.setLabels(emptyToNull(labelsToCommaSeparated(labels)));
  }

  /**
   * @param uri    a URI
   * @param labels labels to add
   */
  public static void addLabels(URI uri, String @Nullable [] labels) {
    setLabels(uri, merge(getLabels(uri), labels, true));
  }

  /**
   * @param xl     an XLink
   * @param labels labels to add
   */
  public static void addLabels(XLink xl, String @Nullable [] labels) {
    setLabels(xl, merge(getLabels(xl), labels, true));
  }

  /**
   * @param uri    a URI
   * @param labels labels to remove
   */
  public static void removeLabels(URI uri, String @Nullable [] labels) {
    setLabels(uri, merge(getLabels(uri), labels, false));
  }

  /**
   * @param xl     an XLink
   * @param labels labels to remove
   */
  public static void removeLabels(XLink xl, String @Nullable [] labels) {
    setLabels(xl, merge(getLabels(xl), labels, false));
  }

  /**
   * Added labels go to the end and existing order is kept. Removing a label that is absent does
   * nothing.
   */
  private static String[] merge(String[] current, String @Nullable [] labels, boolean add) {
    Set<String> set = toSet(current);
    if (labels != null) {
      for (String l : labels) {
        if (l == null || l.isBlank()) continue;
        if (add) set.add(l.trim());
        else set.remove(l.trim());
      }
    }
    return set.toArray(new String[0]);
  }

  private static Set<String> toSet(String @Nullable [] labels) {
    Set<String> set = new LinkedHashSet<>();
    if (labels == null) return set;
    for (String l : labels) {
      if (l != null && !l.isBlank()) set.add(l.trim());
    }
    return set;
  }

  private static @Nullable String emptyToNull(String s) {
    return s.isEmpty() ? null : s;
  }

  /**
   * @param properties the properties of an XLink (see {@link ObjectProperties})
   * @return the labels in its "labels" property
   */
  public static java.util.List<String> getEventLabelsFromProperties(@Nullable String properties) {
    java.util.List<String> labels = new java.util.ArrayList<>();
    for (String v : ObjectProperties.toMap(properties).getOrDefault("labels", java.util.List.of())) {
      // Duplicates are removed only within one value: the values "a,b" and "b" give a, b, b.
      labels.addAll(java.util.List.of(toArray(v)));
    }
    return labels;
  }
}

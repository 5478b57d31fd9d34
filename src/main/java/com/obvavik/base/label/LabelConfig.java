package com.obvavik.base.label;

import com.obvavik.base.serial.OutputPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The labels of a template (project): for each label type, the labels that may be used.
 */
public final class LabelConfig {

  private final String owner;

  private final Map<LabelType, List<LabelInfo>> labels = new EnumMap<>(LabelType.class);

  /**
   * @param owner the template (project) the labels belong to
   */
  public LabelConfig(String owner) {
    this.owner = owner;
  }

  /**
   * @return the template (project) the labels belong to
   */
  public String getOwner() {
    return this.owner;
  }

  /**
   * @param type   a label type
   * @param labels its labels, replacing those set before
   */
  public void set(LabelType type, List<LabelInfo> labels) {
    // Copies the list, so later changes to the caller's list do not reach this config.
    this.labels.put(type, new ArrayList<>(labels));
  }

  /**
   * @param type a label type
   * @return its labels, empty if none
   */
  public List<LabelInfo> get(LabelType type) {
    // Returns the stored list for a type that was set, otherwise an immutable empty list.
    return this.labels.getOrDefault(type, List.of());
  }

  /**
   * Prints the labels of every type.
   *
   * @param out the printer
   */
  public void print(OutputPrinter out) {
    print(out, null);
  }

  /**
   * Prints the labels of the given types.
   *
   * @param out   the printer
   * @param types the types to print, null for all
   */
  public void print(OutputPrinter out, @Nullable Collection<LabelType> types) {
    out.startObject("label-config");
    out.field("owner", this.owner);
    out.startCollection("labels");
    // Labels are printed in LabelType declaration order, not the order of types. An empty types
    // collection prints no labels.
    for (LabelType type : LabelType.values()) {
      if (types != null && !types.contains(type)) continue;
      for (LabelInfo label : get(type)) {
        out.startObject("label");
        out.field("type", type.key());
        out.field("name", label.name());
        if (label.description() != null) out.field("description", label.description());
        if (label.color() != null) out.field("color", label.color());
        out.endObject();
      }
    }
    out.endCollection();
    out.endObject();
  }
}

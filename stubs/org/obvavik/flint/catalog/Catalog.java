/*
 * Stand-in for the flint indexing library: the catalog of the fields of an index.
 */
package org.obvavik.flint.catalog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Tells, for each field written to the indexes of the catalog, how it was indexed, so that queries
 * on it are made the same way (terms analysed or not, dates and numbers as ranges).
 */
public final class Catalog {

  /**
   * How the values of a field are indexed.
   */
  public enum Type {

    /** A single term, not analysed; the field can be a facet and sorted. */
    STRING,

    /** Text analysed into terms. */
    TEXT,

    /** A date and time, as milliseconds since the epoch; ranges and sorting. */
    DATE,

    /** A whole number; ranges and sorting. */
    NUMBER
  }

  private final String name;

  private final Map<String, Type> fields = new ConcurrentHashMap<>();

  /**
   * @param name the name of the catalog
   */
  public Catalog(String name) {
    this.name = name;
  }

  /**
   * @return the name of the catalog
   */
  public String name() {
    return this.name;
  }

  /**
   * Records how a field is indexed; the last definition of a field wins.
   *
   * @param field the name of the field
   * @param type  how it is indexed
   */
  public void addFieldType(String field, Type type) {
    this.fields.put(field, type);
  }

  /**
   * @param field the name of a field
   * @return how it is indexed, or null if the catalog does not know it
   */
  public @Nullable Type getType(String field) {
    return this.fields.get(field);
  }

  /**
   * @param field the name of a field
   * @return <code>true</code> if its values are analysed text (fields not in the catalog are)
   */
  public boolean isTokenized(String field) {
    Type type = this.fields.get(field);
    return type == null || type == Type.TEXT;
  }

}

/*
 * Stand-in for the flint indexing library: the catalogs in use, by name.
 */
package org.obvavik.flint.catalog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The catalogs of the indexes, by name; a catalog is made empty when first asked for.
 */
public final class Catalogs {

  private static final Map<String, Catalog> CATALOGS = new ConcurrentHashMap<>();

  private Catalogs() {
  }

  /**
   * @param name the name of a catalog
   * @return the catalog with that name
   */
  public static Catalog getCatalog(String name) {
    return CATALOGS.computeIfAbsent(name, Catalog::new);
  }

}

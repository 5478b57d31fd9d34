package com.obvavik.db;

import org.jspecify.annotations.Nullable;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A JDOQL filter with its named parameters and an optional ordering, applied to the elements of a
 * collection of a persistent object (see {@link Predicates}).
 */
public final class Predicate {

  /**
   * One entry per clause; getFilter wraps each in parentheses, so an || inside one clause cannot
   * bind to its neighbours.
   */
  private final List<String> filters = new ArrayList<>();

  /**
   * Combined predicates share this map, so a name used twice keeps the last value; Predicates
   * makes names unique for that reason.
   */
  private final Map<String, Object> parameters = new HashMap<>();

  private @Nullable String ordering;

  /**
   * @param filter     a JDOQL filter on the elements ("this" is the element), or empty for none
   * @param parameters the values of its named parameters
   */
  public Predicate(String filter, Map<String, ?> parameters) {
    // An empty filter adds no clause, so select then uses the owner filter alone.
    if (!filter.isEmpty()) this.filters.add(filter);
    this.parameters.putAll(parameters);
  }

  /**
   * Adds a predicate that the elements must also match (its ordering is kept if this has none).
   *
   * @param other the other predicate
   */
  public void addPredicate(Predicate other) {
    this.filters.addAll(other.filters);
    this.parameters.putAll(other.parameters);
    if (this.ordering == null) this.ordering = other.ordering;
  }

  /**
   * @param ordering a JDOQL ordering, for example "fragment ascending"
   */
  public void setOrdering(@Nullable String ordering) {
    this.ordering = ordering;
  }

  /**
   * @return the JDOQL filter, the clauses joined with AND
   */
  public String getFilter() {
    if (this.filters.isEmpty()) return "";
    // Example: clauses "a" and "b || c" give "(a) && (b || c)".
    return "(" + String.join(") && (", this.filters) + ")";
  }

  /**
   * @return the ordering, or null
   */
  public @Nullable String getOrdering() {
    return this.ordering;
  }

  /**
   * Selects the elements of a collection of an owner that match.
   *
   * @param owner       the persistent owner of the collection
   * @param type        the element class
   * @param ownerFilter the JDOQL filter that ties an element to the owner, as parameter ":owner"
   * @param <T>         the element class
   * @return the matching elements
   * @throws IllegalStateException if the owner is not persistent
   */
  public <T> List<T> select(Object owner, Class<T> type, String ownerFilter) {
    PersistenceManager pm = JDOHelper.getPersistenceManager(owner);
    if (pm == null) throw new IllegalStateException("Not a persistent object: " + owner);
    String filter = getFilter();
    Query<T> q = pm.newQuery(type, filter.isEmpty() ? ownerFilter : ownerFilter + " && " + filter);
    try {
      // Copied so that binding "owner" leaves this predicate unchanged; a caller parameter named
      // "owner" is overwritten.
      Map<String, Object> params = new HashMap<>(this.parameters);
      params.put("owner", owner);
      q.setNamedParameters(params);
      if (this.ordering != null) q.setOrdering(this.ordering);
      // Copied before closeAll in finally, which releases the query's results.
      return new ArrayList<>(q.executeList());
    } catch (JDOException ex) {
      throw new IllegalStateException("Unable to select " + type.getSimpleName() + ": " + ex.getMessage(), ex);
    } finally {
      q.closeAll();
    }
  }
}

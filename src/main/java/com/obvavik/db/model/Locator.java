package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.Predicate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.Element;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.Join;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import org.jspecify.annotations.Nullable;

/**
 * A fragment of a {@link URI}, that XLinks point to.
 */
@PersistenceCapable(table = "LOCATOR", detachable = "true")
public class Locator implements DBObject {

  private static final long serialVersionUID = 1L;

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "LocatorID")
  private @Nullable Long id;

  @Persistent
  @Column(name = "Fragment")
  private @Nullable String fragment;

  /**
   * The URI side owns this relation, so there is no setter here and the field is filled from that
   * side.
   */
  @Persistent(mappedBy = "locators")
  private @Nullable URI uRI;

  /**
   * LocatorForXLink.locator owns this relation, so addXLinksForLocator must set that field for the
   * link to be stored.
   */
  @Persistent(mappedBy = "locator")
  private Set<LocatorForXLink> xLinksForLocator = new HashSet<>();

  /**
   * Each element is a row (LocatorID, XLinkID) in LOCATOR_FOR_PUBLICATION.
   */
  @Persistent(table = "LOCATOR_FOR_PUBLICATION")
  @Join(column = "LocatorID")
  @Element(column = "XLinkID")
  private Set<XLink> publications = new HashSet<>();

  /**
   * Creates a new transient Locator, to be filled and then inserted.
   *
   * @param db the open database
   * @return the new object
   * @throws CreateFailedException if it cannot be created
   */
  public static Locator create(Database db) throws CreateFailedException {
    if (db.isClosed()) throw new CreateFailedException("Database is closed");
    return new Locator();
  }

  /**
   * Makes this object persistent.
   *
   * @param db the open database
   * @return the persistent object
   * @throws InsertFailedException if it cannot be inserted
   */
  public Locator insert(Database db) throws InsertFailedException {
    return Persistence.insert(db, this);
  }

  /**
   * Deletes this object from the database.
   *
   * @param db the open database
   * @throws DeleteFailedException if it cannot be deleted
   */
  public void delete(Database db) throws DeleteFailedException {
    Persistence.delete(db, this);
  }

  /**
   * @return the database identifier, null until inserted
   */
  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  /**
   * @return the fragment
   */
  public @Nullable String getFragment() {
    return this.fragment;
  }

  /**
   * @param fragment the fragment
   */
  public void setFragment(@Nullable String fragment) {
    this.fragment = fragment;
  }

  /**
   * @return the uRI
   */
  public @Nullable URI getURI() {
    return this.uRI;
  }

  /**
   * @return an iterator over the xLinksForLocator
   */
  public Iterator<LocatorForXLink> getXLinksForLocator() {
    // This iterates a copy, so changes made while iterating do not touch the persistent set. Use
    // add and remove instead.
    return new ArrayList<>(this.xLinksForLocator).iterator();
  }

  /**
   * @return a copy of the xLinksForLocator
   */
  public Collection<LocatorForXLink> getXLinksForLocatorCol() {
    return new ArrayList<>(this.xLinksForLocator);
  }

  /**
   * @param o the object to add to the xLinksForLocator
   */
  public void addXLinksForLocator(LocatorForXLink o) {
    // The owning side is set first, because without it the link would not be stored against this
    // locator.
    o.setLocator(this);
    this.xLinksForLocator.add(o);
  }

  /**
   * @param o the object to remove from the xLinksForLocator
   */
  public void removeXLinksForLocator(LocatorForXLink o) {
    // This only drops o from this set, and o keeps its locator.
    this.xLinksForLocator.remove(o);
  }

  /**
   * @return an iterator over the publications
   */
  public Iterator<XLink> getPublications() {
    return new ArrayList<>(this.publications).iterator();
  }

  /**
   * @return a copy of the publications
   */
  public Collection<XLink> getPublicationsCol() {
    return new ArrayList<>(this.publications);
  }

  /**
   * @param o the object to add to the publications
   */
  public void addPublications(XLink o) {
    // A HashSet ignores a duplicate, so adding the same XLink twice keeps one element.
    this.publications.add(o);
  }

  /**
   * @param o the object to remove from the publications
   */
  public void removePublications(XLink o) {
    this.publications.remove(o);
  }

  /**
   * @param predicate a filter (and ordering) on the links, or null for all
   * @return the links to this locator that match
   */
  public Iterator<LocatorForXLink> getXLinksForLocator(@Nullable Predicate predicate) {
    return getXLinksForLocatorCol(predicate).iterator();
  }

  /**
   * @param predicate a {@link Predicate} on the links, or null for all
   * @return the links to this locator that match
   */
  public Collection<LocatorForXLink> getXLinksForLocatorCol(@Nullable Object predicate) {
    // Anything that is not a Predicate, null included, falls back to all links. The query binds
    // this locator as :owner.
    if (predicate instanceof Predicate p) return p.select(this, LocatorForXLink.class, "this.locator == :owner");
    return getXLinksForLocatorCol();
  }

  @Override
  public String toString() {
    return "Locator[" + this.id + "]";
  }
}

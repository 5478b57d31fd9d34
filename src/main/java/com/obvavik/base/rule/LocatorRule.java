package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The rules of locators: the fragments of URIs that XLinks (edits, comments, cross-references)
 * are attached to.
 */
public final class LocatorRule {

  /** A valid fragment ID: letters, digits, '_', '-' and '.', at most 250 characters. */
  private static final Pattern FRAGMENT_ID = Pattern.compile("[A-Za-z0-9_.\\-]{1,250}");

  private LocatorRule() {
  }

  /**
   * @param fragment a fragment ID
   * @return whether it is made of letters, digits, '_', '-' and '.' (at most 250)
   */
  public static boolean isValidFragmentID(@Nullable String fragment) {
    // matches() needs the whole string to fit. Null and empty strings are invalid, as is anything
    // over 250 characters.
    return fragment != null && FRAGMENT_ID.matcher(fragment).matches();
  }

  /**
   * @param db       the database
   * @param uri      a URI
   * @param fragment a fragment ID
   * @return the locator of the fragment of the URI, created if missing
   * @throws DatabaseException if it cannot be created
   */
  public static Locator getLocatorByURIFragment(Database db, URI uri, String fragment) throws DatabaseException {
    // Reuses the URI's locator for the fragment, so each fragment has at most one locator per URI.
    for (Locator loc : uri.getLocatorsCol()) {
      if (fragment.equals(loc.getFragment())) return loc;
    }
    Locator loc = Locator.create(db);
    loc.setFragment(fragment);
    uri.addLocators(loc);
    return loc.insert(db);
  }

  /**
   * @param db    the database
   * @param xlink an XLink
   * @return the first locator the XLink is attached to, null if none
   */
  public static @Nullable Locator getLocatorByXLink(Database db, XLink xlink) {
    // Links without a locator are skipped. The first in collection order wins.
    for (LocatorForXLink lfx : xlink.getLocatorsForXLinkCol()) {
      if (lfx.getLocator() != null) return lfx.getLocator();
    }
    return null;
  }

  /**
   * Attaches an XLink to a fragment of a URI.
   *
   * @param db       the database
   * @param xlink    the XLink
   * @param uri      the URI
   * @param fragment the fragment ID
   * @param role     the role of the link (for example "source" or "target")
   * @param title    the title
   * @param label    the label, may be null
   * @return the link
   * @throws DatabaseException if it cannot be created
   */
  public static LocatorForXLink addXLinkToLocator(Database db, XLink xlink, URI uri, String fragment, @Nullable String role,
      @Nullable String title, @Nullable String label) throws DatabaseException {
    // There is no check for an existing link: attaching the same XLink twice gives two links.
    Locator loc = getLocatorByURIFragment(db, uri, fragment);
    LocatorForXLink lfx = LocatorForXLink.create(db);
    lfx.setLocator(loc);
    lfx.setXLink(xlink);
    lfx.setRole(role);
    lfx.setTitle(title);
    lfx.setLabel(label);
    lfx = lfx.insert(db);
    // Both sides get the inserted link so their loaded collections include it.
    loc.addXLinksForLocator(lfx);
    xlink.addLocatorsForXLink(lfx);
    return lfx;
  }

  /**
   * Deletes a locator of a URI with its links to XLinks.
   *
   * @param db      the database
   * @param uri     the URI
   * @param locator the locator
   * @throws DatabaseException if a deletion fails
   */
  public static void deleteLocator(Database db, URI uri, Locator locator) throws DatabaseException {
    // Iterates over a copy because the loop removes from the locator's own collection.
    for (LocatorForXLink lfx : new ArrayList<>(locator.getXLinksForLocatorCol())) {
      XLink xl = lfx.getXLink();
      // Each link is removed from both sides before it is deleted, so no loaded collection keeps a
      // deleted link.
      if (xl != null) xl.removeLocatorsForXLink(lfx);
      locator.removeXLinksForLocator(lfx);
      lfx.delete(db);
    }
    // The links go first, so no link refers to the locator when it is deleted.
    uri.removeLocators(locator);
    locator.delete(db);
  }
}

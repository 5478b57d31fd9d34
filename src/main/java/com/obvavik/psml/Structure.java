package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Some methods for manipulating URI structures in ObvaVik.
 *
 */
public final class Structure {

  /**
   * Constructor
   */
  private Structure(){
  }

  /**
   * Creates a structure XLink for a URI with a specified list of fragments.
   *
   * @param structureXML The structure XML for the document
   * @param uri          The URI of the document to create a structure XLink for.
   * @param group        The group to create the XLink in.
   * @param author       The member that is creating the XLink
   * @param creationDate The date for the XLink to be created.
   * @param contentTitle The title to give the content of the structure XLink.
   * @param database     A database connection to use
   *
   * @throws DatabaseException If there was a database error creating the structure XLink.
   */
  public static void createStructureXLink (String structureXML, URI uri, Group group, Member author, Date creationDate, String contentTitle, Database database) throws DatabaseException {
    Structure.createStructureXLink(structureXML, uri, group, author, creationDate, contentTitle, false, database);
  }

  /**
   * Creates a structure XLink for a URI with a specified list of fragments.
   *
   * @param structureXML The structure XML for the document
   * @param uri          The URI of the document to create a structure XLink for.
   * @param group        The group to create the XLink in.
   * @param author       The member that is creating the XLink
   * @param creationDate The date for the XLink to be created.
   * @param contentTitle The title to give the content of the structure XLink.
   * @param statusNew    If the structure XLink to be created should have a status of <code>Documentation-New</code>
   * @param database     A database connection to use
   *
   * @throws DatabaseException If there was a database error creating the struture XLink.
   */
  public static void createStructureXLink (String structureXML, URI uri, Group group, Member author, Date creationDate, String contentTitle, boolean statusNew, Database database) throws DatabaseException {

    // Get the current structure XLink and set it to be a documentation-old if it exists
    XLink structure = DatabaseQuery.getXLinkURIStructure(database, uri, group, null);
    if (structure != null){
      structure.setStatus("Documentation-Old");
    }

    // Create the new structure XLink
    XLinkRule.createStructureXLink(uri, group, database, structureXML, author, creationDate, contentTitle, statusNew);
  }

  /**
   * Adds a fragment with all of it's children to a document's URI structure
   *
   * @param fragDetails   The details of the fragment being inserted
   * @param prepend       If the fragment is to be prepended to a section, or if the fragment is to be added
   *                      at the end
   * @param structure     The current structure XLink
   * @param uri           The URI of the document
   * @param group         The group to create the XLink in.
   * @param author        The member that is creating the XLink
   * @param database      A database connection to use
   *
   * @return If the fragment was added.
   *
   * @throws FoundationException If there was an error creating the structure
   * @throws DatabaseException     If there was a database error creating the struture XLink.
   */
  public static boolean addFragmentToStructureXLink (MoveDetails fragDetails, boolean prepend, @Nullable XLink structure, URI uri, Group group, Member author, Database database) throws FoundationException, DatabaseException {

    // Get the structure content
    InputStream content = getStructureContent(structure, uri, group, database);

    // Create the XML handler
    XMLStringWriter xmlStructure = new XMLStringWriter(XML.NamespaceAware.No);
    StructureHandler screator = new StructureHandler(xmlStructure);

    // The handler only records the insertion target here; nothing is written until the parse below
    // drives the SAX callbacks, so this must be set before parsing.
    screator.addNewFragment(fragDetails.fragmentId, fragDetails.sectionId, prepend, fragDetails.afterfragment, fragDetails.beforefragment);

    List<String> errors = new ArrayList<>();
    XMLHelpers.parse(content, screator, errors, null);

    // A missing target returns false before parse errors are checked, so a failed insertion never
    // throws even when the parse reported errors, and no XLink is changed.
    if(!screator.wasFragmentAdded()) return false;

    // Errors are joined one per line; any error aborts before the old structure is marked old, so
    // a failed parse leaves the current structure untouched.
    if(!errors.isEmpty()){
      StringBuilder err = new StringBuilder();
      for (String e : errors) {
        err.append(e).append("\n");
      }
      throw new FoundationException("Failed to create URI structure: " + err);
    }

    // Set the old structure to have a status of Documenation-Old if there was a structure
    if(structure  != null){
      structure.setStatus("Documentation-Old");
    }

    // Create the new structure XLink
    XLinkRule.createStructureXLink(uri, group, database, xmlStructure.toString(), author, null, "Fragment Add");
    return true;
  }

  /**
   * Cancels the last change to a URI Structure.
   * <p>
   * This method removes the latest 'Documentation-Current' XLink to the uri from the given group and sets the
   * status of the previous one to null so that it becomes the new 'Documentation-Current' XLink.
   *
   * @param uri     The uri to cancel the last structure chnage for.
   * @param group   The group that contains the uri
   * @param database A database connection to use
   *
   * @throws DatabaseException If there was a database error removing the XLink or setting the status of the old one to current.
   */
  public static void cancelLatestStructureChange(URI uri, Group group, Database database) throws DatabaseException {

    // Get the latest and second to latest Documentation-Current XLinks
    XLink current = DatabaseQuery.getXLinkURIStructure(database, uri, group, null);
    // Both XLinks must exist; with only one structure there is nothing to roll back to, so the
    // call does nothing.
    XLink previous = DatabaseQuery.getXLinkPreviousURIStructure(database, uri, group);

    if(current != null && previous != null) {
      // Change the status of the previous Documentation-Current XLink and delete the latest one.
      previous.setStatus(null);
      // The previous XLink's status is reset before the latest is deleted; a failure in between
      // leaves the latest one still in place.
      current.delete(database);
    }
  }

  /**
   * Moves a fragment within a document's URI structure
   *
   * @param structure   The current structure XLink
   * @param moveDetails The details of the fragment being moved
   * @param uri         The URI of the document
   * @param group       The group to create the XLink in.
   * @param author      The member that is creating the XLink
   * @param database    A database connection to use
   *
   * @throws FoundationException If there was an error creating the structure
   * @throws DatabaseException   If there was a database error creating the struture XLink.
   */
  public static MoveResult moveFragment(@Nullable XLink structure, MoveDetails moveDetails, URI uri, Group group, Member author, Database database) throws FoundationException, DatabaseException {

    // Get the move details
    final String fragment = moveDetails.fragmentId;
    final String section = moveDetails.sectionId;
    final String afterfragment = moveDetails.afterfragment;
    final String beforefragment = moveDetails.beforefragment;

    // Get the structure content
    InputStream content = getStructureContent(structure, uri, group, database);

    // Create the XML handler
    XMLStringWriter xmlStructure = new XMLStringWriter(XML.NamespaceAware.No);
    StructureHandler screator = new StructureHandler(xmlStructure);

    // Check, remove and add all act in the same single parse: the old occurrence is skipped while
    // the new reference is written at the target, so a move never duplicates the fragment.
    screator.checkFragment(fragment);
    screator.removeFragment(fragment);
    screator.addNewFragment(fragment, section, false, afterfragment, beforefragment);

    List<String> errors = new ArrayList<>();
    XMLHelpers.parse(content, screator, errors, null);

    // Both flags come from the same parse, so a missing fragment still produces a fully rewritten
    // structure that is then discarded by the early returns below.
    final boolean fragmentExists = screator.wasFragmentFound();
    final boolean fragmentInserted = screator.wasFragmentAdded();

    // Neither the fragment nor the target location was found
    if (!fragmentExists && !fragmentInserted) {
      return MoveResult.FRAG_AND_TARGET_NOT_FOUND;
    }

    // The fragment could be inserted but it does not exist in the structure
    if (!fragmentExists) {
      return MoveResult.FRAG_NOT_FOUND;
    }

    // The fragment exists but the target location was not found
    if (!fragmentInserted) {
      return MoveResult.TARGET_NOT_FOUND;
    }

    // Parse errors are checked only after a successful find and insert, so a not-found result is
    // returned even when the content failed to parse.
    if(!errors.isEmpty()){
      StringBuilder err = new StringBuilder();
      for (String e : errors) {
        err.append(e).append("\n");
      }
      throw new FoundationException("Failed to create URI structure: " + err.toString());
    }

    // Set the old structure to have a status of Documenation-Old if there was a structure
    if(structure != null){
      structure.setStatus("Documentation-Old");
    }

    // Create the new structure XLink
    XLinkRule.createStructureXLink(uri, group, database, xmlStructure.toString(), author, null, "Fragment Move");

    return MoveResult.SUCCESS;
  }

  /**
   * Outcome of moveFragment; only SUCCESS means a new structure XLink was created.
   */
  public enum MoveResult {
    /**
     * The fragment was moved to the new location.
     */
    SUCCESS,
    /**
     * The fragment was not found.
     */
    FRAG_NOT_FOUND,
    /**
     * The target was not found, nothing was done.
     */
    TARGET_NOT_FOUND,
    /**
     * Neither the fragment nor the target was found, nothing was done.
     */
    FRAG_AND_TARGET_NOT_FOUND;
  }

  /**
   * Checks if the structure for a document has a fragment with a given id.
   *
   * @param fragment  The fragment id to check for.
   * @param structure The current structure for a document
   * @param uri       The URI of the document to check.
   * @param group     The group the document is in.
   * @param database  The database to check in.
   *
   * @return True if the fragment exists; false if not
   *
   * @throws FoundationException If there was an error checking the structure.
   */
  public static boolean structureHasFragment(String fragment, @Nullable XLink structure, URI uri, Group group, Database database) throws FoundationException {

    // Get the latest content for the structure
    InputStream content = getStructureContent(structure, uri, group, database);

    XMLStringWriter xmlStructure = new XMLStringWriter(XML.NamespaceAware.No);
    StructureHandler verifier = new StructureHandler(xmlStructure);
    verifier.checkFragment(fragment);

    List<String> errors = new ArrayList<>();
    XMLHelpers.parse(content, verifier, errors, null);

    // Parse errors are collected but ignored, so unreadable content reads as the fragment being
    // absent.
    return verifier.wasFragmentFound();
  }

  /**
   * Finds the most recent location of a deleted fragment in a given group.
   * <p>
   * Note that the fragment must not exist in the latest Documentation-Current structure xlink. If it does exist, a new
   * MoveDetails object is returned with nothing but the fragment id set.
   *
   * @param fragment The fragment id
   * @param uri      The documents URI
   * @param group    The group that contains the document
   * @param original A boolean indicating if the oldest or newest location of the fragment is returned.
   * @param database A database connection to use.
   *
   * @return A MoveDetails object with the information for moving the fragment to its most recent location.
   *
   * @throws FoundationException If there was an error parsing the structure content
   * @throws DatabaseException   If there was an error retrieving the structure XLinks
   */
  public static MoveDetails findDeletedFragmentLocation(String fragment, URI uri, Group group, boolean original, Database database) throws FoundationException, DatabaseException {

    // Get all the structure XLinks
    List<XLink> structures = DatabaseQuery.getXLinksURIStructure(database, uri, group);

    // Go to the last structure XLink in the list
    ListIterator<XLink> structurei = structures.listIterator(structures.size());

    // If there are no structures, return empty MoveDetails object
    if(!structurei.hasPrevious()) return new MoveDetails(fragment);

    // Get the latest structure
    XLink structure = structurei.previous();

    // Get the fragment's section ID and ID's of all fragments in the section
    InputStream content = getStructureContent(structure, uri, group, database);
    StructureHandler handler = new StructureHandler(new XMLStringWriter(XML.NamespaceAware.No));
    handler.checkFragment(fragment);

    List<String> errors = new ArrayList<>();
    XMLHelpers.parse(content, handler, errors, null);

    // If the fragment still exists in the latest structure, return a MoveDetails object with only the fragment ID set
    if(handler.wasFragmentFound()) return new MoveDetails(fragment);

    Map<String, List<String>> currentSectionFragments = handler.getSectionFragments();

    // If the oldest location is wanted, only check the first structure
    if(original) structurei = structures.listIterator(1);

    // Step towards the first structure XLink
    while(structurei.hasPrevious()) {

      // In newest-first mode the first step revisits the latest structure, which does not contain
      // the fragment at this point.
      structure = structurei.previous();

      content = getStructureContent(structure, uri, group, database);
      handler = new StructureHandler(new XMLStringWriter(XML.NamespaceAware.No));
      handler.checkFragment(fragment);

      errors = new ArrayList<>();
      XMLHelpers.parse(content, handler, errors, null);

      String sectionid = handler.getFragmentSectionID();

      // If the fragment was not in that structure XLink, continue to the previous structure
      if(sectionid == null) continue;

      // Fragment order is document order within the section as seen by the handler.
      List<String> fragments = handler.getSectionFragments().get(sectionid);
      List<String> currentfragments = currentSectionFragments.get(sectionid);

      // If the section no longer exists, return a MoveDetails object with only the fragment ID set
      if(currentfragments == null) return new MoveDetails(fragment);

      // Get the location in the section of the fragment
      ListIterator<String> fragmenti = fragments.listIterator(fragments.size());

      boolean foundDeleted = false;

      // Walking the old section backwards, the first id seen after passing the fragment is its
      // nearest earlier neighbour; it is used only if it still exists now. Example: old [a, b, x,
      // c], current [a, c] gives afterFragment a, since b is skipped.
      while(fragmenti.hasPrevious()) {

        String id = fragmenti.previous();

        if(fragment.equals(id)) {
          foundDeleted = true;
          continue;
        }

        if(foundDeleted && currentfragments.contains(id)) {
          return new MoveDetails(fragment).afterFragment(id);
        }
      }

      // If the fragment is the first in the section, return a MoveDetails object with the section ID set
      return new MoveDetails(fragment).section(sectionid);
    }

    // Reached only when no structure ever contained the fragment.
    return new MoveDetails(fragment);
  }

  /**
   * Removes a fragment with all of it's children to a document's URI structure.
   * <p>
   * NOTE: This will not delete the fragment from the URI.
   *
   * @param fragment The fragment being deleted
   * @param uri      The URI of the document
   * @param group    The group to create the XLink in.
   * @param author   The member that is creating the XLink
   * @param db       A database connection to use
   *
   * @throws FoundationException If there was an error creating the structure
   * @throws DatabaseException     If there was a database error creating the struture XLink.
   */
  public static void removeFragmentFromStructureXLink (String fragment, URI uri, Group group, Member author, Database db) throws FoundationException, DatabaseException {

    //Get the current structure XLink
    XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);

    // Get the structure content
    InputStream content = getStructureContent(structure, uri, group, db);

    // Create the XML handler
    XMLStringWriter xmlStructure = new XMLStringWriter(XML.NamespaceAware.No);
    StructureHandler screator = new StructureHandler(xmlStructure);

    screator.removeFragment(fragment);

    List<String> errors = new ArrayList<>();
    XMLHelpers.parse(content, screator, errors, null);

    if(!errors.isEmpty()){
      StringBuilder err = new StringBuilder();
      for (String e : errors) {
        err.append(e).append("\n");
      }
      throw new FoundationException("Failed to create URI structure: " + err.toString());
    }

    // Set the old structure to have a status of Documenation-Old if there was a structure
    if(structure  != null){
      structure.setStatus("Documentation-Old");
    }

    // Create the new structure XLink
    XLinkRule.createStructureXLink(uri, group, db, xmlStructure.toString(), author, null, "Fragment Remove");
  }

  /**
   * Returns the content of a structure XLink or, if no structure XLink exists,
   * the content of the document.
   *
   * @param structure The structure to get the content of
   * @param uri       The URI of the document to get the content of
   * @param grp       The group to get the content in
   * @param db        A database connection to use.
   *
   * @return The content of the structure as an input stream
   *
   * @throws URIException If there is a problem retrieving the document content.
   */
  static InputStream getStructureContent(@Nullable XLink structure, URI uri, Group grp, Database db) throws URIException {

    // There is structure already, just use that XLink
    if(structure != null){
      // Only the first content of the XLink is read, as UTF-8.
      return new ByteArrayInputStream(structure.getContents().next().getData().getBytes(StandardCharsets.UTF_8));
    }

    // Return the expected content
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), grp.getName());
    // Without a structure XLink the document content itself is parsed, so the first structure is
    // built from the document.
    return resolver.getContent(db);
  }

  /**
   * A handler for creating document structures if they are out of date
   * <p>
   * For each section:
   * (a) it adds the fragments
   * (b) it adds the "toc" element
   */
  public static class StructureHandler extends DefaultHandler {

    /**
     * The document element.
     */
    private static final String DOCUMENT_ELEMENT = "document";

    /**
     * The section element.
     */
    private static final String SECTION_ELEMENT = "section";

    /**
     * The name of the attribute 'id'.
     */
    private static final String ID_ATTRIBUTE = "id";

    /**
     * The XML writer to output the structure to.
     */
    private final XMLWriter xml;

    /**
     * The fragment to remove if there is one.
     */
    private @Nullable String fragmentToRemove = null;

    /**
     * The fragment to check the existence of if there is one.
     */
    private @Nullable String fragmentToCheck = null;

    /**
     * If the fragment was found
     */
    private boolean fragmentToCheckFound = false;

    /**
     * The new fragment to add.
     */
    private @Nullable String newFragment = null;

    /**
     * The ID of the section to add the fragment to.
     */
    private @Nullable String sectionID = null;

    /**
     * Whether the fragment is to be prepended to the section
     */
    private boolean prependToSection = false;

    /**
     * The current section's ID.
     */
    private @Nullable String currentSectionID = null;

    /**
     * The section ID that contains the fragment to check for.
     */
    private @Nullable String fragmentSectionID = null;

    /**
     * If there is a fragment to add, where to add it after.
     */
    private @Nullable String afterFragment = null;

    /**
     * If there is a fragment to add, where to add it before.
     */
    private @Nullable String beforeFragment = null;

    /**
     * Whether in the correct section for a fragment to be added.
     */
    private boolean inCorrectSection = false;

    /**
     * Whether in a section title.
     */
    private boolean inSectionTitle = false;

    /**
     * Whether the fragment has been added.
     */
    private boolean fragmentAdded = false;

    /**
     * Whether a section element still needs to be closed.
     */
    private boolean closeSection = false;

    /**
     * Whether to add a TOC.
     */
    private boolean addTOC = false;

    /**
     * A Deque holding the parent elements.
     */
    private final Deque<String> elements = new ArrayDeque<>();

    /**
     * A map of the fragments contained in all sections.
     */
    private final Map<String, List<String>> sectionFragments = new HashMap<>();

    /**
     * Create a new StructureHandler that will write the output to the given XML writer.
     *
     * @param output The XML writer to write the structure to.
     */
    public StructureHandler(XMLWriter output) {
      // One handler instance holds per-parse state and must be used for a single parse only.
      this.xml = output;
    }

    /**
     * Sets the fragment to add, the section to add it to and whether to prepend
     * or append to the section.
     *
     * @param frag       The fragment ID to add.
     * @param sectionid  The section ID to add it to if it is to be prepended or appended in a section.
     * @param prepend    If the fragment should be prepended to the section.
     * @param after      If not null, the fragment to insert after
     * @param before     If not null, the fragment to insert before
     */
    public void addNewFragment(String frag, @Nullable String sectionid, boolean prepend, @Nullable String after, @Nullable String before) {
      this.newFragment = frag;
      // An after or before fragment takes precedence over the section id, and after takes
      // precedence over before, so at most one placement mode is active.
      this.sectionID = after == null && before == null ? sectionid : null;
      this.prependToSection = prepend;
      this.afterFragment = after;
      this.beforeFragment = after != null ? null : before;
    }

    /**
     * Sets the fragment to remove from the structure.
     *
     * @param frag The fragment ID to remove.
     */
    public void removeFragment(String frag) {
      this.fragmentToRemove = frag;
    }

    /**
     * Sets the fragment to check for in the structure.
     *
     * @param frag The fragment ID to check for.
     */
    public void checkFragment(String frag) {
      this.fragmentToCheck = frag;
    }

    /**
     * Output is written one element late: a closed section and a pending toc are only emitted when
     * the next start tag is seen, so a new fragment can still be appended at the end of a section.
     */
    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {

      //Check previous elements
      String dad = this.elements.isEmpty() ? null : this.elements.peek();

      // Is the current element a new section?
      boolean isSection = SECTION_ELEMENT.equals(lName) && DOCUMENT_ELEMENT.equals(dad);

      this.inSectionTitle = "title".equals(lName) && SECTION_ELEMENT.equals(dad);

      // Is the current element a fragment inside a section?
      boolean isFragment = SECTION_ELEMENT.equals(dad) && (PSMLContentUtils.isFragmentElement(lName) || "fragment-ref".equals(lName));

      // Is the current element a toc element?
      boolean isTOC = "toc".equals(lName) && DOCUMENT_ELEMENT.equals(dad);

      // A toc directly after a section keeps the section open here; the toc is written on the
      // following element, after the section closes.
      if(this.closeSection && !isTOC) {
        try {
          this.xml.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to close section", ex);
        }
        this.closeSection = false;
      }

      if(this.addTOC) {
        try {
          this.xml.emptyElement("toc");
        } catch (IOException ex) {
          throw new SAXException("Failed to add TOC", ex);
        }
        this.addTOC = false;
      }

      //Get the id attribute
      String id = atts.getValue(ID_ATTRIBUTE);

      // Check if the current section is the correct section for the current fragment
      if(isSection) {
        this.inCorrectSection = this.sectionID != null && this.sectionID.equals(id);
        this.currentSectionID = id;

        // Start a new list of fragments for this section
        this.sectionFragments.put(id, new ArrayList<String>());
      }

      if(isFragment) {
        List<String> fragments = this.sectionFragments.get(this.currentSectionID);
        if (fragments != null) {
          // Fragments seen before any section have no list and are not recorded.
          fragments.add(id);
        }
      }

      // If the fragment needs to be added and this fragment is the fragment to insert before or the fragment is the first in the section and we need to prepend
      if(isFragment && ((id != null && id.equals(this.beforeFragment)) || (this.prependToSection && this.inCorrectSection && !this.fragmentAdded))) {
        //If the new fragment needs to be here and hasn't been added, add it.
        newFragment();
      }

      try {
        if(isFragment && this.fragmentToCheck != null && this.fragmentToCheck.equals(id)){
          this.fragmentToCheckFound = true;
          this.fragmentSectionID = this.currentSectionID;
        }

        if(isTOC) {
          this.addTOC = true;
        }
        //Don't add any existing instances of the fragment
        else if(isFragment && (this.fragmentToRemove == null || !this.fragmentToRemove.equals(id))) {
          this.xml.openElement("fragment-ref");
          if(id != null) {
            this.xml.attribute(ID_ATTRIBUTE, id);
          }
          this.xml.closeElement();
        }
        // Don't output the content of sections
        else if(DOCUMENT_ELEMENT.equals(lName) || isSection || inSectionTitle){
          this.xml.openElement(lName);

          for(int i = 0; i < atts.getLength(); i++) {
            this.xml.attribute(atts.getLocalName(i), atts.getValue(i));
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element " + lName, ex);
      }

      // If the fragment to be inserted should be after the current element
      if(isFragment && id != null && id.equals(this.afterFragment)) {
        newFragment();
      }

      this.elements.push(lName);
    }

    @Override
    public void endElement(String uri, String lName, String qName) throws SAXException {
      //Get the element off the stack
      this.elements.pop();
      String dad = this.elements.isEmpty() ? null : this.elements.peek();

      //Check if its the end of a new fragment insertion.
      boolean isSection = SECTION_ELEMENT.equals(lName) && DOCUMENT_ELEMENT.equals(dad);
      boolean isSectionTitle = "title".equals(lName) && SECTION_ELEMENT.equals(dad);

      // Appending to the matching section happens at its end tag, before the closing tag itself,
      // which is deferred by closeSection.
      if(isSection && this.inCorrectSection && !this.fragmentAdded){
        //The new fragment has not been added yet, but it is the correct section to be in, so lets add it.
        newFragment();
      }

      if(DOCUMENT_ELEMENT.equals(lName) || isSectionTitle) {
        try {
          // If the fragment has to be the last fragment in the document
          if(DOCUMENT_ELEMENT.equals(lName) && this.sectionID == null && this.afterFragment == null && this.beforeFragment == null && this.newFragment != null && this.closeSection) {
            newFragment();
          }

          if(this.closeSection) {
            this.xml.closeElement();
            this.closeSection = false;
          }

          if(addTOC){
            this.xml.emptyElement("toc");
            this.addTOC = false;
          }

          this.xml.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to close element " + lName, ex);
        }
      }
      else if(isSection) this.closeSection = true;

      // Lets the text inside a section title be copied by characters.
      this.inSectionTitle = isSectionTitle;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if(this.inSectionTitle){
        try {
          this.xml.writeText(ch, start, length);
        } catch (IOException ex) {
          throw new SAXException("Failed to write text", ex);
        }
      }
    }

    /**
     * Writes the new fragment reference to the psml
     *
     * @throws SAXException If there is an error writing to the psml
     */
    private void newFragment() throws SAXException {

      try {
        this.xml.openElement("fragment-ref");
        this.xml.attribute(ID_ATTRIBUTE, this.newFragment);
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to output new fragment", ex);
      }

      this.fragmentAdded = true;
    }

    /**
     * @return If the new fragment was added to the structure.
     */
    public boolean wasFragmentAdded() {
      return this.fragmentAdded;
    }

    /**
     * @return If the fragment to check for was found in the structure.
     */
    public boolean wasFragmentFound() {
      return this.fragmentToCheckFound;
    }

    /**
     * @return The ID of the section that the fragment to check for is in.
     */
    public @Nullable String getFragmentSectionID() {
      return this.fragmentSectionID;
    }

    /**
     * @return The map of fragment id's contained in each section ID's
     */
    public Map<String, List<String>> getSectionFragments() {
      return this.sectionFragments;
    }
  }

  /**
   * An object with details about a fragments location or location to be moved to in a URI's structure.
   */
  public static class MoveDetails {
    /** The ID of the fragment */
    private final String fragmentId;
    /** The ID of the section to move the fragment to */
    private @Nullable String sectionId;
    /** If there is one, the ID of the fragment to insert after */
    private @Nullable String afterfragment;
    /** If there is one, the ID of the fragment to insert before */
    private @Nullable String beforefragment;

    /**
     * Creates a new MoveDetails object with a given fragment to be moved.
     *
     * @param fragmentId The ID of the fragment to be moved
     */
    MoveDetails(String fragmentId) {
      this.fragmentId = fragmentId;
    }

    MoveDetails(String fragmentId, @Nullable String sectionId, @Nullable String afterfragment, @Nullable String beforefragment) {
      this.fragmentId = fragmentId;
      this.sectionId = sectionId;
      this.afterfragment = afterfragment;
      this.beforefragment = beforefragment;
    }

    /**
     * Sets the ID of the section to move the fragment to.
     *
     * @param section The ID of the section to move the fragment to.
     *
     * @return The MoveDetails object with the section ID set.
     */
    public MoveDetails section(@Nullable String section) {
      this.sectionId = section;
      return this;
    }

    /**
     * Sets the ID of the fragment to insert the specified fragment after.
     *
     * @param afterfragment The ID of the fragment to insert the specified fragment after.
     *
     * @return The MoveDetails object with the fragment ID set.
     */
    public MoveDetails afterFragment(@Nullable String afterfragment) {
      this.afterfragment = afterfragment;
      return this;
    }

    /**
     * Sets the ID of the fragment to insert the specified fragment before.
     *
     * @param beforefragment The ID of the fragment to insert the specified fragment before.
     *
     * @return The MoveDetails object with the fragment ID set.
     */
    public MoveDetails beforeFragment(@Nullable String beforefragment) {
      this.beforefragment = beforefragment;
      return this;
    }
  }

}

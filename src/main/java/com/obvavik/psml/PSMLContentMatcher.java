package com.obvavik.psml;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.util.ContentMatcher;
import com.obvavik.util.MatchOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.jspecify.annotations.Nullable;

/**
 * Content matcher for PSML.
 *
 */
public final class PSMLContentMatcher {

  /**
   * The search term
   */
  private final String term;

  /**
   * Types of blocks.
   */
  private enum PSMLBlock {
    BLOCK, PARA, CELL, VALUE, PROPERTY, HEADING, LIST_ITEM
  }

  /**
   * Document statuses for which the document is locked.
   */
  private List<String> lockedStatuses = Collections.emptyList();

  /**
   * Options for matching.
   */
  MatchOptions options = MatchOptions.exactMatch();

  /**
   * Creates a new Content matcher
   */
  public PSMLContentMatcher(String term) {
    this.term = term;
  }

  /**
   * Sets the options for the matcher.
   *
   * @param options the options
   */
  public void setOptions(MatchOptions options) {
    this.options = options;
  }

  /**
   * Processes a single file.
   *
   * @param db    the database.
   * @param group the group the URI belongs to
   * @param uri   the item to process.
   * @return a list of matches
   * @throws URIException if cannot load content
   */
  public List<PSMLContentMatch> listMatches(Database db, Group group, URI uri) throws URIException, IOException {
    DocumentContentResolver resolve = new DocumentContentResolver(uri.getId(), group.getName());
    resolve.setPSMLFormat(true);
    try (InputStream content = resolve.getContent(db)) {
      return listMatches(content, uri.getId());
    }
  }

  /**
   * Loads list of locked statuses.
   *
   * @param db    the database connection
   * @param group the group to query for
   */
  public void loadLockStatuses(Database db, Group group) {
    try {
      Properties properties = GroupProperties.get(db, group);
      String statuses = properties.getProperty("documentStatusLocked", "");
      // If the property is missing, splitting "" gives a list that holds one empty string. A
      // document whose status is an empty string would then count as locked.
      lockedStatuses = Arrays.stream(statuses.split(",")).toList();
    } catch (QueryFailedException | IOException ex) {
      // ignore
      lockedStatuses = Collections.emptyList();
    }
  }

  /**
   * Processes a single file.
   *
   * @param content the PSML content.
   * @param uriid   the uri id
   * @return a list of matches
   */
  public List<PSMLContentMatch> listMatches(InputStream content, long uriid) {
    List<PSMLContentMatch> matches = new ArrayList<>();
    collectMatches(content, uriid, matches);
    return matches;
  }

  /**
   * Find all matches in XML stream
   *
   * @param content The XML input stream to parse and search
   * @param uriid   The uriid the content belongs to
   * @param matches The list of matches to add to
   */
  private void collectMatches(InputStream content, long uriid, List<PSMLContentMatch> matches) {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Coalescing merges adjacent text and CDATA into one characters event. The offsets counted in
    // findLocations and in mark then line up event for event over the same list.
    factory.setProperty(XMLInputFactory.IS_COALESCING, true);
    factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
    // External entities are not resolved, so the parsed PSML cannot pull in outside files.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);

    ContentMatcher matcher = new ContentMatcher(term, options);

    try {
      XMLEventReader xml = factory.createXMLEventReader(content);
      List<XMLEvent> events = new ArrayList<>();
      Map<String, String> lastModified = new HashMap<>();
      boolean inFragment = false;
      boolean readonlyDocument = false;
      boolean readonlySection = false;
      String fragmentId = null;
      while (xml.hasNext()) {
        XMLEvent event = xml.nextEvent();

        if (event.isStartElement()) {
          StartElement start = event.asStartElement();
          if (isElement(start.getName(), "locator")) {
            String fragment = getAttribute(start, "fragment");
            String modified = getAttribute(start, "modified");
            // Locators come before their fragments, so the modified date is already known when the
            // fragment closes. A locator with no fragment attribute is stored under a null key.
            lastModified.put(fragment, modified);
          } else if (isElement(start.getName(), "fragment")) {
            inFragment = true;
            fragmentId = getAttribute(event.asStartElement(), "id");
          } else if (isElement(start.getName(), "section")) {
            // Sections are not nested, so leaving any section clears this flag again.
            readonlySection = "false".equals(getAttribute(event.asStartElement(), "edit"));
          } else if (isElement(start.getName(), "document")) {
            String status = getAttribute(event.asStartElement(), "status");
            // The lock statuses come from loadLockStatuses. Without that call the list is empty
            // and only edit="false" can make the document read-only.
            boolean isLocked = status != null && this.lockedStatuses.contains(status);
            boolean isReadonly = "false".equals(getAttribute(event.asStartElement(), "edit"));
            readonlyDocument = isReadonly || isLocked;
          }
        } else if (event.isEndElement()) {
          if (isElement(event.asEndElement().getName(), "fragment")) {
            inFragment = false;
            // The end tag is added by hand because inFragment is already false when the check at
            // the bottom runs. Without it, mark would be left with an unclosed fragment element.
            events.add(event);
            PSMLContentMatch match = processFragment(events, matcher, uriid, fragmentId);
            if (match != null) {
              match.setModified(lastModified.get(fragmentId));
              if (readonlyDocument || readonlySection) {
                match.setEditable(false);
              }
              matches.add(match);
            }
            // Clearing the list after each fragment keeps events from one fragment out of the
            // next.
            events.clear();
          } else if (isElement(event.asEndElement().getName(), "section")) {
            readonlySection = false;
          }
        }

        // The fragment start tag itself is added here because inFragment was set just above.
        if (inFragment) {
          events.add(event);
        }
      }
    } catch (XMLStreamException ex) {
      // Nothing
    }
  }

  /**
   * Returns the type of element.
   *
   * @param name the name of the element.
   * @return value block
   */
  private static PSMLBlock getBlock(QName name, PSMLBlock current) {
    if ("block".equals(name.getLocalPart()))
      return PSMLBlock.BLOCK;
    if ("para".equals(name.getLocalPart()))
      return PSMLBlock.PARA;
    if ("cell".equals(name.getLocalPart()))
      return PSMLBlock.CELL;
    if ("heading".equals(name.getLocalPart()))
      return PSMLBlock.HEADING;
    if ("item".equals(name.getLocalPart()))
      return PSMLBlock.LIST_ITEM;
    if ("value".equals(name.getLocalPart()))
      return PSMLBlock.VALUE;
    return current;
  }

  /**
   * Checks if element's name matches local name.
   *
   * @param name      the name
   * @param localName the local name to check
   * @return true if matches, false otherwise
   */
  private boolean isElement(QName name, String localName) {
    return localName.equals(name.getLocalPart());
  }

  /**
   * Returns the type of element.
   *
   * @param name the name of the element.
   * @return value block
   */
  private static PSMLBlock getBlock(QName name) {
    return getBlock(name, null);
  }

  /**
   * Returns the attribute value on given element.
   *
   * @param element the element
   * @param localName the attribute name
   * @return value if found, null otherwise
   */
  private static @Nullable String getAttribute(StartElement element, String localName) {
    Attribute attribute = element.getAttributeByName(new QName(localName));
    return attribute != null ? attribute.getValue() : null;
  }

  /**
   * Processes a fragment and returns the match if applicable.
   *
   * @param events   the fragment's events
   * @param matcher  the matcher to find matches
   * @param uriid    the uriid
   * @param fragment the fragment id
   * @return the match if any or null otherwise
   */
  private @Nullable PSMLContentMatch processFragment(List<XMLEvent> events, ContentMatcher matcher,
      long uriid,
      String fragment) throws XMLStreamException {
    List<String> extracts = new ArrayList<>();
    List<ContentMatcher.MatchLocation> locations = findLocations(events, matcher, extracts);
    if (!locations.isEmpty()) {
      String content = mark(events, locations);
      return new PSMLContentMatch(uriid, fragment, content, locations.size(), extracts);
    }
    return null;
  }

  /**
   * Find all match locations in events
   *
   * @param events   List of XML matches to search
   * @param matcher  The matcher to use
   * @param extracts The list of extracts to add to
   * @return The list of locations where a match was found.
   */
  private List<ContentMatcher.MatchLocation> findLocations(List<XMLEvent> events, ContentMatcher matcher,
      List<String> extracts) {
    PSMLBlock current = null;
    StringBuilder buffer = new StringBuilder();
    List<ContentMatcher.MatchLocation> locations = new ArrayList<>();
    int offset = 0;
    for (XMLEvent event : events) {
      if (event.isStartElement()) {
        StartElement start = event.asStartElement();
        // Entering a nested block replaces the outer block type. The text is then flushed when the
        // inner block ends, and outer text after that point counts only as offset.
        current = getBlock(start.getName(), current);
      } else if (event.isCharacters()) {
        String text = event.asCharacters().getData();
        if (current != null) {
          buffer.append(text);
        } else {
          // Text outside any block is not searched, but its length still moves the offset. This
          // keeps locations in line with the character positions used by mark.
          offset += text.length();
        }
      } else if (event.isEndElement()) {
        EndElement end = event.asEndElement();
        // A block ends only on an end tag of the same block kind, so for example a para end inside
        // a cell leaves the cell open.
        if (current == getBlock(end.getName())) {
          // End of block, process
          String text = buffer.toString();
          current = null;
          buffer.setLength(0);
          if (matcher.hasMatch(text)) {
            // Each matching block contributes one extract, built with a context size of 100.
            ContentMatcher.MatchResult result = matcher.getResult(text, 100);
            for (ContentMatcher.MatchLocation location : result.locations()) {
              // Match positions are relative to the block text. Shifting them by the running
              // offset makes them positions in the whole fragment's text, for example 12 in a
              // block that starts at offset 40 becomes 52.
              locations.add(location.offset(offset));
            }
            extracts.add(result.extract());
          }
          offset += text.length();
        }
      }
    }
    return locations;
  }

  /**
   * Render the matching fragment and include markup matching the matching locations.
   *
   * @param events    The whole fragments events
   * @param locations The locations where a match has been found
   * @return String XML fragment with mark elements.
   * @throws XMLStreamException if there is an error writing the marked content.
   */
  private String mark(List<XMLEvent> events, List<ContentMatcher.MatchLocation> locations)
      throws XMLStreamException {
    XMLOutputFactory factory = XMLOutputFactory.newInstance();
    StringWriter out = new StringWriter();
    XMLStreamWriter xml = factory.createXMLStreamWriter(out);
    int offset = 0;
    Deque<StartElement> context = new ArrayDeque<>();
    for (XMLEvent event : events) {
      if (event.isCharacters()) {
        String text = event.asCharacters().getData();
        int upto = 0;
        for (ContentMatcher.MatchLocation location : locations) {
          // Locations are given in whole-fragment offsets. Shifting by -offset makes them local to
          // this text event. For example, location 52 in an event that starts at 40 becomes 12.
          if (location.inRange(text, offset)) {
            // Copy content if any between markings
            ContentMatcher.MatchLocation local = location.offset(-offset);
            if (local.getStart() > upto) {
              xml.writeCharacters(text.substring(upto, local.getStart()));
            }
            xml.writeStartElement("mark");
            String mark = local.substring(text);
            boolean isXref = context.peek() != null && context.peek().getName().getLocalPart().equals("xref");
            // A mark is partial when the match runs past the end of this text event, or when it
            // sits inside an xref, whose text may not be the stored content.
            if (mark.length() < local.length() || isXref) {
              xml.writeAttribute("partial", "true");
            }
            xml.writeCharacters(mark);
            xml.writeEndElement();
            // This assumes the locations are in ascending order. An overlapping or out-of-order
            // location would move upto backwards and text would be repeated.
            upto = local.getEnd();
          }
        }

        // Copy the rest of the content
        if (upto < text.length()) {
          xml.writeCharacters(text.substring(upto));
        }
        offset += text.length();
      } else if (event.isStartElement()) {
        StartElement start = event.asStartElement();
        context.push(start);
        // Only local names are written, so any namespace prefixes in the fragment are dropped from
        // the output.
        xml.writeStartElement(start.getName().getLocalPart());
        Iterator<Attribute> i = start.getAttributes();
        while (i.hasNext()) {
          Attribute attribute = i.next();
          xml.writeAttribute(attribute.getName().getLocalPart(), attribute.getValue());
        }
      } else if (event.isEndElement()) {
        context.pop();
        xml.writeEndElement();
      }
    }
    xml.flush();
    return out.toString();
  }

  /**
   * Wrapper to carry match information
   */
  public static final class PSMLContentMatch {

    /**
     * the uri id of the document containing this fragment
     */
    private final long uriid;

    /**
     * the matching fragment
     */
    private final String fragment;

    /**
     * the marked match result in the fragment
     */
    private final String content;

    /**
     * the list of snippet to go with the content
     */
    private final List<String> extracts;

    /*
     * The number of matches in this fragment
     */
    private final int count;

    private String modified;
    /*
     * True if this fragment can be edited (not part of a read-only section)
     */
    private boolean editable = true;

    /**
     * Creates a new match
     *
     * @param uriid    the uri id
     * @param fragment the fragment id
     * @param content  the content
     * @param count    the number of matches
     * @param extracts A list of extracts.
     */
    public PSMLContentMatch(long uriid, String fragment, String content, int count,
        List<String> extracts) {
      this.uriid = uriid;
      this.fragment = fragment;
      this.content = content;
      this.count = count;
      this.extracts = extracts;
    }

    public void setModified(String modified) {
      this.modified = modified;
    }

    public void setEditable(boolean editable) {
      this.editable = editable;
    }

    public String getModified() {
      return this.modified;
    }

    public long getUriid() {
      return this.uriid;
    }

    public String getFragment() {
      return this.fragment;
    }

    public String getContent() {
      return this.content;
    }

    public boolean isEditable() {
      return this.editable;
    }

    /**
     * @return the first extract in the list of extracts. null if no extracts.
     */
    public @Nullable String getExtract() {
      return !this.extracts.isEmpty() ? this.extracts.get(0) : null;
    }

    public int getCount() {
      return this.count;
    }

    @Override
    public String toString() {
      return "PSMLContentMatch{" + this.uriid + ":" + this.fragment + "(" + this.getCount()
          + ")=" + this.content + "}";
    }
  }

}

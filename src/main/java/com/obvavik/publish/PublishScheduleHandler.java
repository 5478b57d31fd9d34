/*
 * Builds PublishEvent objects from a schedule XML document as a SAX parser streams it. An 'event'
 * start tag opens a new current event, and the target, start, repeat, param and description
 * elements fill it in only while one is open. Element text collects in a shared buffer that every
 * start tag clears. The closing 'event' tag finalises the event and adds it to the list that
 * getEvents exposes. A missing or malformed required attribute throws SAXException and ends the
 * parse, while a few optional problems are only logged.
 */
package com.obvavik.publish;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX 2.0 handler that creates a collection of PublishEvents from a schedule XML configuration file.
 *
 */
public final class PublishScheduleHandler extends DefaultHandler {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishScheduleHandler.class);

  /**
   * 'event' element.
   */
  private static final String ELEMENT_EVENT = "event";

  /**
   * 'start' element.
   */
  private static final String ELEMENT_START = "start";

  /**
   * 'datetime' attribute.
   */
  private static final String ATTRIBUTE_DATETIME = "datetime";

  /**
   * 'repeat' element.
   */
  private static final String ELEMENT_REPEAT = "repeat";

  /**
   * 'days' attribute.
   */
  private static final String ATTRIBUTE_DAYS = "days";

  /**
   * 'minutes' attribute.
   */
  private static final String ATTRIBUTE_MINUTES = "minutes";

  /**
   * 'hours' attribute.
   */
  private static final String ATTRIBUTE_HOURS = "hours";

  /**
   * 'until' attribute.
   */
  private static final String ATTRIBUTE_UNTIL = "until";

  /**
   * 'daysofweek' attribute.
   */
  private static final String ATTRIBUTE_DAYSOFWEEK = "daysofweek";

  /**
   * 'daysofmonth' attribute.
   */
  private static final String ATTRIBUTE_DAYSOFMONTH = "daysofmonth";

  /**
   * 'target' element tag name.
   */
  private static final String ELEMENT_TARGET = "target";

  /**
   * 'name' attribute.
   */
  private static final String ATTRIBUTE_NAME = "name";

  /**
   * 'username' attribute.
   */
  private static final String ATTRIBUTE_USERNAME = "username";

  /**
   * 'description' element tag name.
   */
  private static final String ELEMENT_DESCRIPTION = "description";

  /**
   * Tag name for the 'param' element.
   */
  private static final String ELEMENT_PARAM = "param";

  /**
   * The name of the <tt>value</tt> attribute of the <tt>param</tt> element.
   */
  private static final String ATTRIBUTE_VALUE = "value";

  /**
   * The project of the events.
   */
  private final String project;

  /**
   * The collection of events
   */
  private final List<PublishEvent> events = new ArrayList<>();

  /**
   * The current event.
   */
  private @Nullable PublishEvent currentEvent = null;

  /**
   * The character buffer used to capture element content.
   */
  private final StringBuilder buffer = new StringBuilder();

  /**
   * Create a new handler.
   *
   * @param proj The project to set.
   */
  public PublishScheduleHandler(String proj) {
    this.project = proj;
  }

  /**
   * @return the events
   */
  public Iterator<PublishEvent> getEvents() {
    // Iterates the handler's own list, so read it once the parse has finished.
    return this.events.iterator();
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // SAX may split one text node across several calls, so chunks are appended rather than
    // replacing the buffer.
    this.buffer.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    // A rejected event is logged and skipped, and parsing goes on with the next event.
    if (ELEMENT_EVENT.equals(localName)) {
      try {
        // add the completed event to the list
        this.events.add(this.currentEvent.completeInitialisation());
      } catch (IllegalStateException ex) {
        LOGGER.error("Failed to add scheduled publish event: {}", ex.getMessage());
      }
      // Clearing the current event lets isEventTagName accept the next 'event' start tag.
      this.currentEvent = null;
    } else if (isDescriptionTagName(localName)) {
      // The buffer holds only text read since the most recent start tag, with whitespace kept. For
      // <description>Nightly <b>x</b></description>, the start of 'b' clears "Nightly ", so the
      // description becomes "x".
      this.currentEvent.setDescription(this.buffer.toString());
    }
  }

  @Override
  public void startElement(String uri, String localName, String qname, Attributes attributes)
      throws SAXException {
    // No event is started while one is already open, so a nested 'event' start tag is ignored.
    if (isEventTagName(localName)) {
      this.currentEvent = new PublishEvent(this.project);

    } else if (isTargetTagName(localName)) {
      // Missing 'name' or 'username' attributes are passed on as null.
      this.currentEvent.setTarget(attributes.getValue(ATTRIBUTE_NAME));
      this.currentEvent.setUsername(attributes.getValue(ATTRIBUTE_USERNAME));

    } else if (isStartTagName(localName)) {
      String date = attributes.getValue(ATTRIBUTE_DATETIME);
      // Unlike 'until', a missing start time aborts the whole parse.
      if (date == null)
        throw new SAXException("Missing attribute " + ATTRIBUTE_DATETIME + " in element " + ELEMENT_START + ".");
      try {
        // OffsetDateTime.parse accepts only an ISO-8601 date-time that carries a zone offset, so a
        // value without one fails and becomes a SAXException.
        this.currentEvent.setStartDate(Date.from(OffsetDateTime.parse(date).toInstant()));
      } catch (DateTimeParseException e) {
        throw new SAXException("Invalid format for start date: " + date + ".");
      }

    } else if (isRepeatTagName(localName)) {
      String days = attributes.getValue(ATTRIBUTE_DAYS);
      String hours = attributes.getValue(ATTRIBUTE_HOURS);
      String minutes = attributes.getValue(ATTRIBUTE_MINUTES);
      int delay = 0;
      PublishEvent.Repeat r;
      // Only the first unit found is used, checked as days, then hours, then minutes. With
      // days="1" hours="6" the result is DAYS with a delay of 1, and hours is ignored. Zero and
      // negative numbers parse and are passed on unchanged.
      if (days != null) {
        try {
          delay = Integer.parseInt(days);
        } catch (NumberFormatException e) {
          throw new SAXException("Invalid number of days: " + days + ".");
        }
        r = PublishEvent.Repeat.DAYS;
      } else if (hours != null) {
        try {
          delay = Integer.parseInt(hours);
        } catch (NumberFormatException e) {
          throw new SAXException("Invalid number of hours: " + hours + ".");
        }
        r = PublishEvent.Repeat.HOURS;
      } else if (minutes != null) {
        try {
          delay = Integer.parseInt(minutes);
        } catch (NumberFormatException e) {
          throw new SAXException("Invalid number of minutes: " + minutes + ".");
        }
        r = PublishEvent.Repeat.MINUTES;
      } else {
        throw new SAXException("One of " + ATTRIBUTE_DAYS + ", " + ATTRIBUTE_HOURS + " or " + ATTRIBUTE_MINUTES
            + " is needed in element " + ELEMENT_REPEAT + ".");
      }
      this.currentEvent.setRepeat(delay, r);
      // optional attributes
      String until = attributes.getValue(ATTRIBUTE_UNTIL);
      // 'until' is optional, and a badly formatted value is only logged, so no end date is set.
      if (until != null) {
        try {
          this.currentEvent.setEndDate(Date.from(OffsetDateTime.parse(until).toInstant()));
        } catch (DateTimeParseException ex) {
          LOGGER.error("Format error for attribute {} in element {}, value is {}", ATTRIBUTE_UNTIL, ELEMENT_REPEAT,
              until);
        }
      }
      // The raw attribute, possibly null, is handed to the event to interpret.
      this.currentEvent.setDaysOfWeek(attributes.getValue(ATTRIBUTE_DAYSOFWEEK));
      try {
        // The event parses the day list itself, and its NumberFormatException is turned into a
        // SAXException that stops the parse.
        this.currentEvent.setDaysOfMonth(attributes.getValue(ATTRIBUTE_DAYSOFMONTH));
      } catch (NumberFormatException e) {
        throw new SAXException("Invalid daysofmonth: " + attributes.getValue(ATTRIBUTE_DAYSOFMONTH));
      }

    } else if (isParamTagName(localName)) {
      // Both 'name' and 'value' are required, and a param missing either one aborts the parse.
      String name = attributes.getValue(ATTRIBUTE_NAME);
      if (name == null)
        throw new SAXException("Attribute " + ATTRIBUTE_NAME + " is required for element " + ELEMENT_PARAM);
      String value = attributes.getValue(ATTRIBUTE_VALUE);
      if (value == null)
        throw new SAXException("Attribute " + ATTRIBUTE_VALUE + " is required for element " + ELEMENT_PARAM);
      this.currentEvent.addParameter(name, value);
    }

    // This runs after every start tag, including ones no branch handles, so text before a child
    // element never reaches the enclosing element's buffer.
    this.buffer.setLength(0);
  }

  /**
   * Each predicate pairs the tag name with whether an event is open: 'event' matches only when
   * none is, every other tag only inside one.
   */
  public boolean isEventTagName(String name) {
    return ELEMENT_EVENT.equals(name) && this.currentEvent == null;
  }

  public boolean isStartTagName(String name) {
    return ELEMENT_START.equals(name) && this.currentEvent != null;
  }

  public boolean isRepeatTagName(String name) {
    return ELEMENT_REPEAT.equals(name) && this.currentEvent != null;
  }

  public boolean isTargetTagName(String name) {
    return ELEMENT_TARGET.equals(name) && this.currentEvent != null;
  }

  public boolean isDescriptionTagName(String name) {
    return ELEMENT_DESCRIPTION.equals(name) && this.currentEvent != null;
  }

  public boolean isParamTagName(String name) {
    return ELEMENT_PARAM.equals(name) && this.currentEvent != null;
  }

}

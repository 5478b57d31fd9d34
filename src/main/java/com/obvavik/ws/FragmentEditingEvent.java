package com.obvavik.ws;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * An event posted by a client to the server indicating that they are editing a fragment.
 *
 * <p>The servers is also using this class to inform the server of editing events.
 */
public final class FragmentEditingEvent implements Event {

  /**
   * The Jackson mapper.
   */
  private static final ObjectMapper MAPPER;
  static {
    // A single configured mapper is shared by all events; its configuration finishes in this
    // static block before any use.
    MAPPER = new ObjectMapper();
    // Ignore unknown fields to ensure reverse-compatibility if the JSON message contains new tokens
    MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  /**
   * Name of the person who wrote the fragment.
   */
  private String author;

  /**
   * Member id of the person who wrote the fragment.
   */
  private long authorid = -1;

  /**
   * URI id of the document being edited.
   */
  private long uriid;

  /**
   * Name of the fragment in the topic.
   */
  private String fragment;

  /**
   * Type of action (open, edit)
   */
  private @Nullable String type;

  /**
   * ISO8601 date and time
   */
  private String datetime;

  /**
   * Id of link indicating creation of the edit.
   */
  private long editid = -1;

  /**
   * Creates a new instance.
   */
  protected FragmentEditingEvent() {
    // Jackson uses this constructor when parsing, so the time of receipt is kept unless the JSON
    // supplies a datetime.
    this.datetime = ISO8601.format(System.currentTimeMillis(), ISO8601.DATETIME);
  }

  /**
   * Creates a new instance.
   *
   * @param uriid     The URI ID of the topic being edited
   * @param fragment The name of the fragment
   * @param author   The author
   * @param edit     The link edit property-document
   * @param type     The type of action mapping the lifecycle of an edit
   */
  public FragmentEditingEvent(long uriid, String fragment, Member author, XLink edit, String type) {
    this.uriid = uriid;
    this.authorid = author.getId();
    this.fragment = Objects.requireNonNull(fragment);
    // The author's name is the first name and surname joined by one space.
    this.author = author.getFirstName() + " " + author.getSurname();
    this.editid = edit.getId();
    // The timestamp comes from the edit link's date, not from the current time.
    this.datetime = ISO8601.format(edit.getDate().getTime(), ISO8601.DATETIME);
    // This constructor requires a type, even though the setter accepts null.
    this.type = Objects.requireNonNull(type);
  }

  /**
   * @return The URI ID of the topic being edited
   */
  public long getUriid() {
    return uriid;
  }

  /**
   * @return The name of the author of the edit.
   */
  public String getAuthor() {
    return this.author;
  }

  /**
   * @return The name of the fragment in the topic.
   */
  public String getFragment() {
    return this.fragment;
  }

  /**
   * @return The type of edit.
   */
  public @Nullable String getType() {
    return this.type;
  }

  /**
   * @return The ID of the member who is editing the fragment.
   */
  public long getAuthorid() {
    return authorid;
  }

  /**
   * Sets the datetime.
   *
   * @param datetime The new datetime in ISO8601.DATETIME format.
   */
  @SuppressWarnings("unused") // needed by Jackson mapper
  public void setDatetime(String datetime) {
    this.datetime = datetime;
  }

  /**
   * Sets the fragment.
   *
   * @param fragment The new fragment name
   */
  @SuppressWarnings("unused") // needed by Jackson mapper
  public void setFragment(String fragment) {
    // Sanity check
    if (!LocatorRule.isValidFragmentID(fragment))
      throw new IllegalArgumentException("Invalid fragment ID");
    // An exception thrown by this setter makes Jackson fail the whole read, so parse returns null.
    this.fragment = fragment;
  }

  /**
   * Sets the type, which should be a valid ID without strange characters.
   *
   * @param type The new action type.
   */
  @SuppressWarnings("unused") // needed by Jackson mapper
  public void setType(@Nullable String type) {
    // Sanity check
    if (type != null && !type.matches("^\\w+$"))
      throw new IllegalArgumentException("Invalid type");
    // Only null or one or more word characters are accepted: "edit" passes and "open-edit" fails.
    this.type = type;
  }

  /**
   * @return The id of the <edit> link.
   */
  public long getEditid() {
    return editid;
  }

  /**
   * @return The datetime in ISO8601.DATETIME format.
   */
  public String getDatetime() {
    return this.datetime;
  }

  @Override
  public JsonMessage toMessage() {
    try {
      // The JSON is built from the getters, so it carries uriid, author, fragment, type, authorid,
      // editid and datetime.
      return new JsonMessage(MAPPER.writer().writeValueAsString(this));
    } catch (Exception ex) {
      // Failures are rethrown unchecked so callers of toMessage need no try block.
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Returns an editing event from the JSON message.
   *
   * <p>This method returns <code>null</code> if no valid event is received.
   *
   * @param json The message sent by a client
   *
   * @return The corresponding event, or <code>null</code> when invalid JSON was sent
   */
  public static @Nullable FragmentEditingEvent parse(String json)  {
    try {
      // Unknown fields are ignored, but a rejected fragment or type fails the read.
      return MAPPER.readValue(json, FragmentEditingEvent.class);
    } catch (IOException ex) {
      LoggerFactory.getLogger(FragmentEditingEvent.class.getName()).warn("Unable to parse event: {}", ex.getMessage());
      // Only the exception message is logged; returning null tells the caller to drop the message.
      return null;
    }
  }
}

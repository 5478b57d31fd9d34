package com.obvavik.ws;

import java.util.Objects;

/**
 * A record type for the id of a channel.
 *
 * <p>Channels are identified by a type and a value.
 *
 * @param type The type of channel
 * @param id The id of the channiel
 */
public record ChannelId(Channel.Type type, long id) {

  /**
   * Creates a new instance.
   *
   * @param type The type of channel
   * @param id The id of the channel
   */
  public ChannelId {
    // A null type fails at construction with NullPointerException.
    Objects.requireNonNull(type);
  }

  /**
   * The LOGS channel with id 0, shared by all callers.
   */
  public static final ChannelId RECENT_LOGS = new ChannelId(Channel.Type.LOGS, 0);

  @Override
  public String toString() {
    // For example, RECENT_LOGS prints as {LOGS,0}.
    return "{"+type+","+id+"}";
  }

}

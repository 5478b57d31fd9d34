package com.obvavik.ws;

/**
 * A JSON message sent over a websocket as text.
 *
 * @param json The JSON text of the message
 */
public record JsonMessage(String json) {

  /**
   * Returns the bare JSON text, so printing a message gives what is sent.
   */
  @Override
  public String toString() {
    return this.json;
  }

}

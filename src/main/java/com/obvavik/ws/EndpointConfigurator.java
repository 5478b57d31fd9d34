package com.obvavik.ws;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Configures the websocket endpoints by passing on the signed-in member of the HTTP session.
 *
 * <p>The member ID and username stored in the HTTP session are copied to the user properties
 * of the websocket session under the same names ("ps-memberid" and "ps-username").
 */
public final class EndpointConfigurator extends ServerEndpointConfig.Configurator {

  /**
   * Runs once per handshake, before the websocket session opens, so each session gets the member
   * of the HTTP session it came from.
   */
  @Override
  public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
    Object session = request.getHttpSession();
    // With no HTTP session, or a non-HTTP one, neither property is put or removed.
    if (session instanceof HttpSession httpSession) {
      for (String name : new String[] { "ps-memberid", "ps-username" }) {
        Object value = httpSession.getAttribute(name);
        // A missing attribute removes the property so that a value put by an earlier handshake on
        // the same config is not passed on.
        if (value != null) config.getUserProperties().put(name, value);
        else config.getUserProperties().remove(name);
      }
    }
  }

}

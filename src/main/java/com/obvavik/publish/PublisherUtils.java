package com.obvavik.publish;

import com.obvavik.common.properties.GlobalSettings;

/**
 * Utility methods for the publisher.
 */
public final class PublisherUtils {

  /**
   * Default API port.
   */
  private static final String DEFAULT_API_PORT = "8282";

  /**
   * No public constructor.
   */
  private PublisherUtils() {
  }

  /**
   * @return The URL of the publisher.
   */
  public static String getPublisherURL() {
    String publishEngineURL = GlobalSettings.get("publishEngineUrl");
    if (publishEngineURL == null) {
      publishEngineURL = "http://localhost:" + GlobalSettings.getString("apiPort", DEFAULT_API_PORT) + GlobalSettings.getSitePrefix() + "/servlet/publisher";
    }
    return publishEngineURL;
  }

}

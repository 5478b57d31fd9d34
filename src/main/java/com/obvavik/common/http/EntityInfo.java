package com.obvavik.common.http;

import org.jspecify.annotations.Nullable;

/**
 * What HTTP conditional requests need to know about an entity served.
 */
public interface EntityInfo {

  /**
   * @return the media type of the entity
   */
  String mediaType();

  /**
   * @return when the entity was last modified, in milliseconds since the epoch, or -1 if unknown
   */
  long lastModified();

  /**
   * @return the ETag of the entity, quoted and possibly weak (W/"..."), or <code>null</code>
   */
  @Nullable String eTag();

}

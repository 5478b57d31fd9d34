package com.obvavik.search.help;

import com.obvavik.search.flint.IndexMaster;

import java.time.Instant;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * The version of the help index: the time it was last changed.
 */
public final class HelpIndexVersion {

  private HelpIndexVersion() {
  }

  /**
   * @return the time the help index was last changed, the epoch if it was never built, or null
   *         if it cannot be told (the index cannot be read or indexing is not running)
   */
  public static @Nullable Instant getHelpIndexVersion() {
    try {
      // An IllegalStateException or NumberFormatException from this call is logged as a warning,
      // and the caller gets null, meaning unknown and distinct from the epoch.
      return IndexMaster.getInstance().getHelpVersion();
    } catch (IllegalStateException | NumberFormatException ex) {
      LoggerFactory.getLogger(HelpIndexVersion.class).warn("Unable to read the version of the help index: {}", ex.getMessage());
      return null;
    }
  }

}

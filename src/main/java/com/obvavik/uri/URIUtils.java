/*
 * Checks optional labels, priority and status strings against fixed regular expressions, and
 * records a bad-request error with the matching URIErrorID on the response when one is given. Each
 * check accepts null or empty input, so false comes back only for a non-empty value with a
 * character outside its pattern.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;

import org.jspecify.annotations.Nullable;

public final class URIUtils {

  /**
   * Labels allow letters, digits, underscore, hyphen and comma but no spaces, unlike priority and
   * status; for example "a,b" passes here while "a b" fails.
   */
  private static final String VALID_LABELS = "[a-zA-Z0-9_\\-,]*";

  private static final String VALID_PRIORITY = "[a-zA-Z0-9, _-]+";

  private static final String VALID_STATUS = "[a-zA-Z0-9, _-]+";

  private URIUtils() {
  }

  public static boolean checkLabels(@Nullable GeneratorResponse res, @Nullable String labels) {
    if (labels != null && !labels.isEmpty() && !labels.matches(VALID_LABELS)) {
      if (res != null) res.setError(GeneratorStatus.BAD_REQUEST,
          URIErrorID.LABELS_INVALID);
      return false;
    } else {
      return true;
    }
  }

  public static boolean checkPriority(@Nullable GeneratorResponse res, @Nullable String priority) {
    if (priority != null && !priority.isEmpty() && !priority.matches(VALID_PRIORITY)) {
      if (res != null) res.setError(GeneratorStatus.BAD_REQUEST,
          URIErrorID.PRIORITY_INVALID);
      return false;
    } else {
      return true;
    }
  }

  public static boolean checkStatus(@Nullable GeneratorResponse res, @Nullable String status) {
    if (status != null && !status.isEmpty() && !status.matches(VALID_STATUS)) {
      if (res != null) res.setError(GeneratorStatus.BAD_REQUEST,
          URIErrorID.STATUS_INVALID);
      return false;
    } else {
      return true;
    }
  }

}

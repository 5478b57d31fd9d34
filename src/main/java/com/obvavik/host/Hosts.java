package com.obvavik.host;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.common.util.Rules;

/**
 * Hosts helpers.
 */
final class Hosts {

  /**
   * Not initialised.
   */
  private Hosts() {}

  /**
   * Checks that the host name is valid and not too long, setting the error on the response otherwise.
   *
   * @param name    host name to check
   * @param res     generator response on error
   * @return true if host name is valid, false otherwise
   */
  static boolean checkHostName(String name, GeneratorResponse res) {
    // Format is checked before length, so an invalid overlong name reports NAME_INVALID.
    if (!Rules.isValidHost(name)) {
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_INVALID, "Name " + name + " is invalid.");
      return false;
    }
    // 255 characters is the maximum accepted; 256 fails with NAME_TOO_LONG.
    if (name.length() > 255) {
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_TOO_LONG, "Name must be less than 256 characters.");
      return false;
    }
    return true;
  }

}

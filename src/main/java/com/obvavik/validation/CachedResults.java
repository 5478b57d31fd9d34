/*
 * Serializable snapshot of a Schematron result that keeps only its validity flag and its SVRL
 * report as UTF-8 bytes, so it can be held in a persistent cache.
 */
package com.obvavik.validation;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.obvavik.schematron.SchematronResult;

public class CachedResults implements Serializable {

  private static final long serialVersionUID = 3713752248658450737L;

  private final byte[] svrlResults;

  private final boolean valid;

  public CachedResults(SchematronResult results) {
    this.valid = results.isValid();
    this.svrlResults = results.getSVRLAsString().getBytes(StandardCharsets.UTF_8);
  }

  public byte[] getSVRLResults() {
    return this.svrlResults;
  }

  public boolean isValid() {
    return this.valid;
  }
}

/*
 * Stores a bundle's fixed name and an ordered file list that subclasses fill through add and that
 * files() returns live, not copied.
 */
package com.obvavik.developer.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements common methods for all bundles.
 *
 *
 */
abstract class BundleBase implements Bundle {

  private final String name;

  private final List<File> files;

  protected BundleBase(String name) {
    this.name = name;
    this.files = new ArrayList<>();
  }

  @Override
  public final String name() {
    return this.name;
  }

  @Override
  public List<File> files() {
    return this.files;
  }

  /**
   * Keeps call order, duplicates and null entries.
   */
  public final void add(File file) {
    this.files.add(file);
  }

}

package com.obvavik.search.flint;

import com.obvavik.common.properties.Settings;

import java.io.File;

/**
 * The built-in help content, PSML files under "weborganic/help" in the web application (the
 * folder that the help service reads).
 */
public final class PSHelpContent {

  /**
   * The folder of the help files.
   */
  public static final File CONTENT_ROOT = new File(Settings.getContextPath(), "weborganic" + File.separator + "help");

  /**
   * Only the constant is used, so the private constructor keeps the class from being instantiated.
   */
  private PSHelpContent() {
  }

}

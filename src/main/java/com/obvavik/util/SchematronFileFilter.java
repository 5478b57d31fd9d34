package com.obvavik.util;

import java.io.File;
import java.io.FileFilter;

/**
 * A file filter that picks up Schematron (.sch) files. 
 * 
 */
public final class SchematronFileFilter implements FileFilter {

  /** The singleton */
  private final static SchematronFileFilter SINGLETON = new SchematronFileFilter();
  
  private SchematronFileFilter() {}
  
  @Override
  public boolean accept(File f) {
    // Hidden files and directories are excluded even if named .sch.
    if (f.isDirectory() || f.isHidden()) return false;
    return f.getName().endsWith(".sch") && f.canRead();
  }

  public static SchematronFileFilter getInstance() {
    return SINGLETON;
  }
}

/*
 * Prepares search indexing as the "index" life cycle task. init deletes stale .lock files left in
 * each group's index folder, initialises the index master on the web application root and then
 * enables the database. stop destroys the index master.
 */
package com.obvavik.lifecycle;

import com.obvavik.db.Database;
import com.obvavik.search.flint.IndexMaster;

import java.io.File;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Life cycle task for indexing module.
 *
 */
public final class IndexingModule implements LifeCycleTask {

  /**
   * The application's logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MailModule.class);

  @Override
  public String name() {
    return "index";
  }

  @Override
  public void init(ServletContext context) {
    // Delete any leftover index lock files
    deleteIndexLockFiles(context);
    IndexMaster.initialise(new File(context.getRealPath("/")));
    // This enables the database while InitializeThread is still looping, so modules after this one
    // in its list run with the database enabled.
    Database.enable();
  }

  @Override
  public void stop(ServletContext context) {
    IndexMaster.getInstance().destroy();
    LOGGER.info("Index threads stopped");
  }

  private static void deleteIndexLockFiles(ServletContext context) {
    // listFiles returns null when WEB-INF/state/index is missing or unreadable, and the loop
    // condition treats that as having no indexes. Only the top level of each group folder is
    // searched for lock files.
    File[] indexes = new File(context.getRealPath("/"), "/WEB-INF/state/index").listFiles();
    for (int i = 0; indexes != null && i < indexes.length; i++) {
      File index = indexes[i];
      if (index.isDirectory()) {
        File[] locks = index.listFiles((dir, name) -> name.endsWith(".lock"));
        for (int j = 0; locks != null && j < locks.length; j++) {
          if (!locks[j].delete()) {
            LOGGER.warn("Could not delete index lock file for group {} (File is {}).", index.getName(), locks[j].getAbsolutePath());
          }
        }
      }
    }
  }
}

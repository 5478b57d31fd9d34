/*
 * Starts the webhook manager during startup and stops it on shutdown. With no DBURL set, the
 * manager starts without a database. Otherwise init opens a database, requires the "admin" group
 * to exist, starts the manager with that database, signals server start and commits the
 * transaction. Any failure is rethrown as an InitializationException, and the database is closed
 * on both paths.
 */
package com.obvavik.lifecycle;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.webhook.manager.WebhookManager;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebhookModule implements LifeCycleTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookModule.class);

  @Override
  public String name() {
    return "webhooks";
  }

  @Override
  public void init(final ServletContext context) {
    String dburl = DatabaseSettings.getString("DBURL", "");
    // A missing DBURL also yields an empty string here, so it takes the no-database branch too.
    if (dburl.isEmpty()) {
      // No database configured, start without it
      WebhookManager manager = WebhookManager.getInstance();
      manager.start();
    } else {
      // Start webhooks using the database
      Database db;
      try {
        db = Database.open();
      } catch (OpenDatabaseException ex) {
        throw new InitializationException("Failed to open database: " + ex.getMessage(), ex);
      }
      Transaction tr = new Transaction(db);
      try {
        Group grp = DatabaseQuery.getGroupByName(db, "admin");
        if (grp == null) {
          // This is caught by the handler below and rewrapped, so the message becomes "Unable to
          // start webhooks: Admin group not found".
          throw new InitializationException("Admin group not found");
        }
        WebhookManager manager = WebhookManager.getInstance();
        manager.start(db);
        manager.serverStart();
        // The commit runs only after both start calls succeed; any exception skips it.
        tr.commit();
      } catch (Exception ex) {
        throw new InitializationException("Unable to start webhooks: " + ex.getMessage(), ex);
      } finally {
        // The database is closed whether startup succeeded or threw.
        db.close();
        db = null;
      }
    }
  }

  @Override
  public void stop(final ServletContext context) {
    WebhookManager.getInstance().stop();
    LOGGER.info("Webhook threads stopped");
  }
}

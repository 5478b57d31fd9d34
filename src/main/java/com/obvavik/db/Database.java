package com.obvavik.db;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An open connection to the database: wraps a JDO persistence manager.
 *
 * <p>The persistence manager factory is built from {@link DatabaseSettings} (DBURL, DBDriver,
 * LoginName, the password, DatabaseType) and the optional JDO settings file on first use, and
 * rebuilt after {@link #reloadConfig()}. While the database is disabled (during initialization,
 * or after it failed), {@link #open()} fails with the message given to {@link #disable(String)}.
 */
public final class Database implements AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(Database.class);

  /** Guards the factory. */
  private static final Object LOCK = new Object();

  /** The databases currently open. */
  private static final Set<Database> OPEN = ConcurrentHashMap.newKeySet();

  /**
   * Guarded by LOCK: this field is read and written only inside synchronized blocks on LOCK.
   */
  private static @Nullable PersistenceManagerFactory factory;

  /**
   * Volatile, so a disable or enable in one thread is seen by the next open() in another thread
   * without locking.
   */
  private static volatile @Nullable String disabled;

  private final PersistenceManager pm;

  private Database(PersistenceManager pm) {
    this.pm = pm;
  }

  /**
   * Opens the database.
   *
   * @return a new open database, to be closed by the caller
   * @throws OpenDatabaseException if the database is disabled, not configured or unreachable
   */
  public static Database open() throws OpenDatabaseException {
    // The field is read once into a local, so an enable() between the check and the throw cannot
    // make the message null.
    String reason = disabled;
    if (reason != null) throw new OpenDatabaseException(reason);
    try {
      Database db = new Database(factory().getPersistenceManager());
      // Recorded so that closeAll() can reach this database. close() removes it again.
      OPEN.add(db);
      return db;
    } catch (JDOException | IllegalStateException ex) {
      throw new OpenDatabaseException("Unable to open database: " + ex.getMessage(), ex);
    }
  }

  /**
   * Closes this database, rolling back a transaction left open.
   */
  @Override
  public void close() {
    // Removed before anything else, so the database leaves the set even if closing its persistence
    // manager fails below.
    OPEN.remove(this);
    if (this.pm.isClosed()) return;
    try {
      // An active transaction is rolled back first, because JDO refuses to close a persistence
      // manager while a transaction is active.
      if (this.pm.currentTransaction().isActive()) this.pm.currentTransaction().rollback();
      this.pm.close();
    } catch (JDOException ex) {
      LOGGER.warn("Unable to close database cleanly: {}", ex.getMessage());
    }
  }

  /**
   * @return {@code true} once this database is closed
   */
  public boolean isClosed() {
    return this.pm.isClosed();
  }

  /**
   * @return the JDO persistence manager of this database
   */
  public PersistenceManager getPersistenceManager() {
    return this.pm;
  }

  /**
   * Refuses to open the database until {@link #enable()} is called.
   *
   * @param message the reason given to callers of {@link #open()}
   */
  public static void disable(String message) {
    disabled = message;
    LOGGER.info("Database disabled: {}", message);
  }

  /**
   * Allows the database to be opened again.
   */
  public static void enable() {
    disabled = null;
  }

  /**
   * Forgets the current factory, so that the next {@link #open()} reads the settings again.
   */
  public static void reloadConfig() {
    PersistenceManagerFactory old;
    // The factory is swapped under the lock but closed outside it, so concurrent open() calls wait
    // only for the swap. The next open() builds a new factory from the current settings.
    synchronized (LOCK) {
      old = factory;
      factory = null;
    }
    if (old != null && !old.isClosed()) old.close();
  }

  /**
   * Closes every open database and the factory.
   */
  public static void closeAll() {
    // The loop runs over a copy because each close() removes its database from OPEN while the loop
    // is running.
    for (Database db : OPEN.toArray(new Database[0])) {
      db.close();
    }
    // The factory is closed only after every open database is closed.
    reloadConfig();
  }

  private static PersistenceManagerFactory factory() {
    synchronized (LOCK) {
      PersistenceManagerFactory pmf = factory;
      // A factory that was closed elsewhere is rebuilt as well, not only a missing one.
      if (pmf == null || pmf.isClosed()) {
        pmf = JDOHelper.getPersistenceManagerFactory(properties(), Database.class.getClassLoader());
        factory = pmf;
      }
      return pmf;
    }
  }

  /**
   * @return the JDO properties made from the database settings
   */
  static Map<String, String> properties() {
    String url = DatabaseSettings.get("DBURL");
    // Checked before any property is set. open() turns this into an OpenDatabaseException with the
    // same message.
    if (url == null || url.isEmpty()) throw new IllegalStateException("No database configured (DBURL)");
    Properties p = new Properties();
    p.setProperty("javax.jdo.PersistenceManagerFactoryClass", "org.datanucleus.api.jdo.JDOPersistenceManagerFactory");
    p.setProperty("javax.jdo.option.ConnectionURL", url);
    String driver = DatabaseSettings.get("DBDriver");
    if (driver != null && !driver.isEmpty()) p.setProperty("javax.jdo.option.ConnectionDriverName", driver);
    String user = DatabaseSettings.get("LoginName");
    // The login name and the password are set whenever they are not null, even when they are empty
    // strings.
    if (user != null) p.setProperty("javax.jdo.option.ConnectionUserName", user);
    String password = DatabaseSettings.getPassword();
    if (password != null) p.setProperty("javax.jdo.option.ConnectionPassword", password);
    // With these three options, field values are kept after commit, objects can be read outside a
    // transaction, and transactions are datastore (not optimistic) transactions.
    p.setProperty("javax.jdo.option.RetainValues", "true");
    p.setProperty("javax.jdo.option.NontransactionalRead", "true");
    p.setProperty("javax.jdo.option.Optimistic", "false");
    // The schema is neither created nor checked at startup: it is expected to exist already, made
    // from the SQL files.
    p.setProperty("datanucleus.schema.autoCreateAll", "false");
    p.setProperty("datanucleus.schema.validateTables", "false");
    p.setProperty("datanucleus.schema.validateConstraints", "false");
    // Lets SQL queries run through JDO be statements other than SELECT.
    p.setProperty("datanucleus.query.sql.allowAll", "true");
    // The VARCHAR length used for String fields that have no length of their own.
    p.setProperty("datanucleus.rdbms.stringDefaultLength", "255");
    // The schema (WEB-INF/sql) creates unquoted identifiers: PostgreSQL folds them to lower case,
    // the tables of MySQL keep the upper case names of the SQL file.
    boolean postgres = url.startsWith("jdbc:postgresql:") || "PostgreSQL".equals(DatabaseSettings.get("DatabaseType"));
    p.setProperty("datanucleus.identifier.case", postgres ? "LowerCase" : "UpperCase");
    // Options of the optional JDO settings file (WEB-INF/config/jdo.properties) override these
    for (String key : Settings.keySet(SettingsFile.JDO)) {
      String value = Settings.get(SettingsFile.JDO, key);
      // Keys with no value in the settings file are skipped. Keys with a value replace any option
      // set above.
      if (value != null) p.setProperty(key, value);
    }
    // Set after the settings file loop, so the level-2 cache stays off whatever the file says.
    p.setProperty("datanucleus.cache.level2.type", "none");
    @SuppressWarnings({"unchecked", "rawtypes"})
    Map<String, String> map = (Map) p;
    return map;
  }
}

package com.obvavik.lifecycle;

import com.obvavik.Initialize;
import com.obvavik.UpdateConfigs;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.publication.RepairPublicationsThread;
import com.obvavik.system.ErrorLogReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic database and configuration setup.
 */
public final class SystemModule implements LifeCycleTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(SystemModule.class);

  @Override
  public String name() {
    return "system";
  }

  @Override
  public void init(final ServletContext context) {
    // Timing is important, so make sure we run the tasks in the right order

    // First, I want to see if we're running an update
    File update = moveLogsIfRequired();

    // Calculate and save the database encrypted password if required
    ensureDBPasswordEncrypted();

    // Merge the template database configuration file
    Settings.mergeTemplateWithGlobalSettings();

    // For updates, we need to delete *old package files* if we're updating *between versions*
    if (update.exists()) {
      // Old package.jdo copies are removed only during an update, so the check below copies a
      // fresh file for the current database type.
      File jdo = new File(context.getRealPath("/"), "WEB-INF/classes/com/obvavik/db/model/package.jdo");
      if (jdo.exists())
        deleteFile(jdo, "package.jdo in classes folder could not be deleted");
      jdo = new File(context.getRealPath("/"), "WEB-INF/classes/com/obvavik/db/oauth/package.jdo");
      if (jdo.exists())
        deleteFile(jdo, "oauth package.jdo in classes folder could not be deleted");
    }

    // Ensure the JDO package files exist
    String dburl = DatabaseSettings.getString("DBURL", "");
    // With no DBURL, all JDO and database steps are skipped, and so are the update scripts inside
    // runScripts.
    if (!dburl.isEmpty()) {
      String databaseType = DatabaseSettings.get("DatabaseType");
      checkForJDOPackageFile(databaseType, "/com/obvavik/db/model", context);
      checkForJDOPackageFile(databaseType, "/com/obvavik/db/oauth", context);
      // We reload the database in case the package.jdo files have changed, e.g. on DB type update
      Database.closeAll();
      Database.reloadConfig();
    }

    // Run database update scripts if required
    boolean updateDB =update.exists();
    if (updateDB) {
      try {
        // We're ready to run updates, so get started!
        runScripts();
        InitializeThread.reportToLicenseServer();
        // The marker is deleted only after the scripts and report succeed, so a failed update is
        // retried on the next start.
        deleteFile(update, "update.txt in sysconfig folder could not be deleted");
        context.setAttribute("update", true);
      } catch (SQLException | IOException e) {
        throw new InitializationException(e);
      }
    }

    // Load the global organization information, including hosts
    OrganizationManager.instance().load();

    // Load security configuration
    SecurityUtils.loadPasswordConfig();

    // Ensure the documentPath directory exists
    File documentsPath = new File(Settings.getDocumentPath());
    if (!documentsPath.exists()) {
      documentsPath.mkdirs();
    }

    // Create singleton error log reporter (will start the thread)
    ErrorLogReporter.singleton();
  }

  @Override
  public void stop(ServletContext context) {
    ErrorLogReporter.singleton().destroy();

    Database.closeAll();
    LOGGER.info("All database connections closed");

    unregisterDrivers();
  }

  void updateProgress(String message) {
    Initialize.thread().updateStatus(ProcessStage.Status.INPROGRESS, message);
  }

  void updateProgress(int progress, int total) {
    var thread = Initialize.thread();
    thread.setTotal(total);
    thread.setProgress(progress);
  }

  void updateProgress(int progress) {
    Initialize.thread().setProgress(progress);
  }

  /**
   * Stops the MySQL cleanup thread and deregisters all database drivers
   * loaded by the application class loader.
   */
  private static void unregisterDrivers() {
    // Stop MySQL AbandonedConnectionCleanupThread
    try {
      // The class is looked up by name so there is no compile-time dependency on the MySQL driver;
      // a missing class is silently ignored.
      Class<?> cls = Class.forName("com.mysql.cj.jdbc.AbandonedConnectionCleanupThread");
      Method method = cls.getDeclaredMethod("uncheckedShutdown");
      method.invoke(null);
      LOGGER.info("Stopped MySQL cleanup thread");
    } catch (ClassNotFoundException ex) {
      // Do nothing
    } catch (Exception ex) {
      LOGGER.warn("Unable to stop MySQL cleanup thread", ex);
    }

    // Get current classloader
    ClassLoader appClassLoader = Thread.currentThread().getContextClassLoader();
    // Only drivers loaded by this webapp's class loader are deregistered, leaving drivers shared
    // by the container in place.
    DriverManager.drivers()
      .filter(driver -> driver.getClass().getClassLoader() == appClassLoader)
    .forEach(driver -> {
      try {
        DriverManager.deregisterDriver(driver);
        LOGGER.info("Deregistered app driver: {}", driver.getClass().getName());
      } catch (SQLException e) {
        LOGGER.warn("Error deregistering app driver", e);
      }
    });
  }

  /**
   * Encrypts the DB password if not already done so.
   */
  private void ensureDBPasswordEncrypted() {
    String password = DatabaseSettings.get("LoginPassword");
    // A plain LoginPassword is present only until first encryption; after it is removed and saved
    // this block no longer runs.
    if (password != null) {
      DatabaseSettings.setPassword(password);
      // Remove the *password*, and remove any encryption-related backup
      // files since we can't restore the password after a removal
      Settings.remove(SettingsFile.DATABASE, "LoginPassword");
      Settings.save(SettingsFile.DATABASE);
      // Backups are removed because they hold the plain password, which could otherwise be
      // restored after removal.
      Settings.removeBackupDatabaseSettings();
    }
  }

  /**
   * If we're running an update, first start the log mover.
   */
  private File moveLogsIfRequired() {
    File update = new File(Settings.getContextPath()
        + "WEB-INF" + File.separator
        + "sysconfig" + File.separator
        + "update.txt");
    if (update.exists()) {
      // Try to move logs out proactively and areas that change on update
      try {
        UpdateConfigs.moveLogFiles();
      } catch (IOException ex) {
        throw new InitializationException(ex);
      }
    }
    return update;
  }

  /**
   * Are we updating and if so run the scripts.
   */
  private void runScripts() throws SQLException, IOException {
    String dbUrl = DatabaseSettings.get("DBURL");
    if (dbUrl != null && !dbUrl.isEmpty()) {
      LOGGER.info("Running Database Update");

      // Are the drivers available?
      loadDriver();

      // Run the updates!
      try (Connection con = DriverManager.getConnection(dbUrl,
          DatabaseSettings.get("LoginName"), DatabaseSettings.getPassword())) {
        LOGGER.info("Connected to database");

        ArrayList<String> previousVersions = new ArrayList<>();
        boolean resolvePublications = false;
        // Each pass reads the stored version, applies the Java step and the SQL script for it, and
        // loops until the version reads 6.30.
        while (true) {
          String version = getDBVersion(con);
          LOGGER.info("Found database version {}", version);
          if ("6.30".equals(version)) {
            LOGGER.info("Database is up to date");
            break;
          } else if (previousVersions.contains(version)) {
            throw new SQLException("Script did not update version correctly");
          }
          // If we make it back to this version, something went wrong
          previousVersions.add(version);
      
          // Let user know what's happening
          updateProgress("Updating database");

          // Updating something in Java
          switch (version) {
            case "5.71" -> updateVersion571(con);
            case "5.81" -> {
              LOGGER.warn("PS Standard documents have not been resolved so edits on them will be lost.");
            }
            // 5.82 reuses the 5.81 script, because the script lookup uses the changed version.
            case "5.82" -> version = "5.81";
            case "5.83" -> updateVersion583();
            case "5.90" -> {
              updateVersion590(con);
              // 5.90 and 5.95 set the version directly and skip the script lookup; for example
              // 5.90 jumps to 5.92.
              continue;
            }
            case "5.95" -> {
              updateVersion595(con);
              continue;
            }
            case "5.96" -> updateVersion596();
            case "5.97" -> {
              // All publications need to be repaired
              resolvePublications = true;
            }
            case "5.981" -> {
              // We added a ThreadEndXLinkID field.
              updateVersion5981(con);
            }
            case "6.00" -> updateVersion600(con);
            default -> {
              // Do nothing
            }
          }

          // Get the SQL statements to execute for this version
          File script = findScript(version);

          // Run the script
          execScript(con, script);
        }

        // We had to mess around with stuff so let's clean it up
        if (resolvePublications) {
          repairPublications();
        }
      }
    }
  }

  /**
   * Loads the appropriate database driver class and checks if it's available on the classpath.
   * Throws a SQLException if the driver class is not found.
   */
  private static void loadDriver() throws SQLException {
    String driverClassName = DatabaseSettings.get("DBDriver");

    try {
      Class<?> driverClass = Class.forName(driverClassName);

      // Verify it's actually a Driver
      if (!Driver.class.isAssignableFrom(driverClass)) {
        throw new SQLException("Class " + driverClassName + " is not a valid JDBC Driver");
      }

      LOGGER.info("Driver {} is available", driverClassName);

    } catch (ClassNotFoundException ex) {
      throw new SQLException("Database driver class not found: " + driverClassName, ex);
    }

    // Verify it's registered with DriverManager
    boolean isRegistered = DriverManager.drivers()
      .anyMatch(d -> d.getClass().getName().equals(driverClassName));

    if (!isRegistered) {
      throw new SQLException("Driver " + driverClassName + " is on classpath but not registered with DriverManager");
    }
  }

  /**
   * @return The version string of the current database.
   */
  private static String getDBVersion(Connection con) throws SQLException {
    try (Statement s = con.createStatement()) {
      ResultSet rs = s.executeQuery("SELECT Version FROM DATABASE_METADATA");
      if (rs.next()) {
        String version = rs.getString(1);
        // Fix a specific scenario
        if ("5.60".equals(version))
          version = "5.40";
        return version;
      }
    }
    throw new SQLException("Database version not found");
  }

  /**
   * Upgrades to 5.71.
   *
   * This is to fix duplicate fragments.
   *
   * @param con   The database connection to use
   *
   * @throws SQLException if anything went wrong
   */
  private static void updateVersion571(Connection con) throws SQLException {
    try (Statement s = con.createStatement()) {
      ResultSet rs =s.executeQuery("SELECT DISTINCT t1.fragment, t1.locatorid, u1.uriid\n"
          + "FROM LOCATOR t1, LOCATOR t2, LOCATOR_FOR_URI u1, LOCATOR_FOR_URI u2\n"
          + "WHERE t1.fragment = t2.fragment AND t1.locatorid<>t2.locatorid\n"
          + "AND t1.locatorid=u1.locatorid AND t2.locatorid=u2.locatorid AND u1.uriid=u2.uriid\n"
          + "ORDER BY u1.uriid, t1.fragment;");
      String fragment;
      long locatorid;
      long uriid;
      String prevFragment = "";
      long prevLocatorid = -1;
      long prevUriid = -1;
      while (rs.next()) {
        fragment = rs.getString(1);
        locatorid = rs.getLong(2);
        uriid = rs.getLong(3);
        // Rows are ordered by uriid then fragment, so duplicates on one document are adjacent.
        // Comparison ignores case while the SQL join matches exactly.
        if (fragment.equalsIgnoreCase(prevFragment)
            && uriid == prevUriid) {
          // We found the same anchor twice on the same doc.
          // Update all links referencing the first anchor to the second
          String sql = "UPDATE LOCATOR_FOR_XLINK SET locatorid="
              + locatorid + " WHERE locatorid=" + prevLocatorid;
          try (Statement fixStmt = con.createStatement()) {
            LOGGER.info("Fixing duplicate fragment: {}", sql);
            int rows = fixStmt.executeUpdate(sql);
            LOGGER.info("Rows updated: {}", rows);
          }
          // Rename the first anchor so we no longer have duplicates
          sql = "UPDATE LOCATOR SET fragment=? WHERE locatorid=" + prevLocatorid;
          try (PreparedStatement t = con.prepareStatement(sql)) {
            // Adding the row number keeps renamed fragments distinct, for example "intro" at row 7
            // becomes "intro_old7".
            t.setString(1, prevFragment + "_old" + rs.getRow());
            LOGGER.info("Renaming duplicate fragment: {}", sql);
            int rows = t.executeUpdate();
          LOGGER.info("Rows updated: {}", rows);
          }
        }
        prevFragment = fragment;
        prevLocatorid = locatorid;
        prevUriid = uriid;
      }
    }
  }

  /**
   * Upgrades to 5.83.
   *
   * Deletes the publisher working folder.
   */
  private static void updateVersion583() throws IOException {
    File webapp = new File(Settings.getContextPath());
    File working = new File(webapp, "../ps-publisher/WEB-INF/working");
    LOGGER.info("Deleting {}", working.getCanonicalPath());
    // Delete any working files
    FileUtils.deleteDirectory(working);
  }

  /**
   * Upgrades to 5.90.
   *
   * Sets the database version to 5.92.
   */
  private static void updateVersion590(Connection con) throws SQLException {
    try(Statement s = con.createStatement()) {
      String sql = "UPDATE DATABASE_METADATA SET VERSION='5.92'";
      LOGGER.info("Executing: {}", sql);
      int rows = s.executeUpdate(sql);
      LOGGER.info("Rows updated: {}", rows);
    }
  }

  /**
   * Upgrades to 5.95.
   * <br>Regenerates the editor configuration files.
   */
  private static void updateVersion595(Connection con) throws SQLException {
    // Recreate all _editor.xml files
    UpdateConfigs.convertAllEditorConfigs();
    // Update DB to next revision
    try(Statement s = con.createStatement()) {
      String sql = "UPDATE DATABASE_METADATA SET VERSION='5.96'";
      LOGGER.info("Executing: {}", sql);
      int rows = s.executeUpdate(sql);
      LOGGER.info("Rows updated: {}", rows);
    }
  }

  /**
   * Upgrades to 5.96.
   */
  private static void updateVersion596() throws IOException {
    // Move the config and state files
    UpdateConfigs.moveConfigAndStateFiles();
  }

  /**
   * Discussions updates 5.981
   *
   * Fill the ThreadEndXLinkID field of the XLink table.
   *
   * @param con   The database connection to use
   *
   * @throws SQLException if anything went wrong
   */
  private static void updateVersion5981(Connection con) throws SQLException {
    int count = 0;

    try (Statement s = con.createStatement()) {
      // Find all discussion threads by searching for all xlinks that are being replied to.
      ResultSet rs = s.executeQuery("""
        SELECT DISTINCT X.XLinkID FROM XLINK X
        INNER JOIN XLINK_FOR_XLINK XFX ON X.XLinkID = XFX.ReplyToID
        INNER JOIN XLINK reply ON reply.XLinkID = XFX.ReplyID
        WHERE reply.ContentRole = 'Comment'
        OR reply.ContentRole = 'File Attachment' OR reply.ContentRole = 'Workflow'""");

      // Each thread root is the xlink that has replies of role Comment, File Attachment or
      // Workflow.
      while (rs.next()) {
        // Get the first xlinkid of the thread.
        final var xlinkid = rs.getLong(1);

        try (Statement s2 = con.createStatement()) {
          // Find all comments in the thread and get the highest xlinkid.
          final var threadEndXlinkID = """
          SELECT MAX(X2.XLinkID)
          FROM XLINK X2 INNER JOIN XLINK_FOR_XLINK XFX2 ON X2.XLinkID = XFX2.ReplyID
          WHERE XFX2.ReplyToID = %d AND (X2.ContentRole = 'Comment'
          OR X2.ContentRole = 'File Attachment' OR X2.ContentRole = 'Workflow')
          """.formatted(xlinkid);

          ResultSet rs2 = s2.executeQuery(threadEndXlinkID);

          // Update the ThreadEndXLinkID field with the highest xlinkid.
          if (rs2.next()) {
            // MAX on no matching rows yields NULL, which getLong reads as 0.
            final var threadEndId = rs2.getLong(1);

            try (Statement s3 = con.createStatement()) {
              s3.executeUpdate("UPDATE XLINK SET ThreadEndXLinkID = "+threadEndId+" WHERE XLinkID = "+xlinkid);
            }

            count++;

            // Log the progress.
            if (count % 1000 == 0) {
              LOGGER.info("Updated thread end ID for {} xlinks.", count);
            }
          }
        }
      }
    }

    LOGGER.info("Updated thread end ID for {} xlinks in total.", count);
  }

  /**
   * Upgrades to 6.00.
   *
   * Drop the Flags column from the HOST table.
   */
  private static void updateVersion600(Connection con) {
    // Only MySQL drops the column; an error is logged and treated as already applied.
    if ("MySQL".equals(DatabaseSettings.get("DatabaseType"))) {
      try (Statement s = con.createStatement()) {
        String sql = "ALTER TABLE HOST DROP Flags";
        LOGGER.info("Executing: {}", sql);
        int rows = s.executeUpdate(sql);
        LOGGER.info("Rows updated: {}", rows);
      } catch (SQLException ex) {
        // Ignore - already updated
        LOGGER.info(ex.getMessage());
      }
    }
  }

  /**
   * Finds the SQL script that needs to be run for the given version.
   */
  private static File findScript(String version) throws FileNotFoundException {
    String dbType = DatabaseSettings.get("DatabaseType");
    String sqlFolder = Settings.getContextPath()
        + "WEB-INF" + File.separator + "sql";
    File[] files = new File(sqlFolder).listFiles();
    if (files != null) {
      // Version "5.981" gives prefix "update_5981_", and the name must end with the database type
      // plus ".sql", for example "MySQL.sql". The first match in listing order wins.
      String prefix = "update_" + version.replace(".", "") + "_";
      for (File script : files) {
        String filename = script.getName();
        if (filename.startsWith(prefix) && filename.endsWith(dbType + ".sql"))
          return script;
      }
    }
    throw new FileNotFoundException("Script to update version "
        + version + " for database " + dbType + " was not found.");
  }

  /**
   * Execute an SQL upgrade script.
   * @param con     the DB connection
   * @param script  the script to run
   *
   * @throws IOException if the file could not be opened
   * @throws SQLException if a SQL statement failed
   */
  private void execScript(Connection con, File script) throws IOException, SQLException {
    List<String> statements = new ArrayList<>();

    // Build a list of statements from the file
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
        new FileInputStream(script), StandardCharsets.ISO_8859_1))) {
      String line;
      while ((line = in.readLine()) != null) {
        // Statements are separated by blank lines; lines of one statement are joined without a
        // separator, so each line needs its own trailing whitespace where SQL requires it.
        StringBuilder sqlBuilder = new StringBuilder();
        while (line != null && !line.trim().isEmpty()) {
          sqlBuilder.append(line);
          line = in.readLine();
        }
        String sql = sqlBuilder.toString();
        // Only one trailing semicolon is stripped, since JDBC executeUpdate takes a single
        // statement.
        if (sql.endsWith(";")) {
          sql = sql.substring(0, sql.length() - 1);
        }
        if (!sql.trim().isEmpty()) {
          statements.add(sql);
        }
      }

      LOGGER.info("Executing script {}", script);

      // Let user know what's happening
      updateProgress("Executing database " + script.getName().replace("_", " ").replace(".sql", ""));

      // Run the statements one by one
      int done = 0;
      // Total is set before any statement runs so progress reads from 0 of N.
      updateProgress(done, statements.size());

      for (String statement : statements) {
        try (Statement s = con.createStatement()) {
          LOGGER.info("Executing: {}", statement);
          int rows = s.executeUpdate(statement);
          LOGGER.info("Rows updated: {}", rows);
          done++;
          updateProgress(done);
        }
      }
    }

    LOGGER.info("Script complete.");
  }

  /**
   * Runs {@link RepairPublicationsThread} to repair all publications.
   */
  private static void repairPublications() {
    LOGGER.info(
        "Repairing publications - to view progress see obvavik/webapp/WEB-INF/state/logs/process/process.xlog");
    // Create the new thread
    RepairPublicationsThread thread = RepairPublicationsThread.newInstance("system", null);
    ProcessManager manager = ProcessManager.getInstance();
    // Make a note of the thread on the process manager
    manager.prepareForStart(thread, true);
    // Make sure the status messages look right in the logger
    thread.updateStatus(ProcessStage.Status.INITIALISED, "Starting process");
    // This method blocks until process complete
    thread.process();
    // Clear the thread from the process manager if it has finished
    manager.clearIfFinished(thread.getThreadID());
  }

  /**
   * Ensure that the package.jdo file exists in the specified directory
   * matching the selected database.
   */
  public static void checkForJDOPackageFile(String dbtype, String folder, ServletContext context) {
    // Ensure required database package.jdo file exists
    if ("MySQL".equals(dbtype) || "PostgreSQL".equals(dbtype) || Strings.isEmpty(dbtype)) {
      // Default to MySQL version of package.jdo if none selected
      dbtype = "mysql";
    } else {
      // DBtypes are in lowercase for related JDO package.jdo files
      dbtype = dbtype.toLowerCase();
    }
    // Copy from /classes to getRealPath() folder
    InputStream pckFile = Initialize.class.getResourceAsStream(folder + "/package-" + dbtype + ".jdo");
    try {
      // available() of 0 is treated as missing, although some streams report 0 while still having
      // data.
      if (pckFile == null || pckFile.available() <= 0) {
        throw new IllegalArgumentException("Failed to locate package file " + folder + "/package-" + dbtype + ".jdo");
      }
      // Check if we have the required file in WEB-INF/classes already
      String dir = context.getRealPath("/WEB-INF/classes") + folder;
      File currentDir = new File(dir);
      // Create the current package.jdo path if required
      if (!currentDir.exists()) {
        boolean ok = currentDir.mkdirs();
        if (!ok) {
          throw new IllegalArgumentException("Failed to create folder " + folder);
        }
      }
      // Set up our File reference: if the package.jdo file already exists,
      // keep it as it is
      File currentfile = new File(currentDir, "package.jdo");
      // An existing package.jdo is never overwritten; only the update path deletes it beforehand.
      if (currentfile.exists()) {
        return;
      }
      // Create the new file
      boolean ok = currentfile.createNewFile();
      if (!ok) {
        throw new IllegalArgumentException("Failed to create new package file " + folder + "/package.jdo");
      }
      // Copy the data to the new file in /WEB-INF/classes
      FileOutputStream fos = new FileOutputStream(currentfile);
      try {
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        for (int read; ((read = pckFile.read(buffer)) != -1);) {
          fos.write(buffer, 0, read);
        }
      } finally {
        fos.close();
      }
    } catch (IOException ex) {
      throw new IllegalArgumentException("Could not create "+ folder + "/package.jdo file: " + ex.getMessage());
    } finally {
      // Ensure the package file is closed
      if (pckFile != null) {
        try {
          pckFile.close();
        } catch (IOException ex) {
          // Ignore
        }
      }
    }
  }

  private static void deleteFile(File f, String error) {
    try {
      Files.delete(f.toPath());
    } catch (IOException ex) {
      throw new InitializationException(error + ": "+ex.getMessage());
    }
  }

}

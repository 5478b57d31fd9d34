/*
 * Runs the setup of the system as a servlet. GET writes the current configuration as a single JSON
 * or XML "setup" object through writeResponse. POST first validates the request parameters, then
 * requires an administrator and a CSRF token once a database URL is stored. It may then test an
 * SMTP server, check or create the database, its user and its tables, save the global and database
 * settings files, reload the database configuration and create the first administrator. The
 * methods share no instance state: all state lives in GlobalSettings, DatabaseSettings and
 * Settings. Database checks run before any setting is saved, so a failure returns early and leaves
 * the files unchanged.
 */
package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Output;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.lifecycle.InitializeThread;
import com.obvavik.lifecycle.MailModule;
import com.obvavik.mail.MailHosts;
import com.obvavik.member.Members;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for the setup of the ObvaVik system
 *
 */
@Output(types = { OutputType.JSON, OutputType.XML })
@PublicAPI
public final class Setup extends HttpServlet  {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Setup.class);

  // Keys in the database settings file. doPost also accepts them as legacy request parameter names
  // through getParameterLegacy.
  private static final String DB_URL_PROPERTY = "DBURL";

  private static final String DB_LOGIN_NAME_PROPERTY = "LoginName";

  // Used only as a legacy request parameter name; the stored password goes through
  // DatabaseSettings.getPassword and setPassword instead.
  private static final String DB_LOGIN_PASSWORD_PROPERTY = "LoginPassword";

  private static final String DB_TYPE_PROPERTY = "DatabaseType";

  private static final String DB_HOST_PROPERTY = "HostName";

  private static final String DB_NAME_PROPERTY = "DatabaseName";

  private static final long serialVersionUID = -2727009870527377816L;

  /**
   * Returns the current setup configuration.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {

    WebRequest wr = new WebRequest(req, res);

    // make sure parameters are read as UTF-8
    wr.ensureUtf8Request();

    long start = System.currentTimeMillis();

    boolean product_invalid = false;
    // A permission check needs a database, so it is only done once a URL is stored. Before the
    // first setup the configuration is written without any check.
    String db_url = DatabaseSettings.get(DB_URL_PROPERTY);
    if (!Strings.isEmpty(db_url)) {
      Database db = wr.getDatabase();
      // A null database ends the request here without writing the setup object.
      if (db == null) return;
      try (db) {
        Transaction tr = new Transaction(db);
        try {
          tr.begin();

          // you have to be an administrator if already set up
          Permissions perm = new Permissions();

          // The attribute is compared by identity with Boolean.TRUE. When it is set, the overload
          // without the response is used, and this method sets 403 for a logged-in user or 401
          // otherwise. In the other case the overload is given the response, and this method only
          // aborts and returns.
          if (req.getAttribute("com.obvavik.layout") == Boolean.TRUE) {
            if (!PermissionManager.check(req, db, perm, new AdminSystemCheck(false))) {
              res.setStatus(perm.isLoggedIn() ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED);
              tr.abort();
              return;
            }
          } else {
            if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(false))) {
              tr.abort();
              return;
            }
          }

          // The outcome of the NoCheck check on a fresh Permissions is reported as
          // productkeyinvalid; a failed check gives true.
          product_invalid = !PermissionManager.check(req, db, perm, new NoCheck());

          tr.commit();

        } catch (StartTransactionException ex) {
          wr.sendError(ex);
        } catch (DatabaseException ex) {
          tr.abort();
          wr.sendError(ex);
        }
      }
    }
    // GET never asks for a login, so loginrequired is written as false here.
    writeResponse(req, res, product_invalid, false);
    WebUtilities.logAccess(req, 200, "setup", start, AccessEvent.Permission.ADMINISTRATOR);
  }

  /**
   * Writes the current setup configuration to the response.
   */
  private void writeResponse(HttpServletRequest req, HttpServletResponse res, boolean product_invalid, boolean login_required) {

    String productkey = GlobalSettings.getString("productKey", "");

    UniversalPrinter out = WebUtilities.getUniversalPrinter(req, res);

    out.startObject("setup");

    out.field("licenseexpired", SecurityUtils.isLicenseExpired(), FieldOption.XML_ELEMENT);

    out.field("loginrequired", login_required, FieldOption.XML_ELEMENT);
    out.field("productkeyinvalid", product_invalid, FieldOption.XML_ELEMENT);
    out.field("organizationdisabled", OrganizationManager.instance().isDisabled(), FieldOption.XML_ELEMENT);
    out.field("organizationerror", OrganizationManager.instance().hasError(), FieldOption.XML_ELEMENT);

    // Only the SMTP address, port, username and the two flags are written; the SMTP password is
    // not part of the output.
    out.field("smtpserveraddress", GlobalSettings.getString("smtpServerAddress", ""), FieldOption.XML_ELEMENT);
    out.field("smtpserverport", GlobalSettings.getString("smtpServerPort", ""), FieldOption.XML_ELEMENT);
    out.field("smtpserverusername", GlobalSettings.getString("smtpServerUsername", ""), FieldOption.XML_ELEMENT);
    out.field("smtpserverssl", GlobalSettings.getString("smtpServerSSL", ""), FieldOption.XML_ELEMENT);
    out.field("smtpserverstarttls", GlobalSettings.getString("smtpServerSTARTTLS", ""), FieldOption.XML_ELEMENT);

    out.field("productkey", productkey, FieldOption.XML_ELEMENT);

    // The limits default to "unlimited", the same defaults doPost falls back to when the
    // parameters are absent.
    out.field("projects", GlobalSettings.getString("projects", "unlimited"), FieldOption.XML_ELEMENT);
    out.field("groups", GlobalSettings.getString("groups", "unlimited"), FieldOption.XML_ELEMENT);
    out.field("members", GlobalSettings.getString("members", "unlimited"), FieldOption.XML_ELEMENT);
    out.field("licenseexpires", GlobalSettings.getString("licenseExpires", ""), FieldOption.XML_ELEMENT);

    out.field("websiteaddress", GlobalSettings.getWebsiteAddress(), FieldOption.XML_ELEMENT);
    out.field("websitescheme", GlobalSettings.getWebsiteScheme(), FieldOption.XML_ELEMENT);
    out.field("websiteport", GlobalSettings.getWebsitePort(), FieldOption.XML_ELEMENT);

    out.field("emaildomain", GlobalSettings.get("emailDomain"), FieldOption.XML_ELEMENT);

    // The database login password is not written, only the login name.
    String database_type = DatabaseSettings.get(DB_TYPE_PROPERTY);
    String host_name = DatabaseSettings.get(DB_HOST_PROPERTY);
    String database_name = DatabaseSettings.get(DB_NAME_PROPERTY);
    String login_name = DatabaseSettings.get(DB_LOGIN_NAME_PROPERTY);
    String db_url = DatabaseSettings.getString(DB_URL_PROPERTY, "");
    String gen_db_url = generateDBURL(database_type, host_name, database_name);

    out.field("dbtype", database_type, FieldOption.XML_ELEMENT);
    out.field("dbhostname", host_name, FieldOption.XML_ELEMENT);
    out.field("dbname", database_name, FieldOption.XML_ELEMENT);
    out.field("dbloginname", login_name, FieldOption.XML_ELEMENT);
    out.field("dburldefault", gen_db_url, FieldOption.XML_ELEMENT);
    out.field("dburl", db_url, FieldOption.XML_ELEMENT);

    out.endObject();
    out.flush();
  }

  /**
   * Updates the setup configuration.
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) {

    WebRequest wr = new WebRequest(req, res);

    // make sure parameters are read as UTF-8
    wr.ensureUtf8Request();

    long start = System.currentTimeMillis();

    // GET THE PARAMETERS
    // make sure we check for both new and old parameter names, in case this is
    // called directly as the UI is not necessary
    String database_type    = getParameterLegacy(req, "dbtype",        DB_TYPE_PROPERTY);
    String host_name        = getParameterLegacy(req, "dbhostname",    DB_HOST_PROPERTY);
    String database_name    = getParameterLegacy(req, "dbname",        DB_NAME_PROPERTY);
    // A non-empty custom URL later replaces the URL generated from type, host and name.
    String custom_db_url    = getParameterLegacy(req, "dburl",         DB_URL_PROPERTY);
    String new_login_name   = getParameterLegacy(req, "dbloginname",   DB_LOGIN_NAME_PROPERTY);
    String new_login_password = getParameterLegacy(req, "dbloginpassword", DB_LOGIN_PASSWORD_PROPERTY);
    // The DBA credentials are only used for connections that create the database, its user and its
    // grants.
    String dba_login_name     = getParameterLegacy(req, "dbaloginname", "DBALoginName");
    String dba_login_password = getParameterLegacy(req, "dbaloginpassword", "DBALoginPassword");
    String update_database_param = getParameterLegacy(req, "updatedatabase", "updateDatabase");
    // Only the exact strings "true" or "yes" enable a flag; "True", an empty string or a missing
    // parameter all give false.
    boolean update_database   = "true".equals(update_database_param) || "yes".equals(update_database_param);
    String create_database_param = getParameterLegacy(req, "createdatabase", "createDatabase");
    boolean create_database   = "true".equals(create_database_param) || "yes".equals(create_database_param);
    String create_tables_param = getParameterLegacy(req, "createtables", "createTables");
    boolean create_tables     = "true".equals(create_tables_param) || "yes".equals(create_tables_param);

    String smtp_server_address  = getParameterLegacy(req, "smtpserveraddress", "smtpServerAddress");
    // These SMTP parameters have no legacy names. SSL and STARTTLS accept only "true".
    String smtp_server_port     = req.getParameter("smtpserverport");
    String smtp_server_username = req.getParameter("smtpserverusername");
    String smtp_server_password = req.getParameter("smtpserverpassword");
    boolean smtp_server_ssl     = "true".equals(req.getParameter("smtpserverssl"));
    boolean smtp_server_starttls= "true".equals(req.getParameter("smtpserverstarttls"));

    // The current address and email domain are kept to detect changes later: a changed address
    // triggers a license server report, and either change restarts mail.
    String current_web_site_address = GlobalSettings.getString("webSiteAddress", "");
    String website_address = getParameterLegacy(req, "websiteaddress", "webSiteAddress");
    // Only a missing parameter falls back to the stored value. An empty parameter stays empty, so
    // for the website address it then fails the required-field check.
    if (website_address == null) website_address = current_web_site_address;
    String website_scheme = getParameterLegacy(req, "websitescheme", "webSiteScheme");
    if (website_scheme == null) website_scheme = GlobalSettings.getString("webSiteScheme", "");
    String website_port = getParameterLegacy(req, "websiteport", "webSitePort");
    if (website_port == null) website_port = GlobalSettings.getString("webSitePort", "");

    String current_email_domain = GlobalSettings.getString("emailDomain", "");
    String email_domain = getParameterLegacy(req, "emaildomain", "emailDomain");
    if (email_domain == null) email_domain = current_email_domain;

    String product_key = getParameterLegacy(req, "productkey", "productKey");
    if (product_key == null) product_key = GlobalSettings.getString("productKey", "");
    String projects = req.getParameter("projects");
    if (projects == null) projects = GlobalSettings.getString("projects", "unlimited");
    String groups = req.getParameter("groups");
    if (groups == null) groups = GlobalSettings.getString("groups", "unlimited");
    String members = req.getParameter("members");
    if (members == null) members = GlobalSettings.getString("members", "unlimited");
    String licenseExpires = getParameterLegacy(req, "licenseexpires", "licenseExpires");
    if (licenseExpires == null) licenseExpires = GlobalSettings.getString("licenseExpires", "");

    String create_db_url = null;

    // Retrieve current database settings
    String db_url = DatabaseSettings.get(DB_URL_PROPERTY);
    String db_driver = DatabaseSettings.get("DBDriver");
    String login_name = DatabaseSettings.get(DB_LOGIN_NAME_PROPERTY);
    String login_password = DatabaseSettings.getPassword();

    // The admin fields are only read when both create_tables and update_database are set.
    String admin_first      = getParameterLegacy(req, "adminfirstname", "AdminFirstName");
    String admin_surname    = getParameterLegacy(req, "adminsurname", "AdminSurname");
    String admin_username   = getParameterLegacy(req, "adminusername", "AdminUsername");
    String admin_email      = getParameterLegacy(req, "adminemail", "AdminEmail");
    String admin_password   = getParameterLegacy(req, "adminpassword", "AdminPassword");


    // CHECK THAT ALL REALLY IMPORTANT FIELDS ARE THERE
    if (Strings.isEmpty(website_address) ||
        Strings.isEmpty(product_key) ||
        Strings.isEmpty(projects) ||
        Strings.isEmpty(groups) ||
        Strings.isEmpty(members) ||
        (update_database && (
                              (Strings.isEmpty(database_type) || Strings.isEmpty(new_login_name)) ||
                                        (Strings.isEmpty(custom_db_url) && (Strings.isEmpty(host_name) || Strings.isEmpty(database_name))))) ||
        (create_database && (Strings.isEmpty(host_name) || Strings.isEmpty(database_name)))) {
      // Reached when a required value is empty. The website address, product key and three limits
      // are always required. With update_database, type and login name are required, plus either a
      // custom URL or both host and name. With create_database, host and name are required.
      // Example: updating with a custom URL and no host passes, unless create_database is also
      // set.
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "One or more parameters is missing.");
      return;
    }

    // check the password
    if (create_database && update_database) {
      // The new login password only has to be strong when the database user is being created, that
      // is when create and update are both set.
      if (!SecurityUtils.isPasswordAtLeast(new_login_password, "STRONG")) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "The DB Login password must be at least Strong.");
        return;
      }
    }

    if (create_tables && update_database) {
      // The checks run in order: email, non-empty password, password strength, password not equal
      // to the username, then username format. The first failure returns a 400.
      if (!Emails.isAddress(admin_email)) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid admin email address");
        return;
      } else if (admin_password == null || admin_password.isEmpty()) {
          wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin password cannot be empty");
          return;
      } else if (!SecurityUtils.isPasswordAtLeast(admin_password, "STRONG")) {
          wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin password is too weak");
          return;
      } else {
          // A null username never equals the password, so this check is then skipped.
          if (admin_password.equals(admin_username)) {
            wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin password cannot be the same as the username");
            return;
          }
        // An empty username is allowed; createAdmin then uses the email address as the username.
        if (admin_username != null && !admin_username.isEmpty() && !Members.USERNAME.matcher(admin_username).matches()) {
            wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin username allows letters, numbers, '.', '_', '-' (can't be all numbers)");
            return;
        }
      }
      if (Strings.isEmpty(admin_first) || Strings.isEmpty(admin_surname)) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Admin first name and admin surname are required.");
        return;
      }
    }

    // you have to be an administrator if already set up
    boolean login_required = false;
    // As in doGet, the check only applies once a URL is stored; when it does apply, the CSRF token
    // is checked too. Both happen before any setting is touched.
    if (!Strings.isEmpty(db_url)) {
      Database db = wr.getDatabase();
      if (db == null) return;
      try (db) {
        Transaction tr = new Transaction(db);
        try {
          tr.begin();
          Permissions perm = new Permissions();
          if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(false))) {
            tr.abort();
            return;
          }

          // check the CSRF token
          if (!CSRF.validateAntiCSRFToken(req)) {
            wr.sendError(419, "Missing correct CSRF token");
            tr.abort();
            return;
          }

          // The transaction commits and try-with-resources closes the database before the SMTP and
          // database steps, which open their own connections.
          tr.commit();

        } catch (StartTransactionException ex) {
          wr.sendError(ex);
          return;
        } catch (DatabaseException ex) {
          tr.abort();
          wr.sendError(ex);
          return;
        }
      }
    }

    boolean product_invalid = false;
    try {

      // TEST SMTP IF SPECIFIED
      if (smtp_server_address != null && !smtp_server_address.isEmpty()) {
        // A test connection is made only when something differs from the stored SMTP settings.
        // Example: the same address, port and username, with no password parameter, skips the
        // test. A null port parameter never equals the stored port, so the test then runs.
        LOGGER.info("Testing SMTP server: '{}'", smtp_server_address);
        String existingServer = GlobalSettings.getString("smtpServerAddress", "");
        String existingPort = GlobalSettings.getString("smtpServerPort", GlobalSettings.getString("mailPort", "25"));
        String existingUsername = GlobalSettings.getString("smtpServerUsername", "");
        String existingPassword = GlobalSettings.getString("smtpServerPassword", "");

        if (!existingServer.equals(smtp_server_address) ||
            !existingPort.equals(smtp_server_port) ||
            !existingUsername.equals(smtp_server_username) ||
            (smtp_server_password != null && !existingPassword.equals(smtp_server_password))) {
          try {
            // An empty or missing port means 25. A non-numeric port raises NumberFormatException
            // and gives a 400 naming the port.
            int port = Integer.parseInt(Strings.isEmpty(smtp_server_port) ? "25" : smtp_server_port);
            Socket mail_socket = new Socket(smtp_server_address, port);
            LOGGER.debug("SMTP server socket: '{}'", mail_socket.getLocalSocketAddress());

            PrintWriter mail_out = new PrintWriter(mail_socket.getOutputStream(), true);
            BufferedReader mail_in = new BufferedReader(new InputStreamReader(mail_socket.getInputStream()));
            // Reads the greeting, sends QUIT and reads the reply. The replies are not inspected:
            // only that connecting and reading succeed.
            mail_in.readLine();
            mail_out.println("QUIT");
            mail_in.readLine();
            mail_socket.close();
          } catch (NumberFormatException ex) {
            sendError(wr, "Invalid value for SMTP server port", ex);
            return;
          } catch (IOException ex) {
            sendError(wr, "Error when testing the Mail Server", ex);
            return;
          }
        }
      }

      // database first as we don't want to store values if those don't work
      if (update_database) {
        // The login name is always replaced. The password is replaced only when a non-empty one
        // was sent; otherwise the stored password is kept.
        login_name = new_login_name;
        if (new_login_password != null && !new_login_password.isEmpty()) {
          login_password = new_login_password;
        }

        // The newer MySQL driver class is tried first; if it cannot be loaded, the older class
        // name is used.
        if ("MySQL".equals(database_type)) {
          db_driver = "com.mysql.cj.jdbc.Driver";
          try {
            Class.forName(db_driver);
          } catch (ClassNotFoundException ex) {
            db_driver = "com.mysql.jdbc.Driver";
          }
          db_url = generateDBURL(database_type, host_name, database_name);
          // The create URL points at the server without a database, so CREATE DATABASE can run
          // there. For any other type, create_db_url stays null and the stored driver and URL are
          // kept.
          create_db_url = "jdbc:mysql://" + host_name + "?allowPublicKeyRetrieval=true";
        } else if ("PostgreSQL".equals(database_type)) {
          db_driver = "org.postgresql.Driver";
          db_url = generateDBURL(database_type, host_name, database_name);
          create_db_url = "jdbc:postgresql://" + host_name + "/";
        }
        if (!Strings.isEmpty(custom_db_url)) {
          db_url = custom_db_url;
        }

        // JDO TO NATIVE QUERY LANGUAGE SQL
        renameJDOPackageFile(database_type, "/com/obvavik/db/model");
        // Both the model and oauth packages get the mapping file for the chosen type. A failure
        // throws IllegalArgumentException, which the outer catch turns into a 400.
        renameJDOPackageFile(database_type, "/com/obvavik/db/oauth");

        // This will raise ClassNotFoundException if the driver cannot be found
        Class.forName(db_driver).getDeclaredConstructor().newInstance();

        // check database url
        Connection con = null;
        // When creating, the database does not exist yet, so the DBA login to the server URL is
        // tested; otherwise the database URL is tested with the login credentials. The connection
        // only proves reachability and is closed at once. A SQLException reaches the outer catch.
        if (create_database && create_db_url != null) {
          con = DriverManager.getConnection(create_db_url, dba_login_name, dba_login_password);
        } else
          if (!Strings.isEmpty(db_url)) {
          con = DriverManager.getConnection(db_url, login_name, login_password);
        }
        if (con != null) con.close();
      }

      // create the database
      if (create_database && update_database && create_db_url != null && login_password != null) {

        // This will raise ClassNotFoundException if the driver cannot be found
        Class.forName(db_driver).getDeclaredConstructor().newInstance();

        // The database, user and grants are created with the DBA credentials over the server-level
        // URL.
        try (Connection con = DriverManager.getConnection(create_db_url, dba_login_name, dba_login_password)) {
          // CREATE DATABASE
          if ("MySQL".equals(database_type)) {

            // escape backslashes and quotes in the password
            String escaped_password = login_password.replace("\\", "\\\\").replace("'", "\\'");

            // The MySQL user is limited to localhost when the host is "localhost"; for any other
            // host it may connect from "%".
            executeSQL(con, "create database " + database_name + " character set utf8mb4;");
            String dbUser = new_login_name + "@" + ("localhost".equals(host_name) ? "localhost" : "\"%\"");
            // The escaped password is passed on so that the logged statement masks it in the form
            // it takes in the SQL text.
            executeSQL(con, "create user " + dbUser + " identified by '" + escaped_password + "'", escaped_password);
            executeSQL(con, "grant all on " + database_name + ".* to " + dbUser, escaped_password);
          } else if ("PostgreSQL".equals(database_type)) {

            // escape quotes in the password
            String escaped_password = login_password.replace("'", "''");

            executeSQL(con, "create database " + database_name + " encoding 'UTF8' lc_collate = 'en_US.UTF-8' lc_ctype = 'en_US.UTF-8' template template0;");
            executeSQL(con, "create user " + new_login_name + " encrypted password '" + escaped_password + "'", escaped_password);
            executeSQL(con, "grant connect on database " + database_name + " to " + new_login_name);
          }
        }

        // PostgreSQL schema grants apply inside one database, so a second DBA connection goes to
        // db_url, which may be a custom URL, to grant create on its public schema.
        if ("PostgreSQL".equals(database_type)) {
          try (Connection con = DriverManager.getConnection(db_url, dba_login_name, dba_login_password)) {
          executeSQL(con, "grant create on schema public to " + new_login_name);
        }
        }
      }

      // The script is looked up by database type under WEB-INF/sql through Files.descendantFile;
      // for example, MySQL looks for "MySQL.sql".
      if (create_tables && update_database && !Strings.isEmpty(db_url)) {

        // create tables and default values
        String base_path = getServletConfig().getServletContext().getRealPath("/");
        // Only add file separator if missing
        if (!base_path.endsWith(File.separator)) {
          // Without this check, a real path that already ends with a separator would get a doubled
          // separator.
          base_path += File.separator;
        }
        base_path += "WEB-INF" + File.separator + "sql";
        File file = Files.descendantFile(new File(base_path), database_type + ".sql");

        // This will raise ClassNotFoundException if the driver cannot be found
        Class.forName(db_driver).getDeclaredConstructor().newInstance();

        // The script is read as ISO-8859-1, and its statements are separated by blank lines.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));
             Connection con = DriverManager.getConnection(db_url, login_name, login_password)) {
          String line;

          // read query
          while ((line = in.readLine()) != null) {
            // Lines are joined with nothing between them. Example: "CREATE TABLE a (" then "id
            // INT);" then a blank line gives "CREATE TABLE a (id INT);", and the trailing
            // semicolon is stripped before the statement runs.
            StringBuilder sql = new StringBuilder();
            // a sql statement ends with a blank line
            while (line != null && !line.isEmpty()) {
              sql.append(line);
              line = in.readLine();
            }
            // even if the file always end with a blank line,
            // be prepared to deal with the case when it doesn't.
            String sql_string = sql.toString();
            // take care of the final semicolon, if present.
            if (sql_string.endsWith(";")) {
              // remove the semicolon
              sql_string = sql_string.substring(0, sql_string.length()-1);
            }

            // Runs of blank lines produce empty statements, which are skipped.
            if (!sql_string.isEmpty()) {
              executeSQL(con, sql_string);
            }
          }
        } catch (IOException ex) {
          // An IOException is only logged and setup goes on; a SQLException from a statement
          // propagates to the outer catch.
          LOGGER.error("Unable to close file/connection", ex);
        }

      } else if (update_database && !Strings.isEmpty(db_url)) {

        // This will raise ClassNotFoundException if the driver cannot be found
        Class.forName(db_driver).getDeclaredConstructor().newInstance();

        // check database version
        try (Connection con = DriverManager.getConnection(db_url, login_name, login_password);
            Statement s = con.createStatement()) {
          // Without new tables, the existing database must report Version "6.30" in the first row
          // of DATABASE_METADATA; any other value, or no row, gives a 400.
          LOGGER.info("Retrieving DB version");
          try (ResultSet rs = s.executeQuery("SELECT Version FROM DATABASE_METADATA")) {
            if (rs.next()) {
              String version = rs.getString(1);
              LOGGER.info("Found version : {}", version);
              if (version == null || !version.equals("6.30")) {
                wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid database, database version " + version + " does not match current version 6.30");
                return;
              }
            } else {
              wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid database, cannot retrieve database version");
              return;
            }
          }
        }
      }

      // update values in settings
      Settings.set(SettingsFile.GLOBAL, "productKey", product_key);
      Settings.set(SettingsFile.GLOBAL, "projects", projects);
      Settings.set(SettingsFile.GLOBAL, "groups", groups);
      Settings.set(SettingsFile.GLOBAL, "members", members);
      Settings.set(SettingsFile.GLOBAL, "licenseExpires", licenseExpires);
      // The SMTP values are written whenever the address parameter is present, even when it is
      // empty. Port and username may then be null, and the stored password changes only when a new
      // one is sent.
      if (smtp_server_address != null) {
        Settings.set(SettingsFile.GLOBAL, "smtpServerAddress", smtp_server_address);
        Settings.set(SettingsFile.GLOBAL, "smtpServerPort", smtp_server_port);
        Settings.set(SettingsFile.GLOBAL, "smtpServerUsername", smtp_server_username);
        if (smtp_server_password != null) {
          Settings.set(SettingsFile.GLOBAL, "smtpServerPassword", smtp_server_password);
        }
        Settings.set(SettingsFile.GLOBAL, "smtpServerSSL", smtp_server_ssl ? "true" : "false");
        Settings.set(SettingsFile.GLOBAL, "smtpServerSTARTTLS", smtp_server_starttls ? "true" : "false");
      }

      Settings.set(SettingsFile.GLOBAL, "webSiteAddress", website_address);
      Settings.set(SettingsFile.GLOBAL, "webSiteScheme", website_scheme);
      Settings.set(SettingsFile.GLOBAL, "webSitePort", website_port);

      // only store email domain if not null or empty
      if (Strings.isEmpty(email_domain)) {
        // An empty domain removes the key instead of storing an empty value.
        Settings.remove(SettingsFile.GLOBAL, "emailDomain");
      } else {
        Settings.set(SettingsFile.GLOBAL, "emailDomain", email_domain);
      }

      // now store them
      Settings.save(SettingsFile.GLOBAL);

      // update values in database settings
      // only store if no error
      if (update_database && login_password != null) {

        // close database
        Database.closeAll();

        // Open databases are closed first so the reload does not reuse the old configuration.
        // These settings are written only after the global file is saved, and are skipped when no
        // login password is known.
        Settings.set(SettingsFile.DATABASE, "DBDriver", db_driver);
        Settings.set(SettingsFile.DATABASE, DB_URL_PROPERTY, db_url);
        Settings.set(SettingsFile.DATABASE, DB_TYPE_PROPERTY, database_type);
        Settings.set(SettingsFile.DATABASE, DB_HOST_PROPERTY, host_name);
        Settings.set(SettingsFile.DATABASE, DB_NAME_PROPERTY, database_name);
        Settings.set(SettingsFile.DATABASE, DB_LOGIN_NAME_PROPERTY, login_name);
        DatabaseSettings.setPassword(login_password);
        Settings.save(SettingsFile.DATABASE);

        // reload JDO
        Settings.load(SettingsFile.JDO, Settings.getContextPath());

        // reload database
        Database.reloadConfig();
      }

      // inform the license server
      if (!website_address.equals(current_web_site_address)) {
        // The license server is only told about a changed website address.
        InitializeThread.reportToLicenseServer();
      }

      // The email domain is non-null here because of the fallback above. Mail is stopped and
      // initialised again when the domain or the website address changed.
      if (!email_domain.equals(current_email_domain) || !website_address.equals(current_web_site_address)
          ) {
        // the setup(mail/default domain) has been modified, need to restart the Mail server.
        MailModule.stopMail();
        MailModule.initMail();
      }

      // get database
      Database db = wr.getDatabase();
      if (db == null) return;
      try (db) {
        Transaction tr = new Transaction(db);
        try {
          tr.begin();

          // SET UP ADMINISTRATOR ACCOUNT AND GROUP
          if (update_database) {
            // if we update the db, you have to log in to view the setup
            login_required = true;
            // createAdmin returns false after logging in the admin it just created. When the admin
            // group already has members it returns true, and the session is logged out below.
            if (create_tables) {
              // ADMIN
              login_required = createAdmin(admin_first, admin_surname, admin_username, admin_email, admin_password, db, tr, req);
            } else {
              // Init webhooks
              WebhookManager.getInstance().reloadEventFilters(db);
            }
            // When update_database is set, the success access is logged here, before the setup
            // object is written.
            WebUtilities.logAccess(req, 200, "setup", start, AccessEvent.Permission.ADMINISTRATOR);
            if (login_required) SecurityUtils.logout(db, req, res);
          }

          Permissions perm = new Permissions();
          // Evaluated on the database just configured, as in doGet, and reported as
          // productkeyinvalid.
          product_invalid = !PermissionManager.check(req, db, perm, new NoCheck());

          tr.commit();

        } catch (StartTransactionException ex) {
          wr.sendError(ex);
          // The URL is cleared through Settings.set; no Settings.save follows on this path.
          Settings.set(SettingsFile.DATABASE, DB_URL_PROPERTY, "");
          return;
        } catch (DatabaseException ex) {
          wr.sendError(ex);
          Settings.set(SettingsFile.DATABASE, DB_URL_PROPERTY, "");
          return;
        } catch (IOException ex) {
          tr.abort();
          wr.sendError(ex);
          Settings.set(SettingsFile.DATABASE, DB_URL_PROPERTY, "");
          return;
        }
      }

    } catch(Exception ex) {
      // Checked exceptions such as ClassNotFoundException and SQLException end here as a 400. The
      // class name is put before the message except for plain java.lang.Exception; for example, a
      // missing driver reads "java.lang.ClassNotFoundException: " followed by the class name.
      LOGGER.error("Setup Error", ex);
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "The following error occurred during setup: " + ("java.lang.Exception".equals(ex.getClass().getName()) ? "" : ex.getClass().getName() + ": ") + ex.getMessage());
      WebUtilities.logAccess(req, HttpServletResponse.SC_BAD_REQUEST, "setup", start, AccessEvent.Permission.ADMINISTRATOR);
      return;
    }

    // Organization state is reloaded only after every step succeeded.
    OrganizationManager.instance().load();

    writeResponse(req, res, product_invalid, login_required);
  }

  /**
   * Generate the database URL from parameters
   */
  private String generateDBURL(String database_type, String host_name, String database_name) {
    if (Strings.isEmpty(host_name) || Strings.isEmpty(database_name)) {
      return "";
    }
    if ("MySQL".equals(database_type)) {
      return "jdbc:mysql://" + host_name + "/" + database_name;
    } else if ("PostgreSQL".equals(database_type)) {
        return "jdbc:postgresql://" + host_name + "/" + database_name;
      } else {
        return "";
      }

  }

  /**
   * Copies the data from the package-<dbtype>.jdo to the package.jdo.
   * @throws IllegalArgumentException if anything goes wrong
   */
  private void renameJDOPackageFile(String dbtype, String folder) {
    // MySQL, PostgreSQL and an empty type all map to package-mysql.jdo; any other type is
    // lower-cased, so "Oracle" looks for package-oracle.jdo.
    if ("MySQL".equals(dbtype) || "PostgreSQL".equals(dbtype) || Strings.isEmpty(dbtype)) {
      dbtype="mysql";
    } else {
      dbtype=dbtype.toLowerCase();
    }
    try (InputStream pckFile = getClass().getResourceAsStream(folder + "/package-" + dbtype + ".jdo")) {
      // A resource that reports no available bytes is treated as not found, the same as a missing
      // one.
      if (pckFile != null && pckFile.available() > 0) {
        // populate the destination file
        // create parent directory if needed
        String dir = getServletContext().getRealPath("/WEB-INF/classes") + folder;
        // The target is the folder under the web application's WEB-INF/classes, created if absent.
        File currentDir = new File(dir);
        if (!currentDir.exists() && !currentDir.mkdirs()) {
          throw new IllegalArgumentException("Failed to create folder " + folder);
        }
        File currentfile = new File(dir,"package.jdo");
        if (!currentfile.exists()) {
          if (!currentfile.createNewFile())
            throw new IllegalArgumentException("Failed to create new package file " + folder + "/package.jdo");
        }

        // Any existing package.jdo is overwritten with the copied bytes, 4096 at a time.
        try (FileOutputStream fos = new FileOutputStream(currentfile)) {
          byte[] buffer = new byte[4096];
          int read;
          while ((read = pckFile.read(buffer)) != -1) {
            fos.write(buffer, 0, read);
          }
        }
      } else {
        throw new IllegalArgumentException("Failed to locate package file " + folder + "/package-" + dbtype + ".jdo");
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Could not copy " + folder + "/package.jdo file: " + e.getMessage());
    }
  }

  /**
   * Executes a SQL string with log
   */
  private void executeSQL(Connection con, String sqlstring) throws SQLException {
    executeSQL(con, sqlstring, null);
  }

  /**
   * Executes a SQL string with log (removing the password)
   */
  private void executeSQL(Connection con, String sqlstring, String password) throws SQLException {
    try (Statement s = con.createStatement()) {
      String logstring = sqlstring;
      // Only the first occurrence of the password is masked in the log line; the statement that
      // runs is left unchanged.
      if (password != null) {
        // security
        int i = logstring.indexOf(password);
        if (i != -1)
          logstring = logstring.substring(0, i) + "[password removed]" + logstring.substring(i + password.length());
      }
      LOGGER.info("Executing: {}", logstring);
      // executeUpdate returns the row count; for DDL statements this is usually 0.
      int rows = s.executeUpdate(sqlstring);
      LOGGER.info("Rows Updated: {}", rows);
    }
  }

  // Creates the public group, a host for the website address and the admin group when each is
  // absent, then adds an admin member only if the admin group is empty. It commits the caller's
  // transaction before logging the new member in. FoundationException and DatabaseException are
  // wrapped in an IOException.
  public static boolean createAdmin(String adminFirstname, String adminSurname, String adminUsername, String adminEmail, String adminPassword,
      Database db, Transaction tr, HttpServletRequest req)
      throws IOException {
    // ADMIN GROUP
    boolean login_required = true;
    try {
      Group pub = DatabaseQuery.getGroupByName(db, "public");
      if (pub == null) {
        pub = Group.create(db);
        pub.setName("public");
        pub.setDescription("Public access to documents");
        pub.insert(db);
      }

      String host_name = HostRule.resolveAlias(db, GlobalSettings.getWebsiteAddress());
      Host host = DatabaseQuery.getHostByName(db, host_name);
      if (host == null) {
        host = Host.create(db);
        host.setName(host_name);
        host.insert(db);
        // A new host is added to the database, so the internal host list in MailHosts is cleared.
        MailHosts.clearInternalHosts();
      }

      Group grp = DatabaseQuery.getGroupByName(db, "admin");
      if (grp == null) {
        grp = Group.create(db);
        grp.setName("admin");
        grp.setDescription("ObvaVik Administrators");
        // The inserted group is used from here on, because its id is needed for the membership
        // lookup.
        grp = grp.insert(db);
      }

      // CHECK THERE ARE NO ADMINISTRATORS
      Collection<MemberForGroup> mfgi = DatabaseQuery.getMemberForGroupsByGroupId(db, grp.getId());
      if (mfgi.isEmpty()) {
        // ADMIN ACCOUNT FOR THIS ADMIN GROUP
        Member mem = Member.create(db);
        Date now = new Date();
        mem.setCreated(now);
        mem.setActivated(now);
        mem.setFirstName(adminFirstname);
        mem.setSurname(adminSurname);
        mem.setEmail(adminEmail);
        // An empty or null username falls back to the email address, which is also the name used
        // for login.
        String username = adminUsername != null && !adminUsername.isEmpty() ? adminUsername : adminEmail;
        mem.setUsername(username);
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(adminPassword));
        mem = mem.insert(db);

        // now add the member to the group
        MemberForGroup mfg = MemberForGroup.create(db);
        mfg.setListed(Boolean.TRUE);
        mfg.setNotification("None");
        mfg.setMember(mem);
        mfg.setEditor(Boolean.TRUE);
        grp.addMembersForGroup(mfg);
        mfg.insert(db);

        // The commit comes before login so that the new member exists when SecurityUtils.login
        // looks it up.
        tr.commit();

        // to avoid having to log in again, we can feed the username we just created...
        SecurityUtils.login(db, username, req);
        // no longer need to log in!
        login_required = false;
      }
    } catch (FoundationException | DatabaseException ex) {
      throw new IOException("Failed to create administrator: " + ex.getMessage(), ex);
    }
    return login_required;
  }

  // Logs the cause and sends a 400 with the UNSPECIFIED error id, the message and the cause's
  // message.
  private void sendError(WebRequest wr, String message, Throwable throwable) {
    LOGGER.error(message, throwable);
    wr.sendError(HttpServletResponse.SC_BAD_REQUEST, FrameworkErrorID.UNSPECIFIED, message + ": " + throwable.getMessage());
  }

  /**
   * Try both name & legacy parameter name
   */
  private String getParameterLegacy(HttpServletRequest req, String name, String legacy) {
    // The new name wins even when its value is empty; the legacy name is consulted only when the
    // new parameter is absent.
    String res = req.getParameter(name);
    if (res == null) res = req.getParameter(legacy);
    return res;
  }

  /**
   * @see javax.servlet.Servlet#getServletInfo()
   */
  @Override
  public String getServletInfo() {
    return "Handles ObvaVik configuration setup.";
  }

}

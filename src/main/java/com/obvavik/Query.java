/*
 * Servlet open only to administrators for running SELECT statements on the database. GET returns
 * an HTML form that posts the SQL text and an anti-CSRF token back to this servlet. POST checks
 * admin permission and the token, then takes one of two paths. In "jdo" mode it runs the text
 * through DatabaseQuery inside the transaction. In every other mode it waits until the transaction
 * and database are closed, opens its own JDBC connection from DatabaseSettings and runs each
 * statement separated by a blank line. Both paths run only text that starts with "select" and has
 * no " into ", and they write the results as plain text.
 */
package com.obvavik;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.AdminDatabaseCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Allows to execute SQL SELECT queries directly on the ObvaVik database.
 *
 * <p>This servlet is only accessible to an Administrator and provides a simple form in order to execute
 * and visualise the result of SELECT queries.
 *
 * <p>The results are displayed using the CSV format.
 *
 * <p>For security reasons, only the administrator group is allowed to execute such queries.
 *
 */
public final class Query extends HttpServlet {

  /**
   * Serial id.
   */
  private static final long serialVersionUID = 8275191374805828628L;

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    Database db = wr.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm = new Permissions();
      // A false result from the permission check ends the request after aborting, and this servlet
      // writes no response of its own.
      if (!PermissionManager.check(req, res, db, perm, new AdminDatabaseCheck(req))) {
        tr.abort();
        return;
      }
      res.setContentType("text/html");
      PrintWriter out = res.getWriter();
      out.println("<HTML><HEAD>");
      out.println("<TITLE>SQL Query");
      out.println("</TITLE></HEAD><BODY>");
      out.println("<H1>SQL Query</H1>");
      out.println("<P><B>Enter your SQL SELECT commands below and click on submit.</B></P>");
      out.println("<P><B>NOTE: On Linux MySQL table names are case sensitive</B></P>");
      // The form posts to this same servlet under the configured prefix, which sends the request
      // to doPost.
      out.println("<form method=\"POST\" action=\"" + GlobalSettings.getServletPrefix() + "/com.obvavik.Query\">");
      out.println("  <p><textarea rows=\"9\" name=\"sql\" cols=\"62\"></textarea></p>");
      out.println("  <input type=\"hidden\" name=\"anti-csrf-token\" value=\"" + CSRF.getAntiCSRFToken(req.getSession(false)) + "\">");
      out.println("  <p><input type=\"submit\" value=\"Submit\" name=\"B1\"></p>");
      out.println("</form>");
      out.println("</BODY></HTML>");
      out.close();
      tr.commit();
    } catch (StartTransactionException ex) {
      wr.sendError(ex);
      return;
    } catch (Exception ex) {
      tr.abort();
      wr.sendError(ex);
      return;
    } finally {
      db.close();
    }
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    long start = System.currentTimeMillis();
    Database db = wr.getDatabase();
    if (db == null) return;
    // Any mode other than "jdo", including a missing parameter, selects the raw JDBC path after
    // the transaction.
    boolean isJDOQuery = "jdo".equals(req.getParameter("mode"));
    String sqlParameter = req.getParameter("sql");
    boolean authorized = false;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm = new Permissions();
      if (!PermissionManager.check(req, res, db, perm, new AdminDatabaseCheck(req))) {
        tr.abort();
        return;
      }
      if (!CSRF.validateAntiCSRFToken(req)) {
        wr.sendError(419, "Missing correct CSRF token");
        tr.abort();
        return;
      }
      // Set only after both checks pass. The raw query below depends on this flag, because the
      // transaction's database is closed by then.
      authorized = true;
      res.setContentType("text/plain");
      PrintWriter out = res.getWriter();
      if (isJDOQuery) {
        // A missing sql parameter makes toLowerCase throw, and the catch turns that into an
        // aborted transaction and an error response. For example, "select id into @x from t"
        // contains " into " and is refused, while "SELECT * FROM t" runs.
        if (sqlParameter.toLowerCase().startsWith("select")
            && sqlParameter.toLowerCase().contains(" into ") == false) {
          DatabaseQuery.executeSQLQuery(db, sqlParameter, out);
        } else {
          out.println("Only SELECT queries are allowed");
        }
      }
      tr.commit();
      // In raw mode this logs 200 before the raw statements have run, and a later failure logs a
      // separate 500.
      WebUtilities.logAccess(req, HttpServletResponse.SC_OK, "query", start, AccessEvent.Permission.ADMINISTRATOR);
    } catch (Exception ex) {
      tr.abort();
      wr.sendError(ex);
      WebUtilities.logAccess(req, wr.getStatus(), "query", start, AccessEvent.Permission.ADMINISTRATOR);
    } finally {
      db.close();
    }
    // The flag stays true once both checks pass, so this runs however the block above ended.
    if (authorized && !isJDOQuery) {
      try {
        PrintWriter out = res.getWriter();
        execRawQuery(sqlParameter, out);
        out.flush();
        out.close();
      } catch (IOException | SQLException ex) {
        wr.sendError(ex);
        WebUtilities.logAccess(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "query", start, AccessEvent.Permission.ADMINISTRATOR);
      }
    }
  }

  // Info
  // ----------------------------------------------------------------

  @Override
  public String getServletInfo() {
    return "Executes SQL SELECT commands on ObvaVik database.";
  }

  private static void execRawQuery(String sqlParameter, PrintWriter out) throws SQLException {
    try {
        // Loads and instantiates the class named by DBDriver so DriverManager can find a driver.
        // If that fails, the stack trace goes into the response and nothing runs.
        Class.forName(DatabaseSettings.get("DBDriver")).newInstance();
    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
        ex.printStackTrace(out);
        return;
    }

    // Try-with-resources closes the connection after all statements, including when one of them
    // throws SQLException.
    try(Connection con = createConnection()) {

      // Statements are separated by blank lines
      try (BufferedReader in = new BufferedReader(new StringReader(sqlParameter))) {
        String line;

        // Statements are split on empty lines, and the lines of one statement are joined with a
        // space. For example "select a\nfrom t" becomes "select a from t ".
        while (true) {
          StringBuilder sql = new StringBuilder();
          line = in.readLine();
          // Several blank lines in a row give an empty builder, and the length check skips it.
          if (line == null) break;
          while (line != null && line.isEmpty() == false) {
            sql.append(line).append(' ');
            line = in.readLine();
          }
          if (sql.length() > 0) {
            handleStatement(con, sql.toString(), out);
          }
        }
      } catch (IOException ex) {
        // This wrapped exception is not one the caller catches, since that catch lists only
        // IOException and SQLException.
        throw new UncheckedIOException(ex);
      }
    }
  }

  private static Connection createConnection() throws SQLException {
    String url = DatabaseSettings.get("DBURL");
    String username = DatabaseSettings.get("LoginName");
    String password = DatabaseSettings.getPassword();
    return DriverManager.getConnection(url, username, password);
  }

  private static void handleStatement(Connection con, String sql, PrintWriter out) throws SQLException {

      try (Statement s = con.createStatement()) {
          // The check is repeated for each statement because the raw path never went through the
          // check in doPost.
          if (sql.toLowerCase().startsWith("select") && sql.toLowerCase().contains(" into ") == false) {
            // The ResultSet is not closed directly, and closing the Statement at the end of the
            // try closes its current ResultSet.
            ResultSet rs = s.executeQuery (sql);
            ResultSetMetaData metaData = rs.getMetaData();

            // Get column headers
            int numCols = metaData.getColumnCount();
            // JDBC columns start at 1, and the labels are joined with commas without quoting.
            for (int i=1; i<=numCols; i++) {
                if (i > 1) out.print(",");
                out.print(metaData.getColumnLabel(i));
            }
            out.println ("");

            // An empty result prints only the header line.
            boolean more = rs.next();
            while(more) {
              printRow(rs, numCols, out);
              more = rs.next();
            }
          } else {
            out.println("Only SELECT queries are allowed");
          }
      }
  }

  private static void printRow(ResultSet rs, int numCols, PrintWriter out) throws SQLException{
      for(int i=1; i<=numCols; i++) {
          if(i > 1) out.print(",");
          // SQL NULL comes back as null, which PrintWriter prints as "null". Values are written as
          // they are, so a value containing a comma splits across cells.
          String value = rs.getString(i);
          out.print(value);
      }
      out.println("");
  }
}

/*
 * Answers a GET with a "monitor" object in JSON or XML. While the startup thread from Initialize
 * is still running, the object holds that thread's progress. Once the thread has finished, the
 * servlet opens a transaction and looks up the group named "admin" to show that the database can
 * be reached. A database failure, or a missing admin group, gives 502, and any other exception
 * gives 500.
 */
package com.obvavik;

import com.obvavik.base.generator.Output;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reports the initialization progress, or checks that the database can be
 * accessed once the system is initialized.
 */
@Output(types = { OutputType.JSON, OutputType.XML})
@PublicAPI
public final class DBMonitor extends HttpServlet {

  private static final long serialVersionUID = -6319472320189593256L;

  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    UniversalPrinter out = WebUtilities.getUniversalPrinter(req, res);
    // Initialize.thread() throws NullPointerException when startup never stored a thread, and this
    // call sits outside the try, so the container handles it.
    if (!Initialize.thread().isFinished()) {
      out.startObject("monitor");
      Initialize.thread().print(out);
      out.endObject();
      out.flush();
      return;
    }
    Database db = wr.getDatabase();
    // With no database there is nothing to check, so it returns without writing anything.
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Group grp = DatabaseQuery.getGroupByName(db, "admin");
      if (grp == null) {
        // A missing group still reaches the commit below, because only an exception skips it.
        res.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Group admin not found.");
      } else {
        out.startObject("monitor");
        out.field("message", "Connected to database and accessed a group OK");
        out.endObject();
        out.flush();
      }
      tr.commit();
    } catch (StartTransactionException ex) {
      // begin() failed here, so there is no open transaction to abort.
      wr.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
    } catch (DatabaseException ex) {
      wr.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
      tr.abort();
    } catch (Exception ex) {
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      tr.abort();
    } finally {
      // Runs on every path once a database was obtained, including the sendError paths.
      db.close();
      db = null;
    }
  }

  @Override
  public String getServletInfo() {
    return "Try's to connect to the database";
  }

}

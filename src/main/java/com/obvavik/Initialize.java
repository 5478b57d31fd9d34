/*
 * Servlet context listener that loads Settings at startup and builds a fixed, ordered list of nine
 * lifecycle modules. It wraps them in an InitializeThread and hands that thread to the
 * ProcessManager to run. The thread is kept in a static field that other code, such as DBMonitor,
 * reads through thread() to report progress. On shutdown the modules are stopped one by one in
 * reverse order. A RuntimeException during startup is logged, and the database is disabled with
 * the exception's message.
 */
package com.obvavik;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.lifecycle.AIModule;
import com.obvavik.lifecycle.CacheModule;
import com.obvavik.lifecycle.HelpModule;
import com.obvavik.lifecycle.IndexingModule;
import com.obvavik.lifecycle.InitializeThread;
import com.obvavik.lifecycle.LifeCycleTask;
import com.obvavik.lifecycle.MailModule;
import com.obvavik.lifecycle.OAuthModule;
import com.obvavik.lifecycle.ProcessModule;
import com.obvavik.lifecycle.SystemModule;
import com.obvavik.lifecycle.WebhookModule;
import com.obvavik.mail.IncomingMailHandler;

import java.util.List;
import java.util.Objects;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts up the system, so that we can be sure that everything is ready when
 * a hit comes in.
 *
 */
public final class Initialize implements ServletContextListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(Initialize.class);

  /**
   * Null until contextInitialized reaches setInitThread, and it stays null if startup threw before
   * that point.
   */
  private static @Nullable InitializeThread initThread = null;

  /**
   * Default constructor
   */
  public Initialize() {
    // Intentionally no initializations.
  }

  /**
   * Starts the system. We don't have go through much trouble to find out
   * where we are.
   *
   * @param event The event generated when the servlet starts.
   */
  public void contextInitialized(ServletContextEvent event) {
    try {
      ServletContext context = event.getServletContext();
      Settings.init(context, true);
      // This order is the order handed to the thread, and shutdown walks the thread's module list
      // backwards.
      List<LifeCycleTask> components = List.of(new CacheModule(),
                                                      new SystemModule(),
                                                      new IndexingModule(),
                                                      new WebhookModule(),
                                                      new MailModule(),
                                                      new ProcessModule(),
                                                      new OAuthModule(),
                                                      new AIModule(),
                                                      new HelpModule());

      InitializeThread thread = new InitializeThread(context, components);
      // The thread is stored before it is started, so thread() already returns it while the
      // modules are still being initialised.
      setInitThread(thread);
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);
    } catch (RuntimeException ex) {
      LOGGER.error("Failed to initialize ObvaVik", ex);
      // Only RuntimeException is caught, and it includes an exception from Settings.init or from
      // starting the thread.
      Database.disable("Failed to initialize ObvaVik: " + ex.getMessage());
    }
  }

  public void contextDestroyed(ServletContextEvent event) {
    long start = System.currentTimeMillis();
    InitializeThread thread = initThread;
    // Without a stored thread, startup failed early or never ran, so there are no modules to stop.
    if (thread == null) return;
    ServletContext context = event.getServletContext();
    // The incoming mail handler is told to shut down before any module's stop is called.
    IncomingMailHandler.setShutdown(true);
    // List.reversed() gives a reverse-ordered view, so the last module in the list is stopped
    // first.
    for (LifeCycleTask task : thread.modules().reversed()) {
      task.stop(context);
    }
    LOGGER.info("ObvaVik stopped in {}ms", System.currentTimeMillis() - start);
  }

  private static void setInitThread(InitializeThread thread) {
    Initialize.initThread = thread;
  }

  public static InitializeThread thread() {
    // Throws NullPointerException with this message instead of returning null.
    return Objects.requireNonNull(initThread, "Initialization thread not started");
  }

}

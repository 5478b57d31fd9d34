/*
 * Starts and stops the incoming mail server as the "mail" life cycle task. initMail and stopMail
 * both log any exception instead of throwing it. Because of this, a mail failure does not stop the
 * start-up loop in InitializeThread or the stop of the task.
 */
package com.obvavik.lifecycle;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.mail.IncomingMailServer;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Life cycle task for mail module.
 *
 */
public final class MailModule implements LifeCycleTask {

  /**
   * The application's logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MailModule.class);

  @Override
  public String name() {
    return "mail";
  }

  @Override
  public void init(ServletContext context) {
    initMail();
  }

  @Override
  public void stop(ServletContext context) {
    // Stop incoming mail server
    if (!"false".equals(GlobalSettings.getString("mailServer","true"))) {
      // Reached only when the mailServer setting is missing or is anything other than exactly
      // "false".
      stopMail();
      LOGGER.info("Mail server stopped");
    }
  }

  /**
   * Initialize the mailer
   */
  public static void initMail() {
    try {
      IncomingMailServer.getInstance().start();
    } catch (Exception ex) {
      LOGGER.error("Unable to start the mail server",ex);
    }
  }

  /**
   * Stops mail server.
   */
  public static void stopMail() {
    try {
      IncomingMailServer.getInstance().stop();
    } catch (Exception ex) {
      LOGGER.error("Unable to shut down the mail server",ex);
    }
  }
}

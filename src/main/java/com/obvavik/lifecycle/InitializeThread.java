/*
 * Runs start-up of each life cycle module on its own process thread and reports progress and
 * license status. process disables the database, calls init on each module in list order while
 * updating the thread status with the module name, and enables the database again once all
 * succeed. A runtime exception stops the loop, is logged, marks the thread failed and leaves the
 * database disabled with the error message. reportToLicenseServer posts the host name and version
 * to the license service and logs any error reply.
 */
package com.obvavik.lifecycle;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs initialization of ObvaVik on startup.
 *
 */
public final class InitializeThread extends ProcessThread {

  public static final String CURRENT_DB_VERSION = "6.30";
  private static final Logger LOGGER = LoggerFactory.getLogger(InitializeThread.class);
  /**
   * Captures the message attribute of the first error element, ending at the first closing quote
   * because the group is non-greedy.
   */
  private static final Pattern ERROR_MESSAGE_PATTERN = Pattern.compile("<error\\s+message=\"(.*?)\"");
  private final ServletContext context;
  private final List<LifeCycleTask> modules;
  /**
   * Progress counters written out by writeThreadElements. In the code shown they change only
   * through setTotal and setProgress, never in process.
   */
  private int total = 0;
  private int currentProgress = 0;

  public InitializeThread(ServletContext cont, List<LifeCycleTask> modules) {
    super(null, "ps-init", null);
    this.context = cont;
    this.modules = modules;
  }

  public List<LifeCycleTask> modules() {
    return this.modules;
  }

  @Override
  public void process() {
    try {
      // Disable until startup is finished
      Database.disable("Initializing ObvaVik");
      // Modules are initialised in the order given, so a module that needs another module's setup
      // must come after it in the list.
      for (LifeCycleTask module : this.modules) {
        updateStatus(ProcessStage.Status.INPROGRESS, "Initializing "+module.name()+" module");
        module.init(this.context);
      }
      Database.enable();
    } catch (final RuntimeException ex) {
      LOGGER.error("Failed to initialize ObvaVik", ex);
      fail("Initialization failed, see general log for details.");
      // Disabling again is needed because a module may already have enabled the database, as
      // IndexingModule does.
      Database.disable("Failed to initialize ObvaVik: " + ex.getMessage());
    } finally {
      // we don't report any details of any exceptions back - log file only for that
      complete("Initialization successful");
    }
  }

  @Override
  public void writeThreadElements(final OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.currentProgress);
    out.endObject();
  }

  public void setTotal(final int total) {
    this.total = total;
  }

  public void setProgress(final int progress) {
    this.currentProgress = progress;
  }

  /**
   * Tells the license server that we are online with our current local version. This just reports the
   * ObvaVik version number and the hostname.
   */
  public static void reportToLicenseServer() {
    String hostname = GlobalSettings.getWebsiteAddress();
    // Reporting is skipped for localhost and for any host ending in ".localhost".
    if ("localhost".equals(hostname) || hostname.endsWith(".localhost")) return;
    try {
      String service = "https://license.obvavik.example/public/api/report.xml?hostname="+hostname
            +"&version="+Settings.getObvaVikVersion();
      LOGGER.debug("License server request: {}", service);
      HttpURLConnection con = (HttpURLConnection) new URI(service).toURL().openConnection();
      con.setRequestMethod("POST");
      // getResponseCode sends the request. Any code other than 200, including other 2xx codes, is
      // handled as an error reply.
      int code = con.getResponseCode();
      if (code != 200) {
        // Read the error response
        try (InputStream in = con.getErrorStream()) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
          StringBuilder builder = new StringBuilder();
          int c;
          while ((c = reader.read()) != -1) {
            builder.append((char)c);
          }
          String xml = builder.toString();
          if (LOGGER.isWarnEnabled()) {
            Matcher m = ERROR_MESSAGE_PATTERN.matcher(xml);
            if (m.find()) {
              LOGGER.warn("Unable to report to license server: {}", m.group(1));
            } else {
              LOGGER.warn("Unable to report to license server: HTTP code {}", code);
            }
          }
        }
      }
    } catch (Exception ex) {
      // Every failure, such as a malformed address or a network error, is logged as a warning and
      // never propagates to the caller.
      LOGGER.warn("Unable to contact license server: {}", ex.toString());
    }
  }

}

/*
 * Serves the server's configuration as JSON or XML, and can reload it first. When the reload
 * parameter is "true", mail-related settings are captured and all settings are reinitialised from
 * the servlet context. Webhook, lockout and group-property state is then refreshed, and mail is
 * restarted only if a captured value changed or the incoming mail server reports modified files.
 * The output wraps six settings files, each written by addProperties, in one server-properties
 * collection, with password-like values masked by hideValue.
 */
package com.obvavik.system;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.lifecycle.MailModule;
import com.obvavik.mail.IncomingMailServer;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The generator to get the server's properties.
 *
 */
@Output(types = { OutputType.JSON, OutputType.XML })
public final class GetServerProperties implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Both viewing and reloading require the DevelopCheck permission.
    return new DevelopCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // reload properties
    if ("true".equals(req.getParameter(StandardParameters.reload))) {

      // Check which values change:
      int port = GlobalSettings.getInt("mailPort", 25);
      // These values must be read before Settings.init below; read afterwards, they would be
      // compared with themselves and the mail restart would never run.
      String domain = GlobalSettings.getString("emailDomain", "");
      String mailIp = GlobalSettings.getString("mailIp", "");
      String webSiteAddress = GlobalSettings.getString("webSiteAddress", "");
      String tlsKey = GlobalSettings.getString("mailTlsKey","");
      String tlsCertificate = GlobalSettings.getString("mailTlsCertificate","");
      boolean tlsRequired = GlobalSettings.getBoolean("mailTlsRequired", false);

      // Reload settings
      Settings.init(req.getHttpServletRequest().getServletContext(), false);

      // Reset webhooks
      WebhookManager.updateSettings();

      // Reset account lockout
      AccountLockout.retrieveSettings();

      // Reset group properties
      GroupProperties.clearCache();

      // Reload mail if necessary
      if (port != GlobalSettings.getInt("mailPort", 25)
         || !domain.equals(GlobalSettings.getString("emailDomain", ""))
         || !mailIp.equals(GlobalSettings.getString("mailIp", ""))
         || !webSiteAddress.equals(GlobalSettings.getString("webSiteAddress", ""))
         || !tlsKey.equals(GlobalSettings.getString("mailTlsKey",""))
         || !tlsCertificate.equals(GlobalSettings.getString("mailTlsCertificate",""))
         || tlsRequired != GlobalSettings.getBoolean("mailTlsRequired", false)
         || IncomingMailServer.getInstance().filesModified()) {
        // Stopping and then initialising restarts mail with the reloaded values; when nothing
        // mail-related changed this is skipped and mail keeps running.
        MailModule.stopMail();
        MailModule.initMail();
      }
    }

    // Everything done by global settings, need to output it
    UniversalPrinter out = res.getUniversalWriter();

    // start hierarchy
    out.startCollection("server-properties");

    // Each call emits one properties object tagged with the given type name, in this fixed order.
    addProperties(out, SettingsFile.GLOBAL, "global");
    addProperties(out, SettingsFile.DATABASE, "database");
    addProperties(out, SettingsFile.JDO, "jdo");
    addProperties(out, SettingsFile.MIME, "mime");
    addProperties(out, SettingsFile.GROUP, "group");
    addProperties(out, SettingsFile.PROJECT_DEFAULT, "project");

    out.endCollection();
    out.flush();
  }

  // Writes a properties object with the type field, plus a properties collection of name/value
  // pairs only when the file is defined; an undefined file yields an object with just its type.
  private void addProperties(UniversalPrinter out, SettingsFile file, String type) {
    out.startObject("properties");
    out.field("type", type);

    if (Settings.isDefined(file)) {
      Set<String> keys = Settings.keySet(file);

      // Special handling for global, which needs to include the default
      if (SettingsFile.GLOBAL == file) {
        // The keys are copied into a new set so that adding the default keys leaves the set
        // returned by Settings unchanged; a key present in both files is listed once.
        keys = new HashSet<>(keys);
        keys.addAll(Settings.keySet(SettingsFile.GLOBAL_DEFAULT));
      }

      out.startCollection("properties", OutputPrinter.CollectionOption.JSON_ONLY);
      for (String key : keys) {
        // Every value, including one for a default-only key, is read from the given file, with an
        // empty string as the fallback argument.
        String value = Settings.getString(file, key, "");
        out.startObject("property");
        out.field("name", key);
        boolean hide = hideValue(key, value);
        out.field("value", hide ? "[password hidden]" : value);
        out.endObject();
      }
      out.endCollection();
    }

    out.endObject();
  }

  /**
   * Hide password or secret value for security
   * @param key   Name of the value
   * @param value Value
   * @return true if password / secret
   */
  private static boolean hideValue(String key, String value) {
    // Empty values are never masked, so an unset password shows as empty. Example: key
    // "smtpPassword" with value "x" lower-cases to "smtppassword", which contains "password", so
    // it is hidden; "passwordAlgorithm" is exempted below.
    if (value.isEmpty()) return false;
    // excepted values
    if ("passwordAlgorithm".equals(key)) return false;
    String lcKey = key.toLowerCase();
    return lcKey.contains("password") || lcKey.contains("secret");
  }
}

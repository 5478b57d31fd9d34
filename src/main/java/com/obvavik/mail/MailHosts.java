package com.obvavik.mail;

import com.obvavik.base.organization.EmailConfig;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class to lookup the hosts sending/receiving emails from this server.
 *
 */
public final class MailHosts {

  /**
   * The logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MailHosts.class);

  /**
   * Cached values for hosts; can be reset via <code>clearInternalHosts()</code>
   */
  public static @Nullable Collection<String> internalHosts = null;

  /**
   * Utility class
   */
  private MailHosts() {
  }

  /**
   * Check if the specified email address is one accepted.
   *
   * <p>Returns <code>false</code> if the email address is <code>null</code> or empty.
   *
   * <p>If the email address ends with the value of "emailDomain" then it is considered valid.
   *
   * @param emailAddress The email address to check
   * @param db           The database connection
   *
   * @return <code>true</code> if the email can be mapped to this server;
   *         <code>false</code> otherwise.
   *
   * @throws DatabaseException In case of connection problems with the database.
   */
  public static boolean isValid(String emailAddress, Database db) throws DatabaseException {
    // Null or empty addresses are rejected before any domain lookup.
    if (Strings.isEmpty(emailAddress))
      return false;

    String emailDomain = GlobalSettings.get("emailDomain");
    List<String> allowedDomains = new ArrayList<>();
    // "pshosts" means accept any host known to the database, loaded once and cached.
    if ("pshosts".equals(emailDomain)) {
      allowedDomains.addAll(MailHosts.loadHosts(db));
    } else {
      allowedDomains.add(emailDomain);
    }
    OrganizationManager orgManager = OrganizationManager.instance();
    Set<String> configs = orgManager.getEmailConfigTemplates();
    // Domains from organization email configurations are accepted in addition to the main one.
    for (String template : configs) {
      EmailConfig config = orgManager.getEmailConfig(template);
      if (config != null && config.getEmailDomain() != null) {
        allowedDomains.add(config.getEmailDomain());
      }
    }
    LOGGER.debug("Checking domain of email for: {}", emailAddress);
    // Check against all domains
    for (String domain : allowedDomains) {
      if (emailAddress.endsWith("@"+ domain)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Load and cache the complete list of hosts.
   *
   * @param db The database connection
   *
   * @return the names of all hosts
   *
   * @throws DatabaseException in case of database error
   */
  private static Collection<String> loadHosts(Database db) throws DatabaseException {
    // The cache stays in use until clearInternalHosts is called, so new hosts are not seen until
    // then.
    if (internalHosts != null)
      return internalHosts;

    Collection<String> hosts = new ArrayList<>();
    // The arguments are passed to getAllHostsAlpha as they stand; every returned host name is
    // cached.
    for (Host h : DatabaseQuery.getAllHostsAlpha(db, false, -1, -1, false)) {
      hosts.add(h.getName());
    }
    internalHosts = hosts;
    return hosts;
  }

  /**
   * Clear the list of cached hosts
   */
  public static void clearInternalHosts() {
    internalHosts = null;
  }
}

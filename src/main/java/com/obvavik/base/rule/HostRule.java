package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The rules of hosts: a host is known by its name or by one of its aliases.
 */
public final class HostRule {

  private HostRule() {
  }

  /**
   * @param db   the database
   * @param name a host name or alias
   * @return the name of the host that the alias stands for, or the name itself
   * @throws QueryFailedException if the query fails
   */
  public static String resolveAlias(Database db, String name) throws QueryFailedException {
    // Aliases are looked up in lower case with the root locale, so the default locale cannot
    // change the letters. With no alias, the name is returned with its case unchanged.
    HostAlias alias = DatabaseQuery.getHostAliasByName(db, name.toLowerCase(Locale.ROOT));
    // An alias without a host or host name falls back to the name given.
    if (alias != null && alias.getHost() != null && alias.getHost().getName() != null) return alias.getHost().getName();
    return name;
  }

  /**
   * @param db   the database
   * @param name a host name or alias
   * @return the host, null if unknown
   * @throws QueryFailedException if the query fails
   */
  public static @Nullable Host resolveHost(Database db, String name) throws QueryFailedException {
    return DatabaseQuery.getHostByName(db, resolveAlias(db, name));
  }

  /**
   * @param db       the database
   * @param name     the host name
   * @param external whether the host is outside this server
   * @return the host created
   * @throws DatabaseException if it cannot be created
   */
  public static Host createHost(Database db, String name, boolean external) throws DatabaseException {
    Host host = Host.create(db);
    // Names are stored in lower case. Hosts created here are never virtual.
    host.setName(name.toLowerCase(Locale.ROOT));
    host.setExternal(external);
    host.setVirtual(Boolean.FALSE);
    return host.insert(db);
  }
}

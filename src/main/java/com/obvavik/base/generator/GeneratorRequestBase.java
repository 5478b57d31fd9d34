/*
 * Holds the parts of a generator request as plain fields that the caller fills through setters
 * before running a generator, and answers the request interface from them. Parameters live in one
 * map, and each typed getter reads from it, treating a missing or empty value as the given
 * default. The database and transaction getters throw unless their setters ran first. The
 * authenticated member, HTTP request, body and headers are left to subclasses.
 */
package com.obvavik.base.generator;

import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generator request whose parts are set by its maker, for running a generator outside an HTTP
 * exchange.
 */
public abstract class GeneratorRequestBase implements GeneratorRequest {

  /**
   * Filled only through putParameters, which merges, so a later call overwrites values of the same
   * name and keeps the rest.
   */
  private final Map<String, String> parameters = new HashMap<>();

  private @Nullable Database db;

  private @Nullable Transaction tr;

  private @Nullable Group group;

  private @Nullable Member member;

  private @Nullable URI uri;

  /**
   * Returned by getHostName when setHostName was never called.
   */
  private String hostname = "localhost";

  /**
   * @param db the database
   */
  public void setDatabase(Database db) {
    this.db = db;
  }

  /**
   * @param tr the transaction
   */
  public void setTransaction(Transaction tr) {
    this.tr = tr;
  }

  /**
   * @param group the group, may be null
   */
  public void setGroup(@Nullable Group group) {
    this.group = group;
  }

  /**
   * @param member the member, may be null
   */
  public void setMember(@Nullable Member member) {
    this.member = member;
  }

  /**
   * @param uri the URI, may be null
   */
  public void setURI(@Nullable URI uri) {
    this.uri = uri;
  }

  /**
   * @param hostname the host name
   */
  public void setHostName(String hostname) {
    this.hostname = hostname;
  }

  /**
   * Adds parameters, replacing those of the same name.
   *
   * @param params the parameters
   */
  public void putParameters(Map<String, String> params) {
    this.parameters.putAll(params);
  }

  @Override
  public Database getDatabase() {
    // Throws NullPointerException with "No database" if setDatabase was not called, so a generator
    // fails at first use rather than getting null.
    return Objects.requireNonNull(this.db, "No database");
  }

  @Override
  public Transaction getTransaction() {
    return Objects.requireNonNull(this.tr, "No transaction");
  }

  @Override
  public @Nullable Group getGroup() {
    return this.group;
  }

  @Override
  public @Nullable Member getMember() {
    return this.member;
  }

  @Override
  public @Nullable URI getURI() {
    return this.uri;
  }

  @Override
  public String getHostName() {
    return this.hostname;
  }

  @Override
  public @Nullable String getParameter(String name) {
    return this.parameters.get(name);
  }

  @Override
  public long getParameter(String name, long def) {
    String v = this.parameters.get(name);
    // A value that does not parse, such as "12x" or one beyond the range of a long, also yields
    // def through the catch below.
    if (v == null || v.isEmpty()) return def;
    try {
      return Long.parseLong(v);
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  @Override
  public String getParameter(String name, String def) {
    String v = this.parameters.get(name);
    return v != null && !v.isEmpty() ? v : def;
  }

  @Override
  public boolean getParameter(String name, boolean def) {
    String v = this.parameters.get(name);
    if (v == null || v.isEmpty()) return def;
    // Matching is exact and case-sensitive and leans to the default: with def true only "false"
    // gives false, and with def false only "true" gives true, so "TRUE" or "yes" return def.
    return def ? !"false".equals(v) : "true".equals(v);
  }

  @Override
  public @Nullable String getParameter(Parameter parameter) {
    return getParameter(parameter.getName());
  }

  /**
   * Unlike getParameter(Parameter), an empty value comes back as null, so callers need one null
   * check for both cases.
   */
  @Override
  public @Nullable String getNonEmptyParameter(Parameter parameter) {
    String v = this.parameters.get(parameter.getName());
    return v == null || v.isEmpty() ? null : v;
  }

  @Override
  public long getParameter(Parameter parameter, long def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public String getParameter(Parameter parameter, String def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public boolean getParameter(Parameter parameter, boolean def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public Map<String, String> getParameters() {
    // The wrapper is a read-only view, so parameters added later by putParameters show through it.
    return Collections.unmodifiableMap(this.parameters);
  }

  @Override
  public Logger getLogger(@Nullable Object o) {
    // A null object gets a logger named after this class.
    return LoggerFactory.getLogger(o != null ? o.getClass() : GeneratorRequestBase.class);
  }

}

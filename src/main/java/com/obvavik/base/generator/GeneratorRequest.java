package com.obvavik.base.generator;

import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The request that a generator processes: the database and transaction opened for it, the
 * objects that the path resolved (group, member, URI) and the parameters of the service.
 */
public interface GeneratorRequest {

  /**
   * @return the database opened for this request
   */
  Database getDatabase();

  /**
   * @return the transaction of this request
   */
  Transaction getTransaction();

  /**
   * @return the group named in the path, if any
   */
  @Nullable Group getGroup();

  /**
   * @return the member named in the path, if any
   */
  @Nullable Member getMember();

  /**
   * @return the member who made the request, if signed in
   */
  @Nullable Member getAuthenticatedMember();

  /**
   * @return the URI named in the path, if any
   */
  @Nullable URI getURI();

  /**
   * @return the host name that the request was sent to
   */
  String getHostName();

  /**
   * @return the HTTP request, if the request came over HTTP
   */
  HttpServletRequest getHttpServletRequest();

  /**
   * @param name the name of the parameter
   *
   * @return its value or null
   */
  @Nullable String getParameter(String name);

  /**
   * @param name the name of the parameter
   * @param def  the value when missing, empty or not a number
   *
   * @return the value as a long
   */
  long getParameter(String name, long def);

  /**
   * @param name the name of the parameter
   * @param def  the value when missing or empty
   *
   * @return the value
   */
  String getParameter(String name, String def);

  /**
   * @param name the name of the parameter
   * @param def  the value when missing or empty
   *
   * @return the value as a boolean
   */
  boolean getParameter(String name, boolean def);

  /**
   * @param parameter the parameter
   *
   * @return its value or null
   */
  @Nullable String getParameter(Parameter parameter);

  /**
   * @param parameter the parameter
   *
   * @return its value, or null when missing or empty
   */
  @Nullable String getNonEmptyParameter(Parameter parameter);

  /**
   * @param parameter the parameter
   * @param def       the value when missing, empty or not a number
   *
   * @return the value as a long
   */
  long getParameter(Parameter parameter, long def);

  /**
   * @param parameter the parameter
   * @param def       the value when missing or empty
   *
   * @return the value
   */
  String getParameter(Parameter parameter, String def);

  /**
   * @param parameter the parameter
   * @param def       the value when missing or empty
   *
   * @return the value as a boolean
   */
  boolean getParameter(Parameter parameter, boolean def);

  /**
   * @return all parameters of this request (read only)
   */
  Map<String, String> getParameters();

  /**
   * @param o the object that logs, or null
   *
   * @return a logger for its class
   */
  Logger getLogger(@Nullable Object o);

  /**
   * @return the body of the request as text (read once)
   *
   * @throws IOException if it cannot be read
   */
  @Nullable String getContent() throws IOException;

  /**
   * @return the body of the request as bytes (read once)
   *
   * @throws IOException if it cannot be read
   */
  byte @Nullable [] getData() throws IOException;

  /**
   * @param name the name of the header
   *
   * @return its value or null
   */
  @Nullable String getHeader(String name);

}

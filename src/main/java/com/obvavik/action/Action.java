package com.obvavik.action;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.DBObject;
import com.obvavik.publish.Publisher;

import org.jspecify.annotations.Nullable;

/**
 * A batched action.
 *
 * @param <T> Type of database object this action works with.
 */
public interface Action<T extends DBObject> {

  /**
   * @param obj An object to check permissions for
   * @return The permission(s) required to run this action for the given object.
   */
  PermissionCheck permissionCheck(T obj);

  /**
   * Initialise the process thread.
   * Should only be called once, before {@link #addObject(DBObject, Database)}.
   *
   * @param processor The processor.
   * @param db The database.
   * @param tr The database transaction.
   * @return The process thread.
   *
   * @throws ActionException
   */
  ProcessThread initThread(ActionProcessor<T> processor, Database db, Transaction tr) throws ActionException;

  /**
   * Initialise the publisher.
   * Should only be called once, before {@link #addObject(DBObject, Database)}.
   *
   * @param processor The processor.
   * @param db The database.
   * @param tr The database transaction.
   * @return The publisher.
   *
   * @throws ActionException
   */
  @Nullable Publisher initPublisher(ActionProcessor<T> processor, Database db, Transaction tr) throws ActionException;

  /**
   * @return Whether this action will create a process as opposed to a publisher.
   */
  boolean isProcess();

  /**
   * Add an object to this action.
   * Called after calls to one of {@link #initThread} or {@link #initPublisher}.
   *
   * @param obj The object to add.
   * @param db The database (should be the same as passed to {@link #initThread} or {@link #initPublisher}.
   *
   * @throws ActionException
   */
  void addObject(T obj, Database db) throws ActionException;

}

package com.obvavik.lifecycle;

import javax.servlet.ServletContext;

/**
 * Each task is started in list order by InitializeThread.
 */
public interface LifeCycleTask  {

  /**
   * @return The name of the task; used for the identification only.
   */
  public String name();

  /**
   * Initialize the task.
   *
   * @param context The Servlet context.
   */
  public void init(ServletContext context);

  /**
   * Stop the task gracefully if possible.
   *
   * @param context The Servlet context.
   */
  public void stop(ServletContext context);

}

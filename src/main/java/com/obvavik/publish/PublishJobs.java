/*
 * Keeps a static, thread-shared registry of active publish jobs, keyed by job ID. synchroniseJob
 * adds or refreshes a job while it is running and drops it once its status is terminal. The
 * readers list the jobs, optionally only those of one group, either as an XML string or through a
 * UniversalPrinter. They can also fetch a single job.
 */
package com.obvavik.publish;

import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.LoggerFactory;

public final class PublishJobs {

  /**
   * ConcurrentHashMap lets jobs be updated while other threads iterate; each iteration sees a
   * weakly consistent view of the map.
   */
  private static final Map<String, PublishJobDetails> CURRENT_JOBS = new ConcurrentHashMap<>();

  private PublishJobs() {}

  public static boolean hasJobs() {
    return !CURRENT_JOBS.isEmpty();
  }

  public static boolean hasJob(String jobid) {
    return CURRENT_JOBS.containsKey(jobid);
  }

  public static void removeJob(@Nullable String jobid) {
    if (jobid == null) return;
    PublishJobs.CURRENT_JOBS.remove(jobid);
  }

  /**
   * A completed job is removed. Any other job is stored under its ID, replacing the earlier
   * details for that ID, so repeated calls just refresh the entry.
   */
  public static void synchroniseJob(@Nullable PublishJobDetails job) {
    if (job == null) {
        return;
    } else if (job.isCompleted()) {
      PublishJobs.CURRENT_JOBS.remove(job.id());
    } else {
      PublishJobs.CURRENT_JOBS.put(job.id(), job);
    }
  }

  public static String getCurrentJobsAsXML(@Nullable String groupname) {
    XMLStringWriter jobsXml = new XMLStringWriter(XML.NamespaceAware.No);
    jobsXml.openElement("jobs");
    for (PublishJobDetails jd : CURRENT_JOBS.values()) {
      // A null group name lists the jobs of all groups; otherwise only exact group-name matches
      // are kept.
      if (groupname != null && !groupname.equals(jd.getGroup())) continue;
      // A job that fails to serialise is logged and skipped, so the remaining jobs are still
      // written.
      try {
        jd.toXML(jobsXml);
      } catch (IOException ex) {
        LoggerFactory.getLogger(PublishJobs.class).error("Failed to write job as XML: ", ex);
      }
    }
    jobsXml.closeElement();
    return jobsXml.toString();
  }

  public static void printCurrentJobs(@Nullable String groupname, UniversalPrinter out) {
    out.startCollection("jobs");
    for (PublishJobDetails jd : CURRENT_JOBS.values()) {
      if (groupname != null && !groupname.equals(jd.getGroup())) continue;
      jd.print(out);
    }
    out.endCollection();
  }

  public static @Nullable String getJobAsXML(@Nullable String jobid) {
    // A null ID gives null, while an unknown ID gives an empty "<job />" element, so callers can
    // tell the two cases apart.
    if (jobid == null) return null;
    PublishJobDetails jd = CURRENT_JOBS.get(jobid);
    if (jd == null) return "<job />";
    XMLStringWriter jobAsXml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      jd.toXML(jobAsXml);
    } catch (IOException ex) {
      LoggerFactory.getLogger(PublishJobs.class).error("Failed to write job as XML: ", ex);
    }
    return jobAsXml.toString();
  }

  public static @Nullable PublishJobDetails getJob(String jobid) {
    return CURRENT_JOBS.get(jobid);
  }
}

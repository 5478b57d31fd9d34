/*
 * Registers the "oauth" lifecycle task. init schedules a daily purge of old persistent tokens on
 * one shared, named scheduler thread, with the first run at the next 3 AM in the system time zone.
 * stop destroys the access-token, code and challenge manager singletons and then shuts that
 * scheduler down.
 */
package com.obvavik.lifecycle;

import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.db.oauth.PersistentTokenPurgeThread;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

public final class OAuthModule implements LifeCycleTask {

  /**
   * Every 24h we check for old persistent ref token and revoke them.
   */
  private static final int TOKEN_PURGE_PERIOD_MS = 86400000;

  /**
   * Scheduled thread for token purges, though there should only be one
   */
  private static final ScheduledExecutorService purgeScheduler = Executors.newSingleThreadScheduledExecutor(
      Thread.ofPlatform().name("ps-persistent-scavenger").factory());

  @Override
  public String name() {
    return "oauth";
  }

  @Override
  public void init(final ServletContext context) {
    // Calculate initial delay so it runs at precisely 3AM
    long start = LocalDateTime.of(LocalDate.now(), LocalTime.of(3, 0))
      .atZone(ZoneOffset.systemDefault())
      .toInstant()
      .toEpochMilli();
    long now = System.currentTimeMillis();
    // If today's 3 AM has already passed, the run moves to tomorrow. For example, at 10:00 the
    // start is 17 h ahead, not 7 h behind.
    if (start < now) {
      start += TOKEN_PURGE_PERIOD_MS;
    }
    // The delay is a fixed offset measured from now. Later runs repeat every period after the
    // first, whatever the wall clock does.
    purgeScheduler.scheduleAtFixedRate(new PersistentTokenPurgeThread(), start - now, TOKEN_PURGE_PERIOD_MS, TimeUnit.MILLISECONDS);
  }

  @Override
  public void stop(final ServletContext context) {
    AccessTokenManager.singleton().destroy();
    CodeManager.singleton().destroy();
    ChallengeManager.singleton().destroy();

    // shutdown stops this executor from starting later periodic runs. Because the executor is
    // static, it cannot be scheduled again after this call.
    purgeScheduler.shutdown();
  }

}

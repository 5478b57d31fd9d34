/*
 * Runs ProcessThread subclasses through the ProcessManager singleton. They report progress with
 * updateStatus, finish with complete or fail, and poll wasCancelled so that a cancel can stop
 * them. start registers each thread under its thread id until clearIfFinished removes it. A thread
 * can also be run on the test's own thread with run. A failure stays the current status even when
 * complete follows it, and an exception from process fails the thread with a fixed prefix.
 */
package com.obvavik.base.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProcessThreadTest {

  /** Goes through its steps, or loops until cancelled when endless. */
  static final class Steps extends ProcessThread {
    /**
     * Released as process begins, so the cancel test acts only once the loop is running.
     */
    final CountDownLatch running = new CountDownLatch(1);
    final int steps;
    int done = 0;

    Steps(int steps) {
      super("tester", "Steps", null);
      this.steps = steps;
    }

    @Override
    public void process() {
      this.running.countDown();
      // A negative step count loops until cancelled.
      while (this.steps < 0 || this.done < this.steps) {
        // The cancel flag is checked once per step; a cancelled thread completes with a message
        // instead of failing.
        if (wasCancelled()) {
          complete("Stopped after " + this.done + " steps");
          return;
        }
        // Each step records one INPROGRESS stage, which runsItsStages counts: three steps give
        // three stages.
        updateStatus(ProcessStage.Status.INPROGRESS, "Step " + ++this.done, false);
        try {
          // The pause stops the endless loop from spinning and leaves time for a cancel between
          // steps.
          Thread.sleep(5);
        } catch (InterruptedException ex) {
          return;
        }
      }
      complete("Done " + this.done + " steps");
    }
  }

  private static void await(ProcessThread t) throws InterruptedException {
    // Polls every 10 ms, up to 500 times, which waits about five seconds before failing.
    for (int i = 0; i < 500 && !t.isFinished(); i++) Thread.sleep(10);
    assertTrue(t.isFinished(), "thread did not complete");
  }

  @Test
  void runsItsStages() throws InterruptedException {
    Steps t = new Steps(3);
    ProcessManager.getInstance().start(t);
    assertSame(t, ProcessManager.getInstance().getThread(t.getThreadID()));
    await(t);
    assertEquals(3, t.done);
    assertEquals(ProcessStage.Status.COMPLETED, t.getCurrentStatus().getStatus());
    assertEquals("Done 3 steps", t.getCurrentStatus().getMessage());
    assertEquals(3, t.getStages().stream().filter(s -> s.status() == ProcessStage.Status.INPROGRESS).count());
    assertFalse(t.hasError());
    // Once clearIfFinished has run, the manager no longer knows the id.
    ProcessManager.getInstance().clearIfFinished(t.getThreadID());
    assertNull(ProcessManager.getInstance().getThread(t.getThreadID()));
  }

  @Test
  void stopsWhenCancelled() throws InterruptedException {
    Steps t = new Steps(-1);
    ProcessManager.getInstance().start(t);
    assertTrue(t.running.await(5, TimeUnit.SECONDS));
    // cancel returns true for a known id and false for an unknown one.
    assertTrue(ProcessManager.getInstance().cancel(t.getThreadID()));
    await(t);
    assertTrue(t.wasCancelled());
    assertTrue(t.getCurrentStatus().getMessage().startsWith("Stopped after"));
    assertFalse(ProcessManager.getInstance().cancel("no-such-thread"));
  }

  @Test
  void failureStaysTheCurrentStatus() {
    ProcessThread t = new ProcessThread(null, "Failing", null) {
      @Override
      public void process() {
        fail("Broken");
        complete("Finished");
      }
    };
    // Prepared and then run directly on the test thread, so the result is known as soon as run
    // returns.
    ProcessManager.getInstance().prepareForStart(t, false);
    t.run();
    assertTrue(t.isFinished());
    assertTrue(t.hasError());
    assertEquals(ProcessStage.Status.FAILED, t.getCurrentStatus().getStatus());
    assertEquals("Broken", t.getFailMessage());
  }

  @Test
  void anExceptionFailsTheThread() {
    ProcessThread t = new ProcessThread(null, "Throwing", null) {
      @Override
      public void process() {
        throw new IllegalStateException("boom");
      }
    };
    // Even without prepareForStart, run catches the exception and records it as "Unexpected error:
    // " followed by its message.
    t.run();
    assertTrue(t.isFinished());
    assertEquals("Unexpected error: boom", t.getFailMessage());
  }

}

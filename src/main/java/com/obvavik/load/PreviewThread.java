/*
 * Runs a preview AntScript as a process thread. The script is attached through setAntScript before
 * process runs, a cancel is passed on to it, and its progress is written into the thread's output.
 */
package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.model.Group;

import org.jspecify.annotations.Nullable;

/**
 * The thread that runs a preview script.
 */
public final class PreviewThread extends ProcessThread {

  private @Nullable AntScript script;

  PreviewThread(String username, Group group, LoadingZone zone) {
    super(username, "Preview", group);
  }

  public void setAntScript(AntScript script) {
    this.script = script;
  }

  @Override
  public void cancel() {
    super.cancel();
    // Forwards the cancel to the running script, if one has been attached.
    if (this.script != null) {
      this.script.cancel();
    }
  }

  @Override
  public void process() {
    if (this.script == null) {
      fail("No preview script to run!");
    } else {
      try {
        // The thread is named after the file the script processes, so that it can be told apart in
        // listings.
        setName("Preview of " + this.script.getProcessedFile().getPath());
        this.script.run();
      } catch (Exception ex) {
        fail("Loading Thread failed: " + ex.getMessage());
      }
    }
    complete("Success!!");
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    if (this.script != null) {
      this.script.print(out);
    }
  }

}

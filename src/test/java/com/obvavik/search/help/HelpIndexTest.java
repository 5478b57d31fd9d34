package com.obvavik.search.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.Settings;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSHelpContent;
import com.obvavik.search.flint.PSRequester;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.flint.indexing.IndexBatch;

class HelpIndexTest {

  @TempDir
  Path webapp;

  @Test
  void helpFilesQueuedIndexedAndVersioned() throws Exception {
    ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ServletContext.class}, (proxy, method, args) -> switch (method.getName()) {
          case "getRealPath" -> this.webapp.toString();
          case "getContextPath" -> "/ps";
          default -> null;
        });
    Settings.init(context, false);
    Path help = PSHelpContent.CONTENT_ROOT.toPath();
    Files.createDirectories(help.resolve("guide"));
    Files.writeString(help.resolve("guide/start.psml"), "<document><section><para>Getting started</para></section></document>");
    Files.writeString(help.resolve("notes.txt"), "not PSML");
    List<String> paths = HelpIndexingThread.listPSMLFiles(help);
    assertEquals(List.of("guide/start.psml"), paths);

    IndexMaster.initialise(PSHelpContent.CONTENT_ROOT.getParentFile().getParentFile());
    try {
      IndexMaster master = IndexMaster.getInstance();
      assertEquals(Instant.EPOCH, HelpIndexVersion.getHelpIndexVersion());
      IndexBatch batch = new IndexBatch("help/help/test", paths.size() + 1);
      master.clearHelpIndex(batch, new PSRequester("test"));
      assertTrue(master.indexHelpDocument("guide/start.psml", batch, new PSRequester("test")));
      assertFalse(master.indexHelpDocument("../outside.psml", batch, new PSRequester("test")));
      assertFalse(master.indexHelpDocument("missing.psml", batch, new PSRequester("test")));
      for (int i = 0; i < 100 && !batch.isFinished(); i++) Thread.sleep(50);
      assertTrue(batch.isFinished());
      for (int i = 0; i < 100 && Instant.EPOCH.equals(HelpIndexVersion.getHelpIndexVersion()); i++) Thread.sleep(50);
      assertTrue(HelpIndexVersion.getHelpIndexVersion().isAfter(Instant.now().minusSeconds(60)));
    } finally {
      IndexMaster.getInstance().destroy();
    }
  }

}

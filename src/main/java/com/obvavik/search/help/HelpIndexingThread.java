package com.obvavik.search.help;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

/**
 * The indexing of the built-in help files.
 */
public final class HelpIndexingThread {

  private HelpIndexingThread() {
  }

  /**
   * @param root the help folder
   * @return the paths of the PSML files under it, relative to it with '/' separators, sorted;
   *         empty if the folder cannot be read
   */
  public static List<String> listPSMLFiles(Path root) {
    if (!Files.isDirectory(root)) return List.of();
    try (Stream<Path> files = Files.walk(root)) {
      // Only regular files whose names end in lowercase ".psml" are listed.
      return files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".psml"))
          .map(p -> root.relativize(p).toString().replace('\\', '/'))
          .sorted()
          .toList();
    } catch (IOException | RuntimeException ex) {
      // Files.walk reports read errors met mid-walk as UncheckedIOException, which the
      // RuntimeException catch covers.
      LoggerFactory.getLogger(HelpIndexingThread.class).error("Unable to list the help files in {}", root, ex);
      return List.of();
    }
  }

}

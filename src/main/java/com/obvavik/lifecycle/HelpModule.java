/*
 * Rebuilds the built-in help search index when the help files on disk are newer than the recorded
 * index version, as the "help" life cycle task. init runs the check only when the servlet context
 * carries an "update" attribute, and stop does nothing. updateHelpIndex compares the recorded
 * version with the newest file time that lastHelpModified finds. When a rebuild is due, it clears
 * the help index and queues every help PSML document in one shared batch.
 */
package com.obvavik.lifecycle;

import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSHelpContent;
import com.obvavik.search.flint.PSRequester;
import com.obvavik.search.help.HelpIndexVersion;
import com.obvavik.search.help.HelpIndexingThread;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.servlet.ServletContext;

import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpModule implements LifeCycleTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelpModule.class);

    @Override
    public String name() {
        return "help";
    }

    @Override
    public void init(ServletContext context) {
        // Any non-null attribute value turns the update on, whatever that value is.
        var update = context.getAttribute("update") != null;
        if (update)
            updateHelpIndex();
    }

    @Override
    public void stop(ServletContext context) {}

    /**
     * Does nothing when no help index version is recorded. A rebuild needs the newest file to be
     * more than five minutes after the version. With a version of 10:00, a newest file at 10:04
     * skips the rebuild and one at 10:06 triggers it.
     */
    public static void updateHelpIndex() {
        Instant currentVersion = HelpIndexVersion.getHelpIndexVersion();
        if (currentVersion != null) {
            // build the help index if the files were modified more than 5 minutes after the current version
            Path helpRoot = PSHelpContent.CONTENT_ROOT.toPath();
            Instant filesVersion = lastHelpModified(helpRoot);
            if (currentVersion.plus(5L, ChronoUnit.MINUTES).isBefore(filesVersion) ) {
                // rebuild index
                long before = System.currentTimeMillis();
                LOGGER.info("Generating Help Index");
                IndexMaster master = IndexMaster.getInstance();
                List<String> paths = HelpIndexingThread.listPSMLFiles(helpRoot);
                // The batch is sized as one more than the document count, because the clear step
                // below uses the same batch as every document.
                IndexBatch batch = new IndexBatch("help/help/ObvaVik Initialise - index built-in help content", paths.size()+1);
                master.clearHelpIndex(batch, new PSRequester("ObvaVik Initialise - clear built-in help index"));
                PSRequester requester = new PSRequester("ObvaVik Initialise - index built-in help content");
                for (String path : paths) {
                    // A document that cannot be queued is logged as a warning and skipped, and the
                    // loop carries on with the rest.
                    if (!master.indexHelpDocument(path, batch, requester)) {
                        LOGGER.warn("Failed to add {} to help index", path);
                    }
                }
                LOGGER.info("Help Index Content added {} documents to indexing queue in {}ms", paths.size(), System.currentTimeMillis() - before);
            }
        }
    }

    /**
     * Returns the newest modification time of any file under root. If the walk fails with an I/O
     * error, the newest time seen before the error is returned, or the epoch if no file was
     * visited. With the epoch, updateHelpIndex skips the rebuild for any recorded version after
     * the epoch.
     */
    public static Instant lastHelpModified(Path root) {
        MostRecentVisitor visitor = new MostRecentVisitor();
        try {
            Files.walkFileTree(root, visitor);
        } catch (IOException ex) {
            LOGGER.error("Unable to walk tree to check of help has changed {}", ex.getMessage(), ex);
            LOGGER.error("YOU NEED TO INDEX THE HELP MANUALLY");
        }
        return visitor.get();
    }

    private static class MostRecentVisitor extends SimpleFileVisitor<Path> {

        /**
         * Starts at the epoch, so any file time after it replaces the value; an empty tree leaves
         * it at the epoch.
         */
        FileTime mostRecent = FileTime.from(Instant.EPOCH);

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // keep the most recent modification time
            FileTime lastModified = Files.getLastModifiedTime(file);
            // Only files reach visitFile here, so directory modification times are never compared.
            if (lastModified.compareTo(mostRecent) > 0)
                mostRecent = lastModified;
            return FileVisitResult.CONTINUE;
        }

        public final Instant get() {
            return mostRecent.toInstant();
        }

    }

}

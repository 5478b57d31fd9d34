/*
 * Sets up the application's caches at start-up and shuts them down at stop as the "cache" life
 * cycle task. init reloads logging, removes leftover Ehcache 2 files from the cache persistence
 * directory, creates the cache manager and registers each named cache spec. Only after that does
 * it initialise the account lockout, group state and publication managers. stop shuts the cache
 * provider down, which its log messages describe as flushing the cache to disk.
 */
package com.obvavik.lifecycle;

import com.obvavik.base.cache.CacheProvider;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.member.ProfilePictureServlet;
import com.obvavik.uri.FetchExternalURIMetadata;
import com.obvavik.url.ExternalFaviconServlet;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Life cycle task for cache module.
 *
 */
public final class CacheModule implements LifeCycleTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(CacheModule.class);

    @Override
    public String name() {
        return "cache";
    }

    @Override
    public void init(ServletContext context) {
        // Logging is reloaded first so that the cache setup messages go through the ObvaVik
        // configuration.
        XLogConfigurator.reload("logback-obvavik.xml");
        // Clean up any legacy ehcache files from Ehcache 2.
        deleteLegacyEhCacheFiles();
        LOGGER.info("Initializing cache");
        // Initialize the cache manager
        CacheProvider.manager();
        CacheProvider.getMaxCacheDiskSizeMB();
        // Initialize all named caches
        List<CacheSpec<?, ?>> specs = List.of(
                FetchExternalURIMetadata.CACHE_SPEC,
                ExternalFaviconServlet.CACHE_SPEC,
                ProfilePictureServlet.CACHE_SPEC,
                DocumentContentResolver.CACHE_SPEC,
                UserDetailsManager.CACHE_SPEC,
                MembershipCache.CACHE_SPEC
        );
        // getOrCreateCache is called once for each listed spec, so all six caches exist before the
        // three managers below are initialised.
        for (CacheSpec<?, ?> spec : specs) {
            CacheProvider.getOrCreateCache(spec);
        }
        AccountLockout.init();
        GroupStateManager.init();
        PublicationManager.init();
    }

    @Override
    public void stop(ServletContext context) {
        LOGGER.info("Flushing cache to disk");
        CacheProvider.shutdown();
        LOGGER.info("Completed flushing cache to disk");
    }

    /**
     * Removes files matching *.data or *.index directly inside the persistence directory;
     * subdirectories are not searched. It returns at once when no directory is configured or the
     * directory does not exist. The directory itself is deleted only when at least one such file
     * was found and nothing is left afterwards. A folder holding other content, or one that never
     * had legacy files, is kept. An I/O error while listing is logged as a warning and does not
     * stop start-up.
     */
    private static void deleteLegacyEhCacheFiles() {
        Path root = CacheProvider.getPersistenceDirectory();
        if (root == null || !Files.exists(root)) return;

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root, "*.{data,index}")) {
            boolean found = false;
            for (Path file : stream) {
                found = true;
                tryDelete(file);
            }
            // If legacy files were found and the folder is now empty, delete the folder too
            if (found) {
                String[] files = root.toFile().list();
                // list returns null on an I/O error, and in that case the folder is kept.
                if (files != null && files.length == 0) {
                    Files.delete(root);
                    LOGGER.info("Deleted legacy EHCache 2 folder");
                }
            }
        } catch (IOException ex) {
            LOGGER.warn("Error checking for legacy EHCache 2 files", ex);
        }
    }

    /**
     * A failed deletion is logged instead of thrown, so one file that cannot be deleted does not
     * stop the loop over the rest. Such a file also leaves the folder non-empty, so the folder
     * stays.
     */
    private static void tryDelete(Path file) {
        try {
            Files.delete(file);
            LOGGER.info("Deleted legacy EHCache 2 file: {}", file.getFileName());
        } catch (IOException ex) {
            LOGGER.warn("Failed to delete legacy EHCache 2 file: {}", file.getFileName(), ex);
        }
    }
}

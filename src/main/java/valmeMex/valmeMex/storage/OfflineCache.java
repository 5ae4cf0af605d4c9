package valmeMex.valmeMex.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingCompletionType;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.Util;

/**
 * cache used to store any files used in offline mode. cache should be updated whenever the set of
 * urls change for an app.
 *
 * Uses two DS:
 * in-memory map of <templateId> --> <list of CachedFileMetadata>
 * in-memory map of templateId+url --> CachedFileMetadata
 *
 * NOTE: Currently does not update the cache after it has started updating for a new set
 * of files to cache. Any calls to setCachedFilesForAppTemplate get stored in a queue to be called
 * at a later time, after the file caching has completed.
 */
public class OfflineCache {
    private static final String TAG = "OfflineCache";
    /**
     * 7 days equals 604,800,000 ms. Rows marked for deletion longer ago than this are purged at
     * the next initialization.
     */
    private final static long PENDING_DELETION_TTL = TimeUnit.DAYS.toMillis(7); // 7 days
    private static OfflineCache instance;
    private static String offlineCachePath;
    private static final Object initializationLock = new Object();
    private CacheCompletedListener cacheCompletedListener;
    private CacheProgressListener cacheProgressListener;
    private FileDownloader.MultipleFileDownloadCancellation currentCachingCancellation;
    private final Object requestQueueLock = new Object();
    private final Object databaseAndInMemoryCacheLock = new Object();
    private final Queue<CacheRequest> requestQueue = new LinkedList<>();

    /////////////////////////////////////////////////////////////////////////
    // In-memory cache of items in db

    /**
     * in-memory hash map. Maps an appTemplateId to a list of CachedFileMetadata. This is needed
     * to be able to know which items are in the cache for an app template
     */
    private final Map<String, List<CachedFileMetadata>> cachedFileMetadataMap =
            Collections.synchronizedMap(new HashMap<String, List<CachedFileMetadata>>());

    /**
     * in-memory hash map. maps appTemplateId+url to CachedFileMetadata. This is needed for quickly
     * looking up CachedFileMetadata by url and template. There is separate map (as opposed to just
     * using the above list and doing a lookup by url) because the composite url&templateId
     * key is the primary use case for structure, as opposed to app template id.
     */
    private final Map<String, CachedFileMetadata> cachedUrlMetadataMap =
            Collections.synchronizedMap(new HashMap<String, CachedFileMetadata>());

    ///////////////////////////////////////////////////////////////
    // INITIALIZATION

    /**
     * listener called when caching completes
     */
    public interface CacheCompletedListener {
        void onCachingComplete(CachingCompletionInfo info);
    }

    public interface CacheProgressListener{
        void onProgress(CachingProgressInfo info);
    }

    /**
     * The singleton is created and initialized while holding initializationLock, so a second
     * caller waits instead of seeing an empty cache.
     */
    public static OfflineCache getInstance() {
        synchronized (initializationLock) {
            if (instance == null) {
                instance = new OfflineCache();
                instance.initialize();
            }
        }
        return instance;
    }

    /**
     * The maps are loaded before orphans are computed, because orphan detection depends on them.
     * Expired rows are already left out of the maps, so their files count as orphans here.
     */
    private void initialize() {
        initializeInMemoryCachesFromDatabase();
        deleteOrphanedFilesFromCache();
    }

    /**
     * A file is orphaned when it is in the cache directory but no metadata entry refers to it by
     * name. Files of items pending deletion are still referenced, so they are kept.
     */
    private Set<String> getOrphanedFilesInCache() {
        synchronized (databaseAndInMemoryCacheLock) {
            Set<String> orphanedFiles = getCacheFileNames();
            for (String templateId : cachedFileMetadataMap.keySet()) {
                for (CachedFileMetadata metadata : cachedFileMetadataMap.get(templateId)) {
                    // A null filePath means the url has a row but no downloaded file yet.
                    if (metadata.filePath == null) {
                        continue;
                    }
                    File file = new File(metadata.filePath);
                    String fileName = file.getName();
                    if (orphanedFiles.contains(fileName)) {
                        orphanedFiles.remove(fileName);
                    }
                }
            }
            return orphanedFiles;
        }
    }

    private void deleteOrphanedFilesFromCache() {
        synchronized (databaseAndInMemoryCacheLock) {
            Logger.logDebug("Starting to delete orphaned files");
            int deletedOrphanedFiles = 0;
            int failedDeletes = 0;
            Set<String> orphanedFiles = getOrphanedFilesInCache();

            for (String orphanedFile : orphanedFiles) {
                boolean wasDeleted = deleteFileFromCache(orphanedFile);
                if (wasDeleted) {
                    deletedOrphanedFiles++;
                } else {
                    failedDeletes++;
                }
            }

            Logger.logDebug("deleted " + deletedOrphanedFiles + " orphaned cache files");
            Logger.logDebug(failedDeletes + " cache files were not able to be deleted");
        }
    }

    private static Set<String> getCacheFileNames() {
        createCacheDirectoryIfNotExists();
        Set<String> filePaths = new HashSet<>();
        File offlineFileDir = new File(getOfflineCachePath());
        String[] fileNames = offlineFileDir.list();
        filePaths.addAll(Arrays.asList(fileNames));
        return filePaths;
    }

    private static void createCacheDirectoryIfNotExists() {
        File offlineCacheFile = new File(getOfflineCachePath());
        if (!offlineCacheFile.exists()) {
            offlineCacheFile.mkdir();
        }
    }

    /**
     * The path is computed once and stored in a static field. The directory is created on first
     * use.
     */
    static String getOfflineCachePath() {
        if (offlineCachePath == null) {
            offlineCachePath = Util.combinePaths(AppSheetApplication.getFilesDirPath(), "/offline/");
            createCacheDirectoryIfNotExists();
        }
        return offlineCachePath;
    }

    /**
     * initialize the app's set of cached files. Not a long running task, so no callbacks needed
     */
    private void initializeInMemoryCachesFromDatabase() {
        synchronized (databaseAndInMemoryCacheLock) {
            // get all the data from the db
            AppSheetDatabaseOpenHelper dbOpenHelper = new AppSheetDatabaseOpenHelper();
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
            String sql = "Select * from CachedFilesForTemplate Order By TemplateId";
            Cursor cursor = db.rawQuery(sql, new String[]{});

            // add the data to the maps
            final List<CachedFileMetadata> toDelete = new ArrayList<>();
            while (cursor.moveToNext()) {

                // update cachedFileMetadataMap
                String templateId = cursor.getString(cursor.getColumnIndex("TemplateId"));
                // Lists built here are synchronized. Entries inside a template are ordered by the
                // query's TemplateId sort only.
                if (!cachedFileMetadataMap.containsKey(templateId)) {
                    cachedFileMetadataMap.put(templateId, Collections.synchronizedList(
                            new ArrayList<CachedFileMetadata>()));
                }
                int deletionTimestampIdx = cursor.getColumnIndex("DeletionTimeStamp");
                CachedFileMetadata metadata = new CachedFileMetadata(
                        cursor.getLong(cursor.getColumnIndex("Id")),
                        cursor.getString(cursor.getColumnIndex("Url")),
                        cursor.getString(cursor.getColumnIndex("MimeType")),
                        cursor.getString(cursor.getColumnIndex("FileName")),
                        cursor.isNull(deletionTimestampIdx) ?
                                null : cursor.getLong(deletionTimestampIdx));

                // clean up db: remove any items whose pending-deletion period has expired
                if (metadata.shouldDelete()) {
                    // Expired rows are left out of both in-memory maps straight away. Their rows
                    // and files are removed later on a pool thread, using its own writable
                    // connection, because the read connection is closed below.
                    toDelete.add(metadata);
                    continue;
                }

                cachedFileMetadataMap.get(templateId).add(metadata);

                // update cachedUrlMetadataMap
                cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(templateId, metadata.url),
                        metadata);
            }

            cursor.close();
            db.close();
            if (toDelete.size() > 0) {
                Logger.logDebug(TAG, "files to delete: " + toDelete.size());
                // Runs asynchronously. A failure on one item is logged and the remaining items are
                // still processed. Only successful removals count toward the event.
                ThreadPoolManager.execute(() -> {
                    int i = 0;
                    SQLiteDatabase writeableDb = dbOpenHelper.getWritableDatabase();

                    for (CachedFileMetadata metadata : toDelete) {
                        try {
                            removeCachedItem(metadata, writeableDb);
                            i++;
                        } catch (Exception e) {
                            Logger.logDebugException("Exception thrown while removing file from " +
                                    "cache. file URL: " + metadata.url, e);
                        }
                    }
                    writeableDb.close();
                    Logger.logDebug(TAG, "done deleting files");
                    if (i > 0) {
                        EventLogManager.getInstance().logCachedFilesDeletedEvent(i);
                    }
                });
            }
        }
    }

    /**
     * need a composite key (compound key) of template and url for storage and lookup
     */
    private String getLookupKeyFromUrlAndTemplate(String appTemplateId, String url) {
        return appTemplateId + url;
    }

    /**
     * delete the specified file from the offline cache directory
     * @return boolean indicating if the file was successfully deleted
     */
    private boolean deleteFileFromCache(String filePath) {
        try {
            // Orphan names are bare file names, so they are resolved against the cache directory.
            // Absolute paths are used as given.
            if (!Util.isAbsolutePath(filePath)) {
                filePath = Util.combinePaths(getOfflineCachePath(), filePath);
            }
            File offlineFile = new File(filePath);
            boolean success = offlineFile.delete();
            if (success) {
                Logger.logDebug("deleted file " + filePath + " from offline cache");
            } else {
                Logger.logDebug("failed to deleted file " + filePath + " from offline cache");
            }
            return success;
        } catch (Exception ex) {
            Logger.logDebugException("failed to delete file in offline cache", ex);
            return false;
        }
    }

    ///////////////////////////////////////////////
    // HELPERS TO UPDATE CACHE

    /**
     * downloads the files of an app template that are not cached yet and are not pending
     * deletion.
     * @param templateId           template id
     * @param authCookie           the authCookie used to call the server
     * @param totalRequestedFiles  the number of files the app template requested to cache. Used in
     *                             progress updates to keep track of a cache percentage. Note
     *                             that this number may be different from the number of files
     *                             downloaded since it may correspond 1-1 with the number of
     *                             cached urls for AppTemplate, and there may be duplicates,
     *                             filtered urls, etc.
     * @param callback             callback to trigger after everything is finished caching. Any
     *                             output should be handled in cache callbacks
     */
    private void updateFilesInCacheForTemplate(final String templateId, final String authCookie,
                                               final int totalRequestedFiles,
                                               final Runnable callback) {
        Logger.logDebug("updating files in cache for template");
        synchronized (databaseAndInMemoryCacheLock) {
            // build a list of new files we need to attempt to cache
            ArrayList<CachedFileMetadata> newMetadata = new ArrayList<>();
            if (!cachedFileMetadataMap.containsKey(templateId)) {
                cachedFileMetadataMap.put(templateId, new ArrayList<CachedFileMetadata>());
            }
            for (CachedFileMetadata metadata : cachedFileMetadataMap.get(templateId)) {
                // Only rows that were never downloaded and are not pending deletion are fetched.
                // Files that are already cached are not downloaded again.
                if (metadata.filePath == null && !metadata.isPendingDeletion()) {
                    newMetadata.add(metadata);
                }
            }

            // build a list of file download requests to attempt to cache the new urls. Also build
            // a map of urls to CachedFileMetadata to make it easier to update the data
            List<FileDownloader.DownloadRequest> toDownload = new ArrayList<>();
            final HashMap<String, CachedFileMetadata> urlToMetadataMap = new HashMap<>();
            for (CachedFileMetadata metadata : newMetadata) {
                // create random file name with the same extension
                String fileName = UUID.randomUUID().toString() +
                        Util.getFileExtensionFromUrl(metadata.url);
                File offlineCacheFile = new File(Util.combinePaths(
                        getOfflineCachePath(), fileName));
                toDownload.add(new FileDownloader.DownloadRequest(metadata.url,
                        offlineCacheFile.getAbsolutePath()));
                // Keyed by url, which is unique within one template after filtering, so each
                // download result maps back to exactly one row.
                urlToMetadataMap.put(metadata.url, metadata);
            }

            // download new files, adding them to the cache as they download
            if (toDownload.size() == 0) {
                Logger.logDebug("no files to cache");
                if (cacheCompletedListener != null) {
                    cacheCompletedListener.onCachingComplete(
                            new CachingCompletionInfo(CachingCompletionType.NoUpdate));
                }
                callback.run();
                return;
            }

            Logger.logDebug("starting to cache files");
            final int totalFilesToCache = toDownload.size();
            final AtomicInteger filesCached = new AtomicInteger(0);
            final AtomicInteger filesFailedToCache = new AtomicInteger(0);

            // The cancellation handle is kept so clearCache() can stop downloads that are in
            // progress.
            currentCachingCancellation =
                    FileDownloader.downloadMultipleFiles(toDownload, authCookie,
                            new FileDownloader.MultipleFileDownloadProgressListener() {
                        @Override
                        public void onProgress(FileDownloader.SingleFileDownloadResult fileCompleted) {
                            if (fileCompleted.getStatus() == Status.Success) {
                                // The count is logged before it is incremented, so the first file
                                // shows as 0/N.
                                Logger.logDebug("cached url (" + filesCached + "/" +
                                        totalFilesToCache + ") : " +
                                        fileCompleted.getUrl());
                                filesCached.getAndIncrement();
                                CachedFileMetadata metadata =
                                        urlToMetadataMap.get(fileCompleted.getUrl());
                                updateCacheForDownloadedFile(metadata,
                                        fileCompleted.getFileName(), fileCompleted.getMimeType());
                            } else {
                                Logger.logDebug("did NOT cache url: " + fileCompleted.getUrl());
                                filesFailedToCache.getAndIncrement();
                            }
                            // call progress listener if one exists
                            if (cacheProgressListener != null) {
                                CachingProgressInfo progressInfo =
                                        new CachingProgressInfo(totalRequestedFiles,
                                                totalFilesToCache,
                                                filesCached.get(),
                                                filesFailedToCache.get());
                                cacheProgressListener.onProgress(progressInfo);
                            }
                        }
                    }, new FileDownloader.MultipleFileDownloadFinishedListener() {
                        @Override
                        public void onFinished(FileDownloader.MultipleFileDownloadResult fileResults) {
                            Logger.logDebug("finished caching offline content");
                            // The callback runs before the completion listener, so the next queued
                            // request is started before listeners hear CacheChanged.
                            callback.run();
                            if (cacheCompletedListener != null) {
                                cacheCompletedListener.onCachingComplete(
                                        new CachingCompletionInfo(
                                                CachingCompletionType.CacheChanged));
                            }
                        }
                    });
        }
    }

    /**
     * update the cache to reflect a new downloaded file
     * @param metadata metadata for file that is cached
     * @param fileName local file name of downloaded file
     * @param mimeType mime type of the downloaded file
     */
    private void updateCacheForDownloadedFile(CachedFileMetadata metadata, String fileName,
                                              String mimeType) {
        // The database is written before the in-memory fields are set, so memory never shows a
        // file that the database lacks.
        synchronized (databaseAndInMemoryCacheLock) {
            // update the db
            AppSheetDatabaseOpenHelper databaseOpenHelper = new AppSheetDatabaseOpenHelper();
            SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
            String updateSql = "UPDATE CachedFilesForTemplate " +
                            "SET FileName = ?, MimeType = ? WHERE Id = ?";
            SQLiteStatement stmt = db.compileStatement(updateSql);
            String[] args = {fileName, mimeType, String.valueOf(metadata.id)};
            stmt.bindAllArgsAsStrings(args);
            stmt.execute();
            db.close();

            // update the in-memory cache
            metadata.filePath = fileName;
            metadata.mimeType = mimeType;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // PUBLIC INTERFACE
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Updates the cached files to reflect the caching list.
     *
     * NOTE: This method is thread safe, and any concurrent calls after the first one will not
     * be executed until the call finishes.
     *
     * @param templateId         id of template whose files need to be cached
     * @param authCookie         authCookie used to call the server
     * @param urlsToCache        list of urls to cache
     */
    public synchronized void setCachedFilesForAppTemplate(String templateId,
                                                          String authCookie,
                                                          final String[] urlsToCache,
                                                          final Runnable callback) {

        // since the cache can't be updated while a request is in progress, push all requests to
        // a queue and call them one by one. Since each request will reflect the full set of files
        // for the app at the moment, the most recent request is also the most up to date.
        // NOTE: This assumes that the most recent set will always want to be the final state.
        // this assumption may have to be revisited if we start to also track files currently
        // offline. However, that data may have to be tracked separately anyway as it should not
        // be tied to any caching that is happening, and should only be dependent on network
        // status.
        synchronized (requestQueueLock) {
            requestQueue.add(new CacheRequest(templateId, urlsToCache, callback));
            // Only the first queued request runs now. Later ones stay in the queue until the
            // running request's completion runnable starts them, so at most one caching job runs
            // at a time.
            if (requestQueue.size() > 1) {
                return;
            }
        }
        // Runs when this request's download finishes. The running request stays at the head of the
        // queue while it works, so poll() removes the finished request. The waiting requests are
        // then taken out and made again in order, so the first of them runs and the rest queue
        // behind it. They are given this call's authCookie, because CacheRequest does not store
        // one.
        final Runnable dequeueAndContinue = new Runnable() {
            @Override
            public void run() {
                // The monitor is taken before requestQueueLock, in the order that an outside call
                // takes them, and requestQueueLock is let go before the waiting requests are made
                // again, so no other lock is awaited while it is held.
                synchronized (OfflineCache.this) {
                    List<CacheRequest> waitingRequests;
                    synchronized (requestQueueLock) {
                        // The queue can already be empty here if clearCache() cleared it during a
                        // download. In that case this request's callback is not run.
                        if (requestQueue.isEmpty()) {
                            return;
                        }
                        // remove the request that was just finished processing
                        requestQueue.poll();

                        waitingRequests = new ArrayList<>(requestQueue);
                        requestQueue.clear();
                    }
                    for (CacheRequest nextRequest : waitingRequests) {
                        setCachedFilesForAppTemplate(nextRequest.templateId, authCookie,
                                nextRequest.urls, nextRequest.callback);
                    }
                }

                // The finished request's own callback runs after the next request has been
                // started, outside the locks taken here.
                callback.run();
            }
        };

        synchronized (databaseAndInMemoryCacheLock) {
            // filter urls, taking out empty and duplicate urls
            int startingUrlCount = urlsToCache.length;
            Set<String> uniqueFilteredUrls = new HashSet<>();
            for (String url : urlsToCache) {
                // Drops empty and whitespace-only entries. A null entry would throw here, because
                // length() is called on it. The Set removes duplicates, so ["a", "a", " "] becomes
                // the single url "a".
                if (url.length() == 0 || url.equals(" ") || url.matches("^\\s+$")) {
                    // acts as a filter, filtering out urls that are empty strings or whitespace
                    continue;
                }
                uniqueFilteredUrls.add(url);
            }
            // convert Set to an array
            String[] urls = uniqueFilteredUrls.toArray(new String[0]);
            Logger.logDebug("filtered out empty and duplicate urls from cache list, " +
                    "left with this many: " + urls.length);


            // check each cachedFileMetadata entry for this template (if it exists) against the
            // received list of urls. Create a list representing both urls that need to be cached
            // and cache metadata that relates to items that no longer need to be cached
            boolean cacheContainsTemplateId = cachedFileMetadataMap.containsKey(templateId);
            // This is a copy, so removing entries from it does not change the map's list. After
            // the loop, whatever is left is metadata for urls that are no longer requested.
            List<CachedFileMetadata> list = cacheContainsTemplateId
                    ? new ArrayList<>(cachedFileMetadataMap.get(templateId))
                    : new ArrayList<CachedFileMetadata>();
            List<String> addList = new ArrayList<>();
            // The connection is opened only when a write is needed, and it is closed once at the
            // end.
            SQLiteDatabase db = null; // only initialize the db when it is needed
            for (String url : urls) {
                if (cachedUrlMetadataMap.containsKey(getLookupKeyFromUrlAndTemplate(templateId, url))) {
                    CachedFileMetadata metadata =
                            cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(
                                    templateId, url));
                    // remove() matches with CachedFileMetadata.equals, which is not overridden, so
                    // it matches the same instance that is stored in both maps.
                    list.remove(metadata);
                    // A url that is requested again within its pending-deletion window gets its
                    // row and file back, instead of being downloaded a second time.
                    if (metadata.isPendingDeletion()) {
                        // the cache item is in the db, but scheduled for deletion
                        if (db == null) {
                            db = getWriteableDb();
                        }
                        recoverCachedItemPendingDeletion(metadata, db);
                    }
                } else {
                    // url is not in the db
                    addList.add(url);
                }
            }

            // remove any cached metadata that does not need to be cached, and add any new metadata
            if (list.size() > 0 || addList.size() > 0) {
                if (db == null) {
                    db = getWriteableDb();
                }
                // mark any items no longer necessary for caching as pending deletion
                for (int i = 0; i < list.size(); i++) {
                    CachedFileMetadata metadata = list.get(i);
                    markCachedItemPendingDeletion(metadata, db);
                }
                // add any new items to the in-memory cache
                for (String url : addList) {
                    addCachedItem(templateId, url, db);
                }
            }


            // close the database if it was ever opened
            if (db != null) {
                db.close();
            }

            // Passes the count from before filtering, so progress reports compare against the
            // number of urls the app asked for. For example, ["a", "a", ""] reports 3 requested
            // while only 1 file is downloaded.
            updateFilesInCacheForTemplate(templateId, authCookie, startingUrlCount,
                    dequeueAndContinue);
        }
    }


    public boolean containsCachedDataForUrl(String appLongName, String url) {
        synchronized (databaseAndInMemoryCacheLock) {
            String lookupKey = getLookupKeyFromUrlAndTemplate(appLongName, url);
            if (cachedUrlMetadataMap.containsKey(lookupKey)) {
                CachedFileMetadata metadata = cachedUrlMetadataMap.get(lookupKey);
                // The value can be null only if null was stored under this key.
                if (metadata == null) {
                    return false;
                } else if (metadata.isPendingDeletion()) {
                    Logger.logDebugException("Attempting to access cached file pending deletion. "
                            + "file url: " + metadata.url,
                            new Throwable("Attempting to access cached file pending deletion"));
                    return false;
                } else if (!Util.isNullOrEmpty(metadata.filePath)) {
                    // check to make sure file exists in the offline dir. It is possible metadata
                    // exists but file does not, if filePath is created and set before the file
                    // is written to the file path. The following edge cases should be rare:
                    // * app closes/crashes before the file can be written
                    // * caching operation is stopped before this function is called
                    File offlineFile = new File(metadata.filePath);
                    return offlineFile.exists();
                }
            }
            return false;
        }
    }

    public CachedFileMetadata getCachedDataForUrl(String appLongName, String url) {
        synchronized (databaseAndInMemoryCacheLock) {
            // Re-entering databaseAndInMemoryCacheLock from the same thread is allowed, so calling
            // the check under the lock does not deadlock.
            if (containsCachedDataForUrl(appLongName, url)) {
                return cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(appLongName, url));
            } else {
                return null;
            }
        }
    }

    public void setCacheCompletedListener(CacheCompletedListener cacheCompletedListener) {
        this.cacheCompletedListener = cacheCompletedListener;
    }

    public void setCacheProgressListener(CacheProgressListener cacheProgressListener) {
        this.cacheProgressListener = cacheProgressListener;
    }

    public void clearCacheCompletedListener(){this.cacheCompletedListener = null;}

    public void clearCacheProgressListener(){
        this.cacheProgressListener = null;
    }

    /**
     * cancels any current caching and clears all data in the cache.
     */
    public void clearCache() {
        synchronized (databaseAndInMemoryCacheLock) {
            // Downloads are cancelled and queued requests dropped before anything is removed, so
            // pending jobs do not refill the cache afterwards.
            cancelCurrentCaching();

            for (String templateId : cachedFileMetadataMap.keySet()) {
                removeAllCachedItemsForAppTemplate(templateId);
            }
        }
    }

    private void removeAllCachedItemsForAppTemplate(String appTemplateId) {
        synchronized (databaseAndInMemoryCacheLock) {

            List<CachedFileMetadata> metadataList = cachedFileMetadataMap.get(appTemplateId);
            if (metadataList == null) {
                return;
            }

            SQLiteDatabase db = getWriteableDb();
            // Always takes index 0, because each pass removes that entry from the same list that
            // is being iterated.
            while (!metadataList.isEmpty()) {
                CachedFileMetadata metadata = metadataList.get(0);
                // remove template from both maps
                cachedUrlMetadataMap.remove(getLookupKeyFromUrlAndTemplate(
                        appTemplateId, metadata.url));
                // This is the same list object as metadataList, so the loop condition shrinks.
                cachedFileMetadataMap.get(appTemplateId).remove(metadata);
                // remove from db
                removeCachedItem(metadata, db);
            }
            db.close();
        }
    }

    private SQLiteDatabase getWriteableDb() {
        AppSheetDatabaseOpenHelper dbOpenHelper = new AppSheetDatabaseOpenHelper();
        return dbOpenHelper.getWritableDatabase();
    }

    /**
     * removes CachedFileMetadata from db and deletes the file associated with the metadata
     * @param metadata  object to remove from db
     * @param db        db connection
     */
    private void removeCachedItem(CachedFileMetadata metadata, SQLiteDatabase db) {
        synchronized (databaseAndInMemoryCacheLock) {
            final String deleteQuery = "DELETE FROM CachedFilesForTemplate WHERE ID = ? ";
            SQLiteStatement stmt = db.compileStatement(deleteQuery);
            stmt.bindString(1, String.valueOf(metadata.id));
            stmt.execute();
            // delete the file.
            if (!Util.isNullOrEmpty(metadata.filePath)) {
                deleteFileFromCache(metadata.filePath);
            }
        }
    }

    /**
     * add metadata for the given url/template pair to the in-memory maps and to the local db
     * @param templateId template associate with url
     * @param url        url for metadata
     * @param db         db connection
     */
    private void addCachedItem(String templateId, String url, SQLiteDatabase db) {
        synchronized (databaseAndInMemoryCacheLock) {
            String insert = "INSERT INTO CachedFilesForTemplate (TemplateId, Url) Values (?, ?)";
            SQLiteStatement stmt = db.compileStatement(insert);
            stmt.bindAllArgsAsStrings(new String[]{templateId, url});
            stmt.execute();

            // last_insert_rowid() is per connection, so it returns the Id of the INSERT just run
            // on db.
            final String selectSql = "SELECT last_insert_rowid() FROM CachedFilesForTemplate";
            SQLiteStatement selectStmt = db.compileStatement(selectSql);
            long id = selectStmt.simpleQueryForLong();
            // A new item has no file, mime type or deletion mark until it is downloaded.
            CachedFileMetadata metadata = new CachedFileMetadata(id, url, null, null, null);

            if (!cachedFileMetadataMap.containsKey(templateId)) {
                cachedFileMetadataMap.put(templateId,
                        Collections.synchronizedList(
                                new ArrayList<CachedFileMetadata>()));
            }
            cachedFileMetadataMap.get(templateId).add(metadata);
            cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(templateId, url),
                    metadata);
        }
    }


    private void markCachedItemPendingDeletion(CachedFileMetadata metadata, SQLiteDatabase db) {
        // Returning early keeps the first timestamp, so the TTL counts from when the item was
        // first dropped, not from the latest request that omitted it.
        if (metadata.isPendingDeletion()) {
            // if the item was already marked for deletion, don't update the timestamp
            return;
        }
        synchronized (databaseAndInMemoryCacheLock) {
            long timestamp = System.currentTimeMillis();
            String sql = "UPDATE CachedFilesForTemplate SET DeletionTimeStamp = ? WHERE Id = ?";
            SQLiteStatement stmt = db.compileStatement(sql);
            stmt.bindLong(1, timestamp); // setting to system current timestamp marks as pending deletion
            stmt.bindLong(2, metadata.id);
            stmt.execute();
            metadata.setDeletionTimestamp(timestamp);
        }
    }
    private void recoverCachedItemPendingDeletion(CachedFileMetadata metadata, SQLiteDatabase db) {
        // This is logged before the timestamp is cleared, because afterwards getSecondsInPending()
        // would return 0.
        EventLogManager.getInstance().logCachedFileRecoveredEvent(metadata.getSecondsInPending());
        synchronized (databaseAndInMemoryCacheLock) {
            String sql = "UPDATE CachedFilesForTemplate SET DeletionTimeStamp = ? WHERE Id = ?";
            SQLiteStatement stmt = db.compileStatement(sql);
            stmt.bindNull(1);
            stmt.bindLong(2, metadata.id);
            stmt.execute();
            metadata.setDeletionTimestamp(null);
        }
    }



    private void cancelCurrentCaching() {
        if (currentCachingCancellation != null) {
            currentCachingCancellation.cancel();
        }
        synchronized (requestQueueLock) {
            requestQueue.clear();
        }
    }

    /**
     * In-memory view of one CachedFilesForTemplate row. The instance stored in both maps is
     * shared, so changes to it are seen through either map.
     */
    public static class CachedFileMetadata {
        private final long id;
        private final String url;
        private String mimeType;
        private String filePath;
        /**
         * A null value means the item is live. A non-null value is when it was marked for
         * deletion.
         */
        private Long deletionTimestamp; // milliseconds since epoch

        CachedFileMetadata(long id, String url, String mimeType, String filePath,
                           Long deletionTimestamp) {
            this.id = id;
            this.url = url;
            this.mimeType = mimeType;
            this.filePath = filePath;
            this.deletionTimestamp = deletionTimestamp;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setDeletionTimestamp(Long timestamp) {
            this.deletionTimestamp = timestamp;
        }

        public boolean isPendingDeletion() {
            return deletionTimestamp != null;
        }

        /**
         * This is true only once strictly more than PENDING_DELETION_TTL has passed since the item
         * was marked. Items that are not marked never qualify.
         */
        public boolean shouldDelete() {
            return isPendingDeletion()
                    && System.currentTimeMillis() > deletionTimestamp + PENDING_DELETION_TTL;
        }

        /**
         * Uses integer division, so the result rounds down. For example, 90,500 ms pending gives
         * 90 seconds. Items that are not pending give 0.
         */
        public long getSecondsInPending() {
            return isPendingDeletion()
                    ? (System.currentTimeMillis() - deletionTimestamp) / 1000
                    : 0;
        }
    }

    /**
     * used to contain all of the necessary information to start a caching job
     */
    private static class CacheRequest {
        private final String templateId;
        private final String[] urls;
        private final Runnable callback;

        CacheRequest(String templateId, String[] urls, Runnable callback){
            this.templateId = templateId;
            this.urls = urls;
            this.callback = callback;
        }
    }
}

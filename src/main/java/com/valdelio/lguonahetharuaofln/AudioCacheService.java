/*
 * Keeps a cache map from audio URLs to cache items for one named cache file, and starts downloads,
 * saves and loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. It learns their results through local broadcast receivers and
 * reports to the app through its own local broadcasts. The receivers are registered in onCreate
 * and read shared state: currentMap and currentName, savingFilename and loadingFilename, which
 * block repeat requests, pendingDownloads and activeDownloads, which keep the service in the
 * foreground, and the two timestamps that decide whether a save is needed. Each time
 * activeDownloads falls back to zero, the current map is saved if it changed and the foreground
 * notification is removed.
 */
package com.valdelio.lguonahetharuaofln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheApi mostly by forwarding to currentMap; every forwarding method returns an empty
 * or false value once onDestroy has set currentMap to null.
 */
public class AudioCacheService extends Service implements CacheApi
{
    /* package */ static int getDefaultCapacity() { return 1024; }

    /**
     * Handles FileDownloader progress broadcasts; each branch acts only for a URL that belongs to
     * the current cache, either because the download was started under currentName or because
     * currentMap already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra(INTENTEXTRA_AUDIO_CACHE_FILENAME);
            // True when the download was requested while this cache file was current;
            // enqueueDownload and cancelDownload send currentName in the same extra, so a download
            // started before a cache switch gives false here.
            boolean currMap = (filename != null) && filename.equals(currentName);

            // The service re-announces a started download under its own action, so listeners only
            // have to subscribe to the AudioCache broadcasts.
            if ("com.valdelio.lguonahetharuaofln.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra(INTENTEXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0) && (currMap || currentMap.contains(url)))
                {
                    String path = intent.getStringExtra(INTENTEXTRA_TO_PATH);
                    currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Records the URL even if it was not enqueued here, so the later DOWNLOADED,
                    // CANCELLED or ERROR branch treats it as one of this service's downloads.
                    addPendingDownload(url);

                    Intent intn = new Intent();
                    intn.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    intn.addCategory(Intent.CATEGORY_DEFAULT);
                    intn.putExtra(INTENTEXTRA_FROM_URI, url);
                    intn.putExtra(INTENTEXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(intn);
                }
            }

            // A finished download is recorded in currentMap when it belongs there; when it was
            // started under another cache file, it is handed to AudioCacheUpdater so that file
            // gets the entry instead.
            if ("com.valdelio.lguonahetharuaofln.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra(INTENTEXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0))
                {
                    if (currMap || currentMap.contains(url))
                    {
                        String path = intent.getStringExtra(INTENTEXTRA_TO_PATH);
                        currentMap.setCached(url, true);
                        currentMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent was passed through the download intent by
                        // enqueueDownload; a cancelled PendingIntent is ignored, so the download
                        // still counts as finished.
                        if (intent.getBooleanExtra(INTENTEXTRA_AUTOPLAY, false))
                        {
                            PendingIntent autoplay = intent.getParcelableExtra(INTENTEXTRA_AUTOPLAY_INTENT);
                            if (autoplay != null)
                            {
                                try { autoplay.send(); }
                                catch (PendingIntent.CanceledException ex) {}
                            }
                        }

                        // Computed before the URL is removed from pendingDownloads below, because
                        // isPendingDownload would return false afterwards and the active count
                        // would not drop.
                        boolean download = currMap || isPendingDownload(url);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            // pendingDownloads is kept null rather than empty, so
                            // isPendingDownload and addPendingDownload treat null as an empty set.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(url, path);
                        // Example: two enqueued downloads give activeDownloads 2; the first
                        // DOWNLOADED drops it to 1 and the notification stays; the second drops it
                        // to 0, saves if anything changed and calls stopForeground. The clamp to 0
                        // keeps an extra broadcast from driving the count negative.
                        if (download)
                        {
                            // one download less; leave foreground when none remain
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even after the branch above when the URL is in currentMap but the
                    // filename names another cache file, so both the current map and the other
                    // file record the download.
                    if (!currMap)
                    {
                        String path = intent.getStringExtra(INTENTEXTRA_TO_PATH);
                        if ((filename != null) && (!filename.isEmpty()) &&
                                (url != null) && (!url.isEmpty()) &&
                                (path != null) && (!path.isEmpty()))
                        {
                            // Update the non-current map file with downloaded item
                            Intent intn = new Intent("com.valdelio.lguonahetharuaofln.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                intn.putExtras(intent.getExtras());

                            intn.putExtra(INTENTEXTRA_AUDIO_CACHE_FILENAME, filename);
                            intn.putExtra(INTENTEXTRA_KEY, url);
                            intn.putExtra(INTENTEXTRA_PATH, path);
                            // All incoming extras are copied first, so the autoplay flag and
                            // PendingIntent reach AudioCacheUpdater, which is what lets
                            // AudioCacheUpdaterReceiver fire autoplay once the other file is
                            // updated.
                            ContextCompat.startForegroundService(AudioCacheService.this, intn);
                        }
                    }
                }
                return;
            }

            // Updates the shared foreground notification with the file name and byte progress of
            // the download.
            if ("com.valdelio.lguonahetharuaofln.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra(INTENTEXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0) && (currMap || currentMap.contains(url)))
                {
                    long curr = intent.getLongExtra("com.valdelio.lguonahetharuaofln.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.valdelio.lguonahetharuaofln.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(INTENTEXTRA_TO_PATH);
                    // Keeps only the last path segment, trying '/' first and '\\' only when no '/'
                    // is found: "/files/AudioCache/a.mp3" gives "a.mp3", and a path with neither
                    // separator is shown whole.
                    String name = "";
                    if (path != null)
                    {
                        name = path;
                        int index = name.lastIndexOf('/');
                        if (index < 0)
                            index = name.lastIndexOf('\\');
                        if (index >= 0)
                            name = name.substring(index + 1);
                    }
                    // Both byte counts are narrowed to int, so sizes above 2,147,483,647 bytes
                    // wrap; a missing TOTAL_BYTES extra gives a maximum of 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)curr, false)
                            .build();
                    // Uses the same id as startForeground in showForeground, so this replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // A cancelled download keeps its CANCELLED status in the map and releases its share of
            // the foreground count, but sends no broadcast of its own.
            if ("com.valdelio.lguonahetharuaofln.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra(INTENTEXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0) && (currMap || currentMap.contains(url)))
                {
                    currentMap.setStatus(url, CacheItem.Status.CANCELLED);

                    // As in the other branches, the pending check runs before removal; a URL that
                    // is neither pending nor tied to the current file leaves activeDownloads
                    // unchanged.
                    boolean download = currMap || isPendingDownload(url);

                    if (download)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // one download less; leave foreground when none remain
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Marks the item ERROR, reports it, and then releases the download's foreground count
            // as CANCELLED does.
            if ("com.valdelio.lguonahetharuaofln.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra(INTENTEXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0) && (currMap || currentMap.contains(url)))
                {
                    currentMap.setStatus(url, CacheItem.Status.ERROR);

                    // A downloader message is sent in the FILE extra of BROADCAST_ERROR, unlike
                    // broadcastErrorMessage, which uses ERROR_MESSAGE; with no message, the FILE
                    // extra is empty.
                    String msg = intent.getStringExtra(INTENTEXTRA_ERROR_MESSAGE);
                    if ((msg != null) && (msg.length() > 0))
                    {
                        Intent intn = new Intent();
                        intn.setAction(AudioCacheService.BROADCAST_ERROR);
                        intn.addCategory(Intent.CATEGORY_DEFAULT);
                        intn.putExtra(INTENTEXTRA_FILE, msg);
                        localBroadcastManager.sendBroadcast(intn);
                    }
                    else
                        broadcastError();

                    boolean download = currMap || isPendingDownload(url);

                    if (download)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // one download less; leave foreground when none remain
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Completes a save started by startSaving; only a broadcast whose filename equals
     * savingFilename counts, so results from other save requests are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.valdelio.lguonahetharuaofln.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(INTENTEXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename))
                {
                    // Sets the save time that saveIfChanged and hasUnsavedChanges compare with
                    // lastChangeTime, which makes the map count as unchanged until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent intn = new Intent();
                    intn.setAction(AudioCacheService.BROADCAST_SAVED);
                    intn.addCategory(Intent.CATEGORY_DEFAULT);
                    intn.putExtra(INTENTEXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intn);

                    // Clearing the name lets startSaving accept another request for the same file.
                    savingFilename = "";

                    // A cache name left in pendingName is loaded only after the save ends, so
                    // loading cannot run while the map is still being written.
                    if ((pendingName != null) && (pendingName.length() > 0))
                    {
                        startLoading(pendingName);
                        pendingName = "";
                    }
                }
                return;
            }

            // A cancelled save still clears savingFilename and starts any waiting load, just as a
            // successful one does, but lastSaveTime stays unchanged, so the map still counts as
            // changed.
            if ("com.valdelio.lguonahetharuaofln.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(INTENTEXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((pendingName != null) && (pendingName.length() > 0))
                    {
                        startLoading(pendingName);
                        pendingName = "";
                    }
                }
                return;
            }

            // On a save error the map also still counts as changed, so the next saveIfChanged
            // tries again.
            if ("com.valdelio.lguonahetharuaofln.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(INTENTEXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    if ((pendingName != null) && (pendingName.length() > 0))
                    {
                        startLoading(pendingName);
                        pendingName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader, both for plain loads started by startLoading and for
     * merge loads started by loadAndMerge with MERGE_AND_DELETE set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.valdelio.lguonahetharuaofln.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(INTENTEXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0))
                {
                    // A merge load folds another cache file into the current cache under
                    // currentName and then deletes that file.
                    boolean merge = intent.getBooleanExtra(INTENTEXTRA_MERGE_AND_DELETE, false);
                    if (merge)
                    {
                        boolean loaded = false;
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentName)))
                        {
                            // Acts only when a map is registered under the loaded name; with none
                            // registered, nothing is merged, deleted or broadcast.
                            AudioCacheMap loadedMap = getMap(filename);
                            if (loadedMap != null)
                            {
                                loadedMap.onDeleteListener = deleteListener;
                                loadedMap.statusCallback = statusCallback;

                                // Entries from the current map are merged into the loaded map, and
                                // the loaded map becomes currentMap; the delete and status
                                // listeners are attached first so later changes reach this
                                // service.
                                if ((loadedMap != currentMap) && (currentMap != null))
                                    loadedMap.mergeFrom(currentMap);

                                currentMap = loadedMap;
                                // The merged map is stored under the current name, so later
                                // getMap(currentName) calls, such as the one in switchCache, find
                                // the merged map.
                                registerMap(currentName, currentMap);

                                // File loaded and merged - delete from filesystem
                                File del = getFileStreamPath(filename);
                                String delpath = del.getAbsolutePath();
                                // The file is deleted in the background, and the result is not
                                // checked.
                                if (del.exists())
                                {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override public void onDeleteResult(boolean result) { }
                                    })).execute(delpath);
                                }

                                // Recording the name as not found makes loadAndMerge skip this
                                // file from now on, even if deleting it failed.
                                markNotFound(AudioCacheService.this, filename);

                                // Removes the loaded file's registry entry; the merged map is
                                // still reachable through currentName.
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                                    cacheMaps.remove(filename);

                                loaded = true;
                            }
                        }

                        if (loaded)
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain load is applied only if its file is still the current cache; a
                        // result for a file the user has since switched away from is dropped.
                        if (filename.equals(currentName))
                        {
                            // switchCache finds the map registered under this name and merges the
                            // entries gathered in the meantime from currentMap into it.
                            switchCache(filename, true);

                            if (filename.equals(pendingName))
                                pendingName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            // Only the load named in loadingFilename is reported, and clearing it lets
            // startLoading request that file again.
            if ("com.valdelio.lguonahetharuaofln.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(INTENTEXTRA_FILENAME);
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.valdelio.lguonahetharuaofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(INTENTEXTRA_FILENAME);
                // For a merge load, a missing file is recorded so loadAndMerge will not try it
                // again; for the current load, it is reported as an error.
                boolean merge = intent.getBooleanExtra(INTENTEXTRA_MERGE_AND_DELETE, false);
                if (merge)
                    markNotFound(AudioCacheService.this, filename);
                else if ((filename != null) && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }

            if ("com.valdelio.lguonahetharuaofln.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(INTENTEXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(INTENTEXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped quietly; only the load named in
                // loadingFilename is reported.
                if ((!merge) && (filename != null) && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }

    /**
     * Handles the end of a hand-off that FileDownloaderReceiver sends to AudioCacheUpdater for a
     * download that finished after a cache switch.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.valdelio.lguonahetharuaofln.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // The updater replies with the URL in the KEY extra and the file in the PATH
                // extra, the names this service used when it started the updater.
                String key = intent.getStringExtra(INTENTEXTRA_KEY);
                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra(INTENTEXTRA_PATH);

                    // Autoplay runs here, not in FileDownloaderReceiver, because the flag and
                    // PendingIntent were copied into the updater intent.
                    boolean autoplay = intent.getBooleanExtra(INTENTEXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent autoplayPending = intent.getParcelableExtra(INTENTEXTRA_AUTOPLAY_INTENT);
                        if (autoplayPending != null)
                        {
                            try { autoplayPending.send(); }
                            catch (PendingIntent.CanceledException ex) {}
                        }
                    }

                    // Whether or not the key is pending, BROADCAST_DOWNLOADED is sent; only a
                    // pending key also lowers activeDownloads and may end the foreground state.
                    boolean download = isPendingDownload(key);
                    if (download)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // one download less; leave foreground when none remain
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
                return;
            }

            // A cancelled or failed update lowers the count only for keys still pending, so a key
            // already cleared by FileDownloaderReceiver is not counted twice.
            if ("com.valdelio.lguonahetharuaofln.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(INTENTEXTRA_KEY);
                if ((key != null) && (key.length() > 0) && isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // one download less; leave foreground when none remain
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.valdelio.lguonahetharuaofln.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(INTENTEXTRA_KEY);
                if ((key != null) && (key.length() > 0) && isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // one download less; leave foreground when none remain
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Package-visible so the nested receivers and helpers share the one instance set in onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty; startSaving refuses a second save of the same name
     * until a saver result clears it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, or empty; startLoading refuses the same name again, and the
     * loader results are matched against it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Turns AudioCacheMap delete results into BROADCAST_DELETED, or into BROADCAST_ERROR with a
     * localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String key, String path, boolean result)
        {
            if (result)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created at construction so the CacheApi methods have a map before a cache is selected;
     * onCreate still attaches statusCallback, which this line does not.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    private String currentName = "";
    /**
     * A cache name waiting to be loaded after the running save finishes; startLoading and a LOADED
     * broadcast for it clear it.
     */
    private String pendingName = "";
    /**
     * URLs whose download this service is waiting on; null stands for empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads that showForeground has put in the foreground; it is never below 0, and
     * it ends the foreground state when it reaches 0.
     */
    private int activeDownloads;
    /**
     * lastSaveTime and lastChangeTime are wall-clock milliseconds; the map counts as changed while
     * lastChangeTime is later.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Static registry from cache name to map, so a map outlives this service object within the
     * process, and services started with only a file name can find it via getMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private StatusListener statusListener;
    /**
     * Attached to every map this service makes current; each status change marks the cache as
     * changed, is rebroadcast with the status enum name, and is passed on to statusListener if one
     * is set.
     */
    private StatusListener statusCallback = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intn = new Intent();
            intn.setAction(AudioCacheService.BROADCAST_STATUSCHANGE);
            intn.addCategory(Intent.CATEGORY_DEFAULT);
            intn.putExtra(INTENTEXTRA_STATUS, status.name());
            intn.putExtra(INTENTEXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intn);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are accepted but do nothing there.
     */
    public static final String ACTION_START = "com.valdelio.lguonahetharuaofln.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.valdelio.lguonahetharuaofln.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.valdelio.lguonahetharuaofln.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.valdelio.lguonahetharuaofln.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.valdelio.lguonahetharuaofln.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.valdelio.lguonahetharuaofln.AudioCache.action.DELETE";

    /**
     * Local broadcasts this service sends; listeners register for them with CATEGORY_DEFAULT,
     * which every outgoing intent here carries.
     */
    public static final String BROADCAST_SAVED = "com.valdelio.lguonahetharuaofln.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.valdelio.lguonahetharuaofln.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.valdelio.lguonahetharuaofln.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.valdelio.lguonahetharuaofln.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.valdelio.lguonahetharuaofln.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.valdelio.lguonahetharuaofln.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.valdelio.lguonahetharuaofln.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.valdelio.lguonahetharuaofln.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUSCHANGE = "com.valdelio.lguonahetharuaofln.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared with the downloader, loader, saver and updater services, both in the
     * intents sent to them and in their replies.
     */
    public static final String INTENTEXTRA_KEY = "com.valdelio.lguonahetharuaofln.extra.KEY";
    public static final String INTENTEXTRA_PATH = "com.valdelio.lguonahetharuaofln.extra.PATH";
    public static final String INTENTEXTRA_FILENAME = "com.valdelio.lguonahetharuaofln.extra.FILENAME";
    public static final String INTENTEXTRA_MERGE_AND_DELETE = "com.valdelio.lguonahetharuaofln.extra.MERGE_AND_DELETE";
    public static final String INTENTEXTRA_ONLY_IF_CHANGED = "com.valdelio.lguonahetharuaofln.extra.ONLY_IF_CHANGED";
    public static final String INTENTEXTRA_FROM_URI = "com.valdelio.lguonahetharuaofln.extra.FROM_URI";
    public static final String INTENTEXTRA_TO_PATH = "com.valdelio.lguonahetharuaofln.extra.TO_PATH";
    public static final String INTENTEXTRA_OVERWRITE = "com.valdelio.lguonahetharuaofln.extra.OVERWRITE";
    public static final String INTENTEXTRA_AUDIO_CACHE_FILENAME = "com.valdelio.lguonahetharuaofln.extra.AUDIO_CACHE_FILENAME";
    public static final String INTENTEXTRA_STATUS = "com.valdelio.lguonahetharuaofln.extra.STATUS";
    public static final String INTENTEXTRA_FILE = "com.valdelio.lguonahetharuaofln.extra.FILE";
    public static final String INTENTEXTRA_ERROR_MESSAGE = "com.valdelio.lguonahetharuaofln.extra.ERROR_MESSAGE";

    public static final String INTENTEXTRA_AUTOPLAY = "com.valdelio.lguonahetharuaofln.extra.AUTOPLAY";
    public static final String INTENTEXTRA_AUTOPLAY_INTENT = "com.valdelio.lguonahetharuaofln.extra.AUTOPLAY_INTENT";

    /**
     * Adds or replaces the map for a name, or removes the entry when map is null; an empty or null
     * name is ignored.
     */
    public static void registerMap(String name, AudioCacheMap map)
    {
        if ((name == null) || (name.length() <= 0))
            return;

        // The registry is created on first use and is a ConcurrentHashMap, so lookups from other
        // threads do not need extra locking.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps != null)
        {
            if (map != null)
                cacheMaps.put(name, map);
            else
                cacheMaps.remove(name);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when the name is not
     * known.
     */
    public static AudioCacheMap getMap(String name)
    {
        if ((name == null) || (name.length() <= 0) || (cacheMaps == null))
            return null;

        return cacheMaps.get(name);
    }

    private static final String NOTFOUND_KEYPREFIX = "notfound_";

    /**
     * Writes notfound_<name> = true to the private "AudioCacheService" preferences, which
     * loadAndMerge reads back; apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String name)
    {
        if ((name == null) || (name.length() <= 0))
            return;

        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                String key = NOTFOUND_KEYPREFIX + name;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Starts AudioCacheSaver for the named map unless a save of that same name is already running.
     */
    private void startSaving(String name, AudioCacheMap map)
    {
        if ((name != null) && (name.length() > 0) && (map != null) && (!name.equals(savingFilename)))
        {
            Intent saver = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the name, so the map is registered first to make it
            // reachable through getMap under that name.
            registerMap(name, map);

            saver.putExtra(AudioCacheService.INTENTEXTRA_FILENAME, name);
            savingFilename = name;

            // Started as a foreground service so the save can begin while the app is in the
            // background; on older platforms ContextCompat falls back to a plain start.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Makes name the current cache; a name with no registered map gets a new empty map that is
     * filled by a load, while a registered map is reused and, with merge set, takes in the entries
     * of the outgoing map.
     */
    private void switchCache(String name, boolean merge)
    {
        // Find existing CacheMap
        AudioCacheMap map = getMap(name);
        // The new map is current and registered at once, so items added before the load finishes
        // are kept; the LOADED handler then merges them through another switchCache call.
        if (map == null)
        {
            // Create new CacheMap and load from new cache file
            currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            currentMap.statusCallback = statusCallback;
            registerMap(name, currentMap);
            startLoading(name);
        }
        else
        {
            // Set CacheMap to new cache file
            map.onDeleteListener = deleteListener;
            map.statusCallback = statusCallback;
            if (merge && (currentMap != null) && (map != currentMap))
                map.mergeFrom(currentMap);
            currentMap = map;
        }

        // Set last in both branches, so FileDownloaderReceiver compares incoming downloads with
        // the new name from now on.
        currentName = name;
    }

    /**
     * Saves the current map under currentName only if a change came after the last successful
     * save: lastSaveTime 1000 and lastChangeTime 1500 start a save, and equal times do not.
     */
    private void saveIfChanged()
    {
        boolean changed = lastSaveTime < lastChangeTime;
        if (changed)
        {
            startSaving(currentName, currentMap);
        }
    }

    private void broadcastAlreadyInCache(String url, String path)
    {
        Intent intn = new Intent();
        intn.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intn.addCategory(Intent.CATEGORY_DEFAULT);
        intn.putExtra(AudioCacheService.INTENTEXTRA_FROM_URI, url);
        intn.putExtra(AudioCacheService.INTENTEXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intn);
    }

    /**
     * Same test as saveIfChanged, used by ACTION_SAVE_CACHE when ONLY_IF_CHANGED is set.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Builds the download notification once and reuses it; each caller sets the content text and
     * progress it needs before build(), since the builder keeps values between uses.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForeground(Notification notification)
    {
        // Every download start adds one to the count, while startForeground with the same id only
        // replaces the notification; the receivers decrement once per finished, cancelled or
        // failed download.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Always saves currentMap, under whatever name is given.
     */
    private void saveCache(String filename) { startSaving(filename, currentMap); }

    /**
     * ArraySet is used because the set holds only a few URLs; adding a URL twice keeps one entry.
     */
    private void addPendingDownload(String url)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Starts AudioCacheLoader for the named cache file unless that same load is already running;
     * empty names are ignored.
     */
    final void startLoading(String cacheFilename)
    {
        if ((cacheFilename != null) && (cacheFilename.length() > 0)
                && (!cacheFilename.equals(loadingFilename)))
        {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(INTENTEXTRA_FILENAME, cacheFilename);

            loadingFilename = cacheFilename;

            // A plain startService, unlike the saver, so the call is made while this service is
            // running.
            startService(loader);

            // A load started for the waiting name clears pendingName, so the saver receivers do
            // not start it a second time.
            if (cacheFilename.equals(pendingName))
                pendingName = "";
        }
    }

    /**
     * The item setters change only currentMap; status changes reach statusCallback and so mark the
     * cache as changed.
     */
    @Override
    public void setItemFlag(String key, boolean flag)
    {
        if (currentMap != null)
            currentMap.setCached(key, flag);
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status status)
    {
        if (currentMap != null)
            currentMap.setStatus(key, status);
    }

    @Override
    public void setItemProgress(String key, int progress)
    {
        if (currentMap != null)
            currentMap.setProgress(key, progress);
    }

    @Override
    public void setItemProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        if (currentMap != null)
            currentMap.setProgressAndStatus(key, progress, status);
    }
    /**
     * The directory comes from AudioCacheMap, whose static directory is set in onCreate.
     */
    @Override
    public String getCacheDirectory()
    {
        if (currentMap != null)
            return currentMap.getDirectory();
        else
            return "";
    }

    /**
     * The broadcast helpers below all send local broadcasts with CATEGORY_DEFAULT, matching the
     * filters listeners use.
     */
    final void broadcastLoaded(String aFilename)
    {
        Intent intn = new Intent();
        intn.setAction(AudioCacheService.BROADCAST_LOADED);
        intn.addCategory(Intent.CATEGORY_DEFAULT);
        intn.putExtra(AudioCacheService.INTENTEXTRA_FILENAME, aFilename);

        localBroadcastManager.sendBroadcast(intn);
    }

    final void broadcastCancelled(String aFilename)
    {
        Intent intn = new Intent();
        intn.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intn.addCategory(Intent.CATEGORY_DEFAULT);
        intn.putExtra(INTENTEXTRA_FILENAME, aFilename);

        localBroadcastManager.sendBroadcast(intn);
    }

    final void broadcastDownloaded(String url, String path)
    {
        Intent intn = new Intent();
        intn.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intn.addCategory(Intent.CATEGORY_DEFAULT);
        intn.putExtra(INTENTEXTRA_FROM_URI, url);
        intn.putExtra(INTENTEXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intn);
    }

    final void broadcastDeleted(String url, String path)
    {
        Intent intn = new Intent();
        intn.setAction(AudioCacheService.BROADCAST_DELETED);
        intn.addCategory(Intent.CATEGORY_DEFAULT);
        intn.putExtra(INTENTEXTRA_FROM_URI, url);
        intn.putExtra(INTENTEXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intn);
    }

    /**
     * An error with no details: the FILE extra is empty and no ERROR_MESSAGE is sent.
     */
    final void broadcastError()
    {
        Intent intn = new Intent();
        intn.setAction(AudioCacheService.BROADCAST_ERROR);
        intn.addCategory(Intent.CATEGORY_DEFAULT);
        intn.putExtra(INTENTEXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intn);
    }

    /**
     * An error tied to one item, with the localized message in ERROR_MESSAGE and the item key in
     * FILE.
     */
    final void broadcastErrorMessage(String file, String msg)
    {
        Intent intn = new Intent();
        intn.setAction(AudioCacheService.BROADCAST_ERROR);
        intn.addCategory(Intent.CATEGORY_DEFAULT);
        intn.putExtra(INTENTEXTRA_ERROR_MESSAGE, msg);
        intn.putExtra(INTENTEXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intn);
    }

    /**
     * Binding hands out a ServiceBinder wrapping this service, so bound clients can call the
     * CacheApi methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // AudioCacheMap.directory is static, so this sets the cache folder for every map,
        // including currentMap created earlier as a field.
        AudioCacheMap.directory = new File(getFilesDir(), "AudioCache").getPath();

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; this one is low importance, silent
        // and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // currentMap is normally already set by its field initializer; this replaces it only if it
        // is null or the shared EMPTY map.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY))
            currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        currentMap.statusCallback = statusCallback;

        // setup receivers for FileDownloader, AudioCacheSaver / Loader / Updater
        if (downloaderReceiver == null)
        {
            IntentFilter flt = new IntentFilter("com.valdelio.lguonahetharuaofln.FileDownloader.broadcast.DOWNLOADED");
            flt.addAction("com.valdelio.lguonahetharuaofln.FileDownloader.broadcast.DOWNLOADING");
            flt.addAction("com.valdelio.lguonahetharuaofln.FileDownloader.broadcast.PROGRESS");
            flt.addAction("com.valdelio.lguonahetharuaofln.FileDownloader.broadcast.CANCELLED");
            flt.addAction("com.valdelio.lguonahetharuaofln.FileDownloader.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, flt);
        }

        if (saverReceiver == null)
        {
            IntentFilter flt = new IntentFilter("com.valdelio.lguonahetharuaofln.AudioCacheSaver.broadcast.SAVED");
            flt.addAction("com.valdelio.lguonahetharuaofln.AudioCacheSaver.broadcast.CANCELLED");
            flt.addAction("com.valdelio.lguonahetharuaofln.AudioCacheSaver.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, flt);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter flt = new IntentFilter("com.valdelio.lguonahetharuaofln.AudioCacheLoader.broadcast.LOADED");
            flt.addAction("com.valdelio.lguonahetharuaofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            flt.addAction("com.valdelio.lguonahetharuaofln.AudioCacheLoader.broadcast.CANCELLED");
            flt.addAction("com.valdelio.lguonahetharuaofln.AudioCacheLoader.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, flt);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter flt = new IntentFilter("com.valdelio.lguonahetharuaofln.AudioCacheUpdater.broadcast.SAVED");
            flt.addAction("com.valdelio.lguonahetharuaofln.AudioCacheUpdater.broadcast.CANCELLED");
            flt.addAction("com.valdelio.lguonahetharuaofln.AudioCacheUpdater.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, flt);
        }
    }

    /**
     * Unregisters the receivers before saving, so results from that last save are not handled by
     * this service object.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Gives changes made since the last save a chance to be written before the map is let go;
        // the map stays reachable through the registry for the saver.
        saveIfChanged();

        if (currentMap != null)
        {
            // Detaching the callbacks stops a map still held in the registry from calling back
            // into this destroyed service.
            currentMap.statusCallback = null;
            currentMap.onDeleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches started-service commands; each action is handled without blocking, and
     * START_NOT_STICKY means the system will not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(INTENTEXTRA_FILENAME);
            // With no filename extra, the current cache name is used; if both are empty,
            // startSaving ignores the empty name and nothing is saved.
            if (((filename == null) || (filename.length() == 0)) && (currentName != null) && (currentName.length() > 0))
                filename = currentName;
            boolean onlyIfChanged = intent.getBooleanExtra(INTENTEXTRA_ONLY_IF_CHANGED, false);
            if ((!onlyIfChanged) || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(INTENTEXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) && (currentName != null) && (currentName.length() > 0))
                filename = currentName;
            // Loads the named file, or the current one when no name is given; a load already
            // running for that name is not started again.
            startLoading(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String url = intent.getStringExtra(INTENTEXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(INTENTEXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(INTENTEXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(INTENTEXTRA_AUTOPLAY_INTENT);
            // Forwards the URL, overwrite flag and autoplay PendingIntent unchanged to
            // enqueueDownload, whose true or false result is not used here.
            enqueueDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String key = intent.getStringExtra(INTENTEXTRA_FROM_URI);
            deleteItem(key);
        }

        return (START_NOT_STICKY);
    }

    /**
     * Folds another cache file into the current cache; the loader is told to merge and delete, and
     * AudioCacheLoaderReceiver finishes the work.
     */
    @Override
    public void loadAndMerge(String fileName)
    {
        if (fileName.length() > 0)
        {
            // skip cache files already known to be missing
            boolean notFound = false;
            SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                String key = NOTFOUND_KEYPREFIX + fileName;
                // Files recorded by markNotFound, either merged and deleted already or missing at
                // an earlier try, are skipped without starting the loader.
                notFound = settings.getBoolean(key, false);
            }

            // The current file is never merged into itself.
            if ((!notFound) && (!fileName.equals(currentName)))
            {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra(INTENTEXTRA_FILENAME, fileName);
                loader.putExtra(INTENTEXTRA_MERGE_AND_DELETE, true);
                startService(loader);
            }
        }
    }

    /**
     * Switches the current cache to fileName, saving the outgoing map first when it has a name.
     */
    @Override
    public void selectCache(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (currentMap != null)
            {
                if (fileName.equals(currentName))
                    return;

                // With no cache selected yet, entries gathered so far are merged into the selected
                // cache instead of being saved under an empty name.
                if ((currentName == null) || (currentName.length() <= 0))
                {
                    switchCache(fileName, true);
                    return;
                }

                // register and save the current map before switching
                registerMap(currentName, currentMap);
                // The outgoing map is registered so the saver can find it and so a later
                // selectCache back to this name reuses it without loading.
                saveCache(currentName);
            }

            // Without merge, the outgoing map's entries stay in their own file and map.
            switchCache(fileName, false);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a
     * download was started; returns false for an empty URL, no current map, or no network.
     */
    @Override
    public boolean enqueueDownload(String aUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked before the argument checks, so a second request for a pending URL returns true
        // and starts nothing.
        if (isPendingDownload(aUrl))
            return true;

        if ((currentMap == null) || (aUrl == null) || (aUrl.length() <= 0))
            return false;

        // A cached item whose file has disappeared falls through and is downloaded again.
        if (!overwrite)
        {
            // Already cached: report it instead of downloading again
            if (currentMap.isCached(aUrl))
            {
                // Get cached file path from internal cache
                String file = currentMap.getPath(aUrl);

                File download = new File(file);

                // If path exists
                if (download.exists())
                {
                    currentMap.setStatus(aUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(aUrl, file);
                    return true;
                }
            }
        }

        // Without a network, the item's status is left as it was and nothing is queued.
        if (NetworkUtil.isAvailable())
        {
            // Setting QUEUED triggers statusCallback, which marks the cache as changed and
            // broadcasts the new status.
            currentMap.setStatus(aUrl, CacheItem.Status.QUEUED);

            // Make sure top level AudioCache directory exists
            (new File(currentMap.getDirectory())).mkdirs();

            // Set partial download path into CacheItem
            String partial = currentMap.createPartialPath(aUrl);
            // The partial path is stored on the item before the download starts, so
            // getItemPartialPath returns it while the file downloads.
            currentMap.setPartialPath(aUrl, partial);

            Intent dl = new Intent(this, FileDownloader.class);
            dl.putExtra(INTENTEXTRA_FROM_URI, aUrl);
            dl.putExtra(INTENTEXTRA_TO_PATH, currentMap.getPath(aUrl));
            dl.putExtra("com.valdelio.lguonahetharuaofln.extra.ACCEPT_HEADER", "audio/*");
            dl.putExtra(INTENTEXTRA_AUTOPLAY, autoplay);
            // Tags the download with the cache name current now, which FileDownloaderReceiver
            // compares with currentName to tell whether the cache was switched in between.
            dl.putExtra(INTENTEXTRA_AUDIO_CACHE_FILENAME, currentName);
            dl.putExtra("com.valdelio.lguonahetharuaofln.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                dl.putExtra(INTENTEXTRA_AUTOPLAY_INTENT, autoplayIntent);
            dl.putExtra(INTENTEXTRA_OVERWRITE, false);

            ArrayList<String> ignore = new ArrayList<>();
            ignore.add("text/html");
            dl.putStringArrayListExtra("com.valdelio.lguonahetharuaofln.extra.UNACCEPTABLE_MIME_TYPES", ignore);

            // Foreground only for a download that is started, so ALREADY_IN_CACHE and a failed
            // request leave no notification and no count behind.
            {
                // notification
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Enters the foreground before starting the download service, so the count is
                // already raised when the first downloader broadcast arrives.
                showForeground(notification);
            }

            startService(dl);

            // The URL is added to pendingDownloads only after the downloader has been started, so
            // a request that returns false earlier leaves no entry behind.
            addPendingDownload(aUrl);
            return true;
        }

        return false;
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    @Override
    public boolean download(String aUrl)
    {
        return enqueueDownload(aUrl, false, false, null);
    }

    /**
     * Asks FileDownloader to cancel only if the item is QUEUED or DOWNLOADING; the count and
     * status change when its CANCELLED broadcast arrives.
     */
    @Override
    public void cancelDownload(String aUrl)
    {
        if ((currentMap != null) && (aUrl != null) && (aUrl.length() > 0))
        {
            // Intent to FileDownloader with action to cancel download (uri)
            CacheItem.Status stat = currentMap.getStatus(aUrl);
            if ((stat == CacheItem.Status.QUEUED) || (stat == CacheItem.Status.DOWNLOADING))
            {
                Intent dl = new Intent("com.valdelio.lguonahetharuaofln.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                dl.putExtra(INTENTEXTRA_FROM_URI, aUrl);
                dl.putExtra("com.valdelio.lguonahetharuaofln.extra.TIMESTAMP", System.currentTimeMillis());
                dl.putExtra(INTENTEXTRA_AUDIO_CACHE_FILENAME, currentName);
                startService(dl);
            }
        }
    }

    /**
     * Removes a cached item's file and marks it READY and not cached; returns true once deletion
     * has started, before its result is known.
     */
    @Override
    public boolean deleteItem(String aUrl)
    {
        if ((currentMap == null) || (aUrl == null) || (aUrl.length() <= 0))
            return false;

        // Nothing is deleted and false is returned when NetworkUtil.isAvailable() is false or the
        // item is not cached.
        if (NetworkUtil.isAvailable() && currentMap.isCached(aUrl))
        {
            // find the file's path from cache item
            final String key = aUrl;
            final String path = currentMap.getPath(key);
            if ((path != null) && (path.length() > 0))
            {
                // Delete the path from the filesystem
                File delfile = new File(path);
                // The file is deleted in the background; the callback updates the map and sends
                // DELETED, or an ERROR with the path when deletion fails.
                if (delfile.exists())
                {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result)
                            {
                                currentMap.setCached(key, false);
                                currentMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    })).execute(path);
                }
                else
                {
                    // A file that is already gone is only marked not cached, and no broadcast is
                    // sent.
                    currentMap.setCached(key, false);
                    currentMap.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * The item getters below read currentMap directly and return defaults once it is null.
     */
    @Override
    public CacheItem getItem(String key)
    {
        if (currentMap != null)
            return currentMap.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public boolean containsItem(String key)
    {
        if (currentMap != null)
            return currentMap.contains(key);
        else
            return false;
    }

    @Override
    public boolean isItemCached(String key)
    {
        if (currentMap != null)
            return currentMap.isCached(key);
        else
            return false;
    }

    @Override
    public String getItemPath(String key)
    {
        if (currentMap != null)
            return currentMap.getPath(key);
        else
            return "";
    }

    @Override
    public String getItemPartialPath(String key)
    {
        if (currentMap != null)
            return currentMap.getPartialPath(key);
        else
            return "";
    }

    /**
     * Null-safe, returning false for a null URL or while the pending set is empty and so null.
     */
    final boolean isPendingDownload(String url)
    {
        return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
    }

}

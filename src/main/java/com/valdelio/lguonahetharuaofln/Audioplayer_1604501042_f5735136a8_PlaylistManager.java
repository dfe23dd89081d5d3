/*
 * Runs playlist load, expand, save and cancel requests on the single worker thread of an
 * IntentService, and reports each outcome through local broadcasts whose actions start with
 * getActionPrefix(). Every step goes through setStatus, which keeps the status both in a field and
 * in private SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can
 * query progress from any ContextWrapper without the service instance. A successful load or expand
 * replaces the static currentPlaylist, which a later EXPAND or SAVE request then works on. CANCEL
 * is handled on the main thread in onStartCommand by setting volatile flags and cancelling the
 * loader or expander, which the worker checks once a load or expand returns.
 */
package com.valdelio.lguonahetharuaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents are handled one at a time on a background thread, and the
 * service stops itself when the queue is empty.
 */
public class Audioplayer_1604501042_f5735136a8_PlaylistManager extends IntentService {
    /**
     * Only LOAD is a constant here; EXPAND, SAVE and CANCEL are matched as literal strings in
     * onHandleIntent and onStartCommand, all under the same prefix.
     */
    static final String ACTION_LOAD = "com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager.action.LOAD";

    /**
     * Preference key under which saveStatus stores the status enum's name() and readStatus looks
     * it up.
     */
    static final String STATUS_KEY = "STATUS";

    /**
     * These are written on the worker thread but read in onStartCommand and onDestroy on the main
     * thread, hence volatile; status also supplies the STATUS extra of every error and not-loaded
     * broadcast.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand and checked by the LOAD and EXPAND branches after their
     * work.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so the broadcast helpers work only after onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives each service instance, which is destroyed once its queue drains;
     * EXPAND and SAVE read it, LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1604501042_f5735136a8_PlaylistManager() {
        super("Audioplayer_1604501042_f5735136a8_PlaylistManager");
        // UNKNOWN only in memory; the stored preference keeps whatever status was last saved.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(
                Audioplayer_1604501042_f5735136a8_PlaylistManager.ACTION_LOAD,
                null, ctx, Audioplayer_1604501042_f5735136a8_PlaylistManager.class);

        intent.putExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILENAME", filename);

        // a maximum age of zero means the playlist never counts as stale
        intent.putExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns a Playlist only when the file loads and is recent enough; otherwise null with status
     * NOT_FOUND, STALE or ERROR_LOADING. The loader is kept in a field so onStartCommand and
     * onDestroy can cancel it while load() runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus newStatus = null;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default maxAge of 86,400,000 and lastModified 90,000,000
                    // ms before now, elapsed exceeds maxAge and the result is STALE; a
                    // lastModified after now gives a negative elapsed, also STALE unless maxAge is
                    // zero or less.
                    long timeElapsedSinceLastModified = now - loader.lastModified;
                    if (maxAgeMillis <= 0L || (timeElapsedSinceLastModified >= 0 && timeElapsedSinceLastModified <= maxAgeMillis)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                } else if (loader.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // a cancelled loader leaves the status untouched
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored value rather than the field, so it reflects the last saved status whether
     * or not the service is running; UNKNOWN when the key is absent. valueOf needs the stored
     * string to be an enum constant name, which saveStatus writes via name().
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusValue = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }

        return status;
    }

    /**
     * Action and broadcast strings begin with this prefix; the extra keys use a shorter prefix
     * without the class part and do not.
     */
    public static String getActionPrefix() {
        return "com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that EXPAND and SAVE operate on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * error stays true unless save() returns normally, so a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING plus an error broadcast. SAVING is set
     * first so cancel paths leave the new loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                error = false;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before persisting, so a broadcast sent right after carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a readStatus right after sees the value; its boolean
     * result is ignored.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null; STATUS comes from the field, so
     * callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this compares the stored status only, so it tells nothing about
     * whether the service is alive.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;

        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this app process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // the loader is left alone while a playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            // Cancels by writing the loader's state directly; a loader already finished is left as
            // is.
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // The expander is cancelled whatever the status, including during a save.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The maxAge falls back to DAY_IN_MILLIS when the extra is missing; createLoadIntent
            // sends 0 instead.
            if (Audioplayer_1604501042_f5735136a8_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(
                        "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails without touching the loader; the error
                // broadcast then omits FILENAME.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals wins over the load result, even when a
                    // playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return; // BAIL EARLY
                    }
                    // The status extra tells why: NOT_FOUND, STALE or ERROR_LOADING.
                    if (playlist == null) {
                        Intent pmIntent = new Intent();
                        pmIntent.setAction("com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        pmIntent.putExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.STATUS", status.name());
                        pmIntent.putExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(pmIntent);
                    } else {
                        Intent pmIntent = new Intent();
                        pmIntent.setAction("com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending so receivers calling getCurrentPlaylist see the new
                        // playlist.
                        currentPlaylist = playlist;
                        pmIntent.putExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILENAME", filename);
                        pmIntent.putExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(pmIntent);
                    }
                }
            } else if ("com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the current playlist with tracks from four string-array resources named
                // by id in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist p = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId;
                if (p != null) {
                    playlistId = p.id;
                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so callers must supply all four.
                    int filesResId = intent.getIntExtra(
                            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving; a null one passes here but savePlaylist
                    // then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Catches a CANCEL that arrived before expansion began.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        Resources r = getResources();

                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] trackFiles = r.getStringArray(filesResId);
                                String[] trackTitles = r.getStringArray(titlesResId);
                                String[] trackDescriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps it.
                                expander.description = p.description;
                                expander.imageName = p.imageName;
                                expander.author = p.author;
                                expander.version = p.version;
                                expandedPlaylist = expander.addTracks(
                                        trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return; // BAIL EARLY
                }

                // Checked after build because onStartCommand can cancel the expander while it
                // runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. currentPlaylist switches to it
                    // only afterwards.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent pmIntent = new Intent();
                    pmIntent.setAction("com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    pmIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    pmIntent.putExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcaster.sendBroadcast(pmIntent);
                    // Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING;
                    // the filename is read from the intent again.
                    if (saveAfterExpanding) {
                        String filename = intent
                                .getStringExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILENAME");
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null
                && "com.valdelio.lguonahetharuaofln.Audioplayer_1604501042_f5735136a8.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            // A loader that is saving is left running so the save can complete.
            if (loader != null && status != PlaylistStatus.SAVING)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Stopping triggers onDestroy, which cancels any pending or running loader and
            // expander once more.
            stopSelf();
        }

        // Every intent, CANCEL included, is still queued here; onHandleIntent does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}

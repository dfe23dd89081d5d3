package com.valdelio.lguonahetharuaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save intents one at a time on its worker thread. Cancel
 * requests are handled in onStartCommand on the main thread, so they can change flags while a job
 * is still running. Status is also written to shared preferences so the static readers can query
 * it from any context.
 */
public class Audioplayer_1604500591_2362db4c7a_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist currentPlaylist;

    /** Shared preferences holding the service status */
    private static final String PREFS_NAME =
            "com.valdelio.lguonahetharuaofln.Audioplayer_1604500591_2362db4c7a.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /** Playlist status broadcasts */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /** Intent actions */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /** Members of intents and broadcasts */
    private static final String EXTRA_STATUS =
            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Stores the status of the playlist (loading/saving/expanding, etc) in shared preferences
     * @param key the key for the status value
     * @param value the status to store
     */
    private void putStatus(String key, PlaylistStatus value) {
        // The status is stored by enum name and read back with valueOf, so renaming a constant
        // makes earlier stored values unreadable.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp  == null) return;
        SharedPreferences.Editor edit = sp.edit();
        if (edit == null) return;

        edit.putString(key, value.name());
        // commit writes synchronously, so a readStatus that follows sees the new value.
        edit.commit();
    }

    /**
     * Stores the current status of this service
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because the broadcast helpers read it, not the stored copy.
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    /**
     * Sets the currently active playlist
     * @param playlist the playlist to make active
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Broadcast an error message
     * @param filename Filename that caused the error, or null
     * @param playlistId ID of playlist that caused the error, or null
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends whatever status was set last, so callers set the error status before calling this.
        final Intent BROADCAST_INTENT = new Intent();
        BROADCAST_INTENT.setAction(BROADCAST_ERROR);
        BROADCAST_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
        BROADCAST_INTENT.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            BROADCAST_INTENT.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            BROADCAST_INTENT.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(BROADCAST_INTENT);
    }

    /**
     * Broadcast that a playlist was saved successfully
     * @param filename the file the playlist was saved to
     */
    private void broadcastSaved(String filename) {
        final Intent BROADCAST_INTENT = new Intent();
        BROADCAST_INTENT.setAction(BROADCAST_PLAYLIST_SAVED);
        BROADCAST_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
        BROADCAST_INTENT.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(BROADCAST_INTENT);
    }

    /**
     * Saves the given playlist
     * @param playlist the playlist to save
     * @param filename the file to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty target gives ERROR_SAVING and an error broadcast without trying to
        // write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy and onStartCommand can reach the running loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            // Only IOException is caught; any other exception leaves the status at SAVING.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Load a playlist from a file
     * @param fileName the file to load
     * @param maxAge Don't accept playlists older than this many milliseconds
     * @return The playlist if it was loaded successfully, or null
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Returns null on cancel, failure, staleness, a missing file or a read error. A cancelled
        // load leaves the status as the caller set it.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        try {
            // Taken before reading, so the time spent loading does not count toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);

            // Don't allow cancelled or failed loads
            if (loader.isCancelled() || loader.hasFailed()) {
                playlist = null;
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
                // Don't allow stale playlists when a maximum age is given
                long age = now - loader.lastModified;
                // A maxAge of 0 or less turns the check off. With maxAge 86400000 (one day), a
                // timestamp 90000000 ms old is stale. A timestamp in the future (age < 0) is also
                // rejected.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Must stay before the IOException catch because FileNotFoundException is a subclass
            // of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns the prefix used for intent actions and broadcasts, to avoid conflicting
     * with other applications
     */
    public static String getActionPrefix() {
        // Called from the static initializers above, so it must not depend on instance state or
        // other static fields.
        return "com.valdelio.lguonahetharuaofln.Audioplayer_1604500591_2362db4c7a.PlaylistManager.";
    }

    /**
     * Reads the current status of a playlist (loading/saving etc).
     * @param context
     * @return The current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The same file and mode putStatus writes.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp == null) return status;
        if (sp.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that is not a current
            // constant.
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     *
     * @param context
     * @return true if a playlist is being expanded by this application
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether or not a playlist is currently being loaded by this application instance
     * @param context
     * @return true if the playlist is being loaded, or false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expansion also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     *
     * @param context
     * @return true if the playlist is currently being saved
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expansion also counts as saving, since it may end in a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * @return The currently active playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1604500591_2362db4c7a_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1604500591_2362db4c7a_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through broadcaster, so it is set here, before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the staleness check for this load.
        final Intent INTENT = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1604500591_2362db4c7a_PlaylistManager.class);
        INTENT.putExtra(EXTRA_FILENAME, fileName);
        INTENT.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return INTENT;
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Reads and writes are otherwise flagged cancelled,
        // and a running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after the load returns. It can come from a cancel
                    // intent, the loader or the expander.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        final Intent BROADCAST_INTENT = new Intent();
                        BROADCAST_INTENT.setAction(BROADCAST_PLAYLIST_LOADED);
                        BROADCAST_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        BROADCAST_INTENT.putExtra(EXTRA_FILENAME, fileName);
                        BROADCAST_INTENT.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(BROADCAST_INTENT);
                    } else {
                        final Intent BROADCAST_INTENT = new Intent();
                        BROADCAST_INTENT.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        BROADCAST_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
                        // Broadcast the status
                        BROADCAST_INTENT.putExtra(EXTRA_STATUS, status.name());
                        BROADCAST_INTENT.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(BROADCAST_INTENT);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String oldPlaylistId = sourcePlaylist.id;
                    // Resource ids of the track arrays
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Save the playlist after expansion?
                    boolean saveAfterExpanding = false;
                    // A missing extra gives null, which passes the empty check. savePlaylist then
                    // reports ERROR_SAVING.
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(saveFileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                    }

                    Playlist playlist;
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                // All four ids default to 0 when absent, and getStringArray throws
                                // Resources.NotFoundException for an unknown id. Callers must
                                // supply every id.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist carries over the source playlist's
                                // description, image name, author and version.
                                expander.description = sourcePlaylist.description;
                                expander.imageName = sourcePlaylist.imageName;
                                expander.author = sourcePlaylist.author;
                                expander.version = sourcePlaylist.version;
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // The expander may be cancelled from the main thread during addTracks or
                    // build, so this is checked after building.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Receives the expanded playlist, before currentPlaylist is
                            // replaced below.
                            AudioService.onPlaylistExpanded(playlist);
                            // Broadcast that the playlist was expanded
                            final Intent BROADCAST_INTENT = new Intent();
                            BROADCAST_INTENT.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            BROADCAST_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers see the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            BROADCAST_INTENT.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(BROADCAST_INTENT);

                            // Save the playlist
                            if (saveAfterExpanding) {
                                // The save status overrides EXPANDED once this runs.
                                savePlaylist(playlist, saveFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Broadcast the status
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and handles a null playlist or filename.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread as the intent arrives, so it reaches a job already in
                // progress rather than waiting in the queue.
                cancelled = true;
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service, which also runs onDestroy.
                stopSelf();
            }
        }
        // The intent is still queued, and onHandleIntent ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}

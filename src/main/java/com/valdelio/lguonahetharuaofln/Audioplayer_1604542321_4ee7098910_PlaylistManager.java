/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a local broadcast. Every step writes
 * its PlaylistStatus both to a volatile field and to private SharedPreferences, so the static
 * helpers can report progress to other components without a reference to the service. A loaded or
 * expanded playlist becomes the static current playlist, which EXPAND and SAVE then work on, so a
 * LOAD or a setCurrentPlaylist call must come before them. CANCEL is handled in onStartCommand on
 * the main thread, ahead of the queue, by flagging the running loader or expander.
 */
package com.valdelio.lguonahetharuaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist on the worker thread of an IntentService.
 *
 * Start the IntentService using Intents; results are sent as local broadcasts.
 */
public class Audioplayer_1604542321_4ee7098910_PlaylistManager extends IntentService {

    /**
     * Actions select the branch in onHandleIntent; they and the broadcast actions all start with
     * the string returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.valdelio.lguonahetharuaofln.Audioplayer_1604542321_4ee7098910.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valdelio.lguonahetharuaofln.Audioplayer_1604542321_4ee7098910.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.valdelio.lguonahetharuaofln.Audioplayer_1604542321_4ee7098910.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valdelio.lguonahetharuaofln.Audioplayer_1604542321_4ee7098910.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * exact strings.
     */
    private static final String EXTRA_FILENAME = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds only the last status, under PREF_STATUS, for readStatus and the
     * static status checks.
     */
    private static final String PREFS_NAME = "com.valdelio.lguonahetharuaofln.Audioplayer_1604542321_4ee7098910.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /** 1 day */
    private static final long PREF_DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;

    /** The instance for use across {@code IntentService}s and {@code Activity}s */
    private static Playlist currentPlaylist;
    /** The status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Used for cancelling the load or save task */
    private volatile Playlist.PlaylistLoader playlistStore;
    /** Used for cancelling the expand task */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** Has this service been cancelled earlier? */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService uses the given name for its worker thread.
     */
    public Audioplayer_1604542321_4ee7098910_PlaylistManager() {
        super(Audioplayer_1604542321_4ee7098910_PlaylistManager.class.getSimpleName());
    }

    /**
     * Lets callers build or match action and broadcast strings without repeating the prefix.
     */
    public static String getActionPrefix() {
        return "com.valdelio.lguonahetharuaofln.Audioplayer_1604542321_4ee7098910.PlaylistManager.";
    }

    /**
     * @return The status of the {@code Audioplayer_1604542321_4ee7098910_PlaylistManager} as stored in the preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when no status was ever written; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Creates an intent that starts this service to load the playlist stored in the file with the
     * given name, regardless of its age.
     *
     * @param playlistName name of the playlist file
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1604542321_4ee7098910_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistName);
        // A max age of 0 makes loadPlaylist accept the file however old it is; an intent without
        // this extra would get the one-day default instead.
        result.putExtra(EXTRA_MAX_AGE, 0L);

        return result;
    }

    /**
     * Static, so one value is shared by every service instance and caller in the process;
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded also write it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read the persisted status, not the field, so they work without a service instance; the
     * last status written stays in place after the service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy a load still running or pending is marked cancelled, but a loader used for
        // saving is left to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            /* LOAD */
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first, so the persisted status shows LOADING even when the
                // filename turns out to be empty.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE,
                        PREF_DEFAULT_MAX_AGE_MILLISECONDS);

                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation from any source wins over the load result: the cancelled flag,
                    // a cancelled loader, or an expander cancelled earlier in this instance.
                    // Because cancelled is never reset, every later LOAD in the same instance also
                    // reports CANCELLED_LOADING.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // loadPlaylist returns a playlist only for FRESH; STALE, NOT_FOUND and
                        // ERROR_LOADING reach the not-loaded broadcast carrying that status.
                        broadcastPlaylistLoaded(getStatus(), filename, loadedPlaylist);
                    } else {
                        broadcastPlaylistNotLoaded(getStatus(), filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            /* EXPAND */
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so one must have been loaded or
                // set first; otherwise ERROR_EXPANDING is broadcast with neither filename nor id.
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id;

                Playlist expandedPlaylist = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the boolean extra and a filename other than the empty
                // string; a null filename passes this check, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL already seen by this instance stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander takes id and title from its constructor and the
                            // remaining metadata here, so the expanded playlist keeps the current
                            // playlist's description, author, image and version.
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.imageName = playlistToExpand.imageName;
                            playlistExpander.version = playlistToExpand.version;

                            expandedPlaylist = playlistExpander.addTracks(
                                    files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A CANCEL that arrives while addTracks runs is only noticed here, after build has
                // returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService hears of the result before receivers do; the broadcast then
                    // makes the expanded playlist the current one, so a later SAVE writes the
                    // expanded version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(getStatus(), expandedPlaylist);

                    if (saveAfterExpanding) {
                        // Moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            /* SAVE */
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current when this intent is handled; with no current playlist
                // or no filename the result is ERROR_SAVING.
                savePlaylist(Audioplayer_1604542321_4ee7098910_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            /* CANCEL */
            } else if (ACTION_CANCEL.equals(action)) {
                // see onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * reaches a load or expand already running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared, so it also stops every intent this instance handles later.
                cancelled = true;

                // While saving, the loader is left alone so the write can finish; only a load is
                // flagged.
                if (playlistStore != null && status != PlaylistStatus.SAVING) {
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy repeats the cancellation for anything
                // still running or pending.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by IntentService, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the loader in playlistStore so CANCEL and onDestroy can flag it, then judges freshness
     * from lastModified against the time taken before loading. Example: a file changed two hours
     * ago has age 7,200,000 ms, below the default 86,400,000, so it is FRESH. With a max age of 0
     * any age passes; otherwise a negative age, from a timestamp in the future, counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if (playlistStore.isCancelled()) {
                    // Leaves the status at LOADING; onHandleIntent sees the cancelled loader and
                    // reports CANCELLED_LOADING.
                    return null;
                }

                if (!playlistStore.hasFailed()) {
                    long age = now - playlistStore.lastModified;
                    if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
                        result = playlistStore.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist is converted and passed to AudioService; a stale
                        // one is neither converted nor returned.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a general error; this
                // catch must come before IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the EXPAND branch also calls this method; SAVING must be in place
        // before playlistStore is replaced, so that CANCEL and onDestroy skip the save loader.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance and its cancel checks, and the persisted copy serves the
        // static readers; both are updated on every change.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private PlaylistStatus getStatus() {
        return this.status;
    }

    /**
     * Carries the current status name so receivers can tell cancellation from failure; filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.valdelio.lguonahetharuaofln.Audioplayer_1604542321_4ee7098910.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, getStatus().name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.valdelio.lguonahetharuaofln.Audioplayer_1604542321_4ee7098910.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Besides broadcasting, stores the playlist as the current one, which is how a load becomes
     * visible to EXPAND, SAVE and getCurrentPlaylist; the intent carries only the id.
     */
    private void broadcastPlaylistLoaded(PlaylistStatus status, String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.valdelio.lguonahetharuaofln.Audioplayer_1604542321_4ee7098910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Includes the status so receivers learn whether the file was stale, missing or could not be
     * read.
     */
    private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.valdelio.lguonahetharuaofln.Audioplayer_1604542321_4ee7098910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Like the loaded broadcast, replaces the current playlist and sends only its id.
     */
    private void broadcastPlaylistExpanded(PlaylistStatus status, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.valdelio.lguonahetharuaofln.Audioplayer_1604542321_4ee7098910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows is sent.
                editor.commit();
            }
        }
    }
}

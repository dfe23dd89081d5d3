/*
 * Runs playlist jobs (load from file, expand with tracks from string-array resources, save to
 * file) on the IntentService worker thread, one intent at a time, and reports each outcome as a
 * local broadcast. Every step records a status in a volatile field and commits it to shared
 * preferences, so other components can poll it through the static readStatus helpers. A playlist
 * that loads or expands becomes the static current playlist and is passed to AudioService. Expand
 * and save both read that current playlist, so they report an error while it is null. A cancel
 * intent is acted on in onStartCommand on the main thread: it flags cancellation, cancels the
 * loader (unless saving) and the expander, and stops the service, and onHandleIntent checks those
 * flags after each job to report a cancelled status.
 */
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

public class Audioplayer_1604501477_642614c8bd_PlaylistManager extends IntentService {

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing here sets it back to false, so once a cancel arrives, later
     * load and expand intents handled by this instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. onStartCommand and onDestroy read it so that a
     * save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the latest expand job so a cancel or destroy on another thread can reach it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the latest load or save job. Both kinds share this field, which is why cancelling
     * checks status for SAVING first.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set in onCreate. Every broadcast method depends on it, and onCreate runs before any intent
     * is handled.
     */
    private LocalBroadcastManager broadcaster;
    private static Playlist currentPlaylist;

    /**
     * Sends ERROR with the current status name, so receivers learn which step failed. Filename and
     * id are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist sends nothing. The playlist is made current before the broadcast goes out,
     * so a receiver can fetch it with getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename) {

        if (playlist == null) {
            return;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        //  Set the current playlist to be the one that
        //  was loaded.
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(FILENAME, playlistFilename);
        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * onHandleIntent calls this only after rejecting a null or empty filename, so the filename
     * extra is always set here.
     */
    private void broadcastPlaylistNotLoaded(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(FILENAME, playlistFilename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, playlistFilename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries only the id. Receivers get the expanded playlist itself through getCurrentPlaylist,
     * which is set just before sending.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field first, then the stored copy, so in-process checks and readStatus agree
     * once the commit returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * commit writes synchronously and blocks the worker thread, so the new value is readable as
     * soon as this returns. If prefs or the editor is null it returns silently, and the field and
     * stored copy then differ.
     */
    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when prefs or the key is absent. Otherwise it parses the stored enum name,
     * and Enum.valueOf throws IllegalArgumentException if the name matches no constant. For
     * example, after a load whose file was missing, the stored value is NOT_FOUND, so
     * isLoadingOrExpanding returns false.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }

        if (prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }


    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An expand with save-after-expanding goes EXPANDING, then EXPANDED, then SAVING, so this
     * stays true through both phases except for the brief EXPANDED step.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so every instance of the service and any caller in the package share one current
     * playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the preferences name followed by a dot.
     */
    public static String getKeyPrefix() {
        return "com.valdelio.lguonahetharuaofln.Audioplayer_1604501477_642614c8bd.PlaylistManager.";
    }

    /**
     * Builds an explicit intent aimed at this service for the caller to start. Without the age
     * extra, onHandleIntent would default to one day. Passing 0 means a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context,
                                   String playlistFilename) {

        Intent intent = new Intent(ACTION_LOAD,
                null,
                context, Audioplayer_1604501477_642614c8bd_PlaylistManager.class);

        intent.putExtra(FILENAME, playlistFilename);
        //  A maximum age of 0 disables the staleness check.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. SAVING is set
     * before the loader field is replaced, so a cancel that arrives during the write leaves this
     * job alone.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {

        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, playlistFilename);
            // SAVED is recorded before the broadcast, so a receiver that calls readStatus sees the
            // final state.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }



    /**
     * Returns null when the loader is cancelled or fails, the file is stale or missing, or reading
     * throws. Status records ERROR_LOADING for a failed loader and STALE, NOT_FOUND or
     * ERROR_LOADING for the last three. A cancelled loader leaves status unchanged.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {


        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        try {
            // The clock is read before the load starts, so age is measured from the start of the
            // read. With maxAgeMillis 86,400,000 and a file modified 90,000,000 ms earlier, age
            // exceeds the limit and the result is STALE.
            long now = System.currentTimeMillis();
            loader.load(this, playlistFilename);

            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // A negative age means the modification time is later than now. That case counts as
            // stale as well.
            long age = now - loader.lastModified;

            // A zero or negative limit skips the age check entirely.
            if (maxAgeMillis > 0) {
                //  Is the file stale?
                if (age < 0 || age > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            Playlist playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            //  Hand the loaded playlist to the audio service.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;

        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }


    public Audioplayer_1604501477_642614c8bd_PlaylistManager() {
        super("Audioplayer_1604501477_642614c8bd_PlaylistManager");
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect right away
     * instead of waiting behind queued jobs. The cancel intent is still queued through super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // While a save is running, the loader field holds the save job, so it is left
                // alone.
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(FILENAME);
            // Defaults to one day when the extra is absent.
            final long maxPlaylistAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);

            // Any of the three cancellation signals takes priority over the result, so
            // CANCELLED_LOADING is reported even if a playlist was returned.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
            } else if (playlist != null) {
                broadcastPlaylistLoaded(playlist, playlistFilename);
            } else {
                // The status in this broadcast says why: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastPlaylistNotLoaded(playlistFilename);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // Set before the null check, so isExpanding reports true as soon as the job starts.
            setStatus(PlaylistStatus.EXPANDING);

            //  Expand the current playlist, the one last loaded or expanded.
            Playlist sourcePlaylist = getCurrentPlaylist();
            String playlistId = null;


            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = sourcePlaylist.id;

            // A missing id stays 0, and Resources.getStringArray throws
            // Resources.NotFoundException for an id that does not exist.
            final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

            final String playlistFilename = intent.getStringExtra(FILENAME);

            // A null filename passes the empty-string test. With the flag set, savePlaylist is
            // then called and reports ERROR_SAVING.
            boolean savePlaylistAfterExpanding =
                    !"".equals(playlistFilename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                Resources resources = this.getResources();
                if (resources != null) {

                    // The expander is stored in the field before its tracks are added, so
                    // onStartCommand or onDestroy can cancel it mid-run.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        //  Copy the playlist's properties to the expander.
                        expander.description = sourcePlaylist.description;
                        expander.imageName = sourcePlaylist.imageName;
                        expander.author = sourcePlaylist.author;
                        expander.version = sourcePlaylist.version;

                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            //  The expander may have been cancelled while it ran.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                // EXPANDED is recorded before the hand-off and broadcast. If a save follows,
                // savePlaylist moves the status on to SAVING, then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                //  The audio service gets the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);

                broadcastPlaylistExpanded(expanded);
                if (savePlaylistAfterExpanding) {
                    //  Save the expanded playlist if asked to.
                    savePlaylist(expanded, playlistFilename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
            // the filename is null or empty.
            setStatus(PlaylistStatus.SAVING);
            String playlistFilename = intent.getStringExtra(FILENAME);
            this.savePlaylist(getCurrentPlaylist(), playlistFilename);

        } else if (ACTION_CANCEL.equals(action)) {
            //  Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        //  Cancel the loader unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            // The loader state is set directly, and only while pending or running, so a loader
            // that already finished keeps its final state.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        // Only an expander that has not finished is cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The preferences file that holds the status, shared by setStatus and readStatus.
     */
    private static final String PREFS_NAME = "com.valdelio.lguonahetharuaofln.Audioplayer_1604501477_642614c8bd.PlaylistManager";

    /**
     * The key within that file under which the status enum name is stored.
     */
    public static final String STATUS = "STATUS";

    /**
     * Extra on ERROR and PLAYLIST_NOT_LOADED broadcasts holding the status name at the moment of
     * sending.
     */
    public static final String EXTRA_STATUS = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.STATUS";
    /**
     * Extra on load intents giving the maximum accepted file age in milliseconds. A value of 0 or
     * less turns the check off.
     */
    public static final String MAX_AGE_MILLISECS = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PLAYLIST_ID = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILENAME = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILENAME";
    /**
     * Extras giving resource ids of string arrays used for expansion. Each is read with a default
     * of 0.
     */
    public static final String FILES_RES_ID = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra on expand intents asking for the expanded playlist to be saved to FILENAME.
     */
    public static final String SAVE_AFTER_EXPANDING = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Broadcast actions sent through the local broadcaster, so only this process receives them.
     */
    public static final String PLAYLIST_LOADED = "com.valdelio.lguonahetharuaofln.Audioplayer_1604501477_642614c8bd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.valdelio.lguonahetharuaofln.Audioplayer_1604501477_642614c8bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.valdelio.lguonahetharuaofln.Audioplayer_1604501477_642614c8bd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.valdelio.lguonahetharuaofln.Audioplayer_1604501477_642614c8bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.valdelio.lguonahetharuaofln.Audioplayer_1604501477_642614c8bd.PlaylistManager.broadcast.ERROR";

    /**
     * Intent actions handled by onHandleIntent. CANCEL is also acted on earlier in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.valdelio.lguonahetharuaofln.Audioplayer_1604501477_642614c8bd.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.valdelio.lguonahetharuaofln.Audioplayer_1604501477_642614c8bd.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.valdelio.lguonahetharuaofln.Audioplayer_1604501477_642614c8bd.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.valdelio.lguonahetharuaofln.Audioplayer_1604501477_642614c8bd.PlaylistManager.action.CANCEL";
}

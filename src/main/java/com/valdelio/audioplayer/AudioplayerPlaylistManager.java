/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through LocalBroadcastManager. Every phase change
 * goes through setStatus, which keeps the status in a volatile field and also commits its name to
 * private SharedPreferences, so the static getStatus helpers can read progress from any context.
 * The loaded or expanded Playlist lives in the static currentPlaylist, which EXPAND and SAVE work
 * on, so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand, where
 * it flags the loader and expander that onHandleIntent checks after its long steps.
 */
package com.valdelio.audioplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import com.valdelio.lguonahetharuaofln.AudioService;
import com.valdelio.lguonahetharuaofln.Playlist;
import com.valdelio.lguonahetharuaofln.PlaylistStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

  /**
   * Namespaces the actions and the broadcast names; getPrefix exposes it so other classes can
   * match the broadcasts built from it.
   */
  private static final String PREFIX       = "com.valdelio.lguonahetharuaofln.Audioplayer_1604499863_625fa8bde9.PlaylistManager.";
  /**
   * Extras use this shorter prefix, not PREFIX, so receivers must build FILENAME, PL_ID and
   * PL_STATUS keys from it.
   */
  private static final String EXTRA_PREFIX = "com.valdelio.lguonahetharuaofln.PlaylistManager.";
  /**
   * Preferences file that holds only the STATUS key.
   */
  private static final String PREFS_NAME   = "com.valdelio.lguonahetharuaofln.Audioplayer_1604499863_625fa8bde9.PlaylistManager";

  /**
   * Stored value is PlaylistStatus.name(), which getStatus turns back with valueOf.
   */
  private static final String STATUS    = "STATUS";
  private static final String FILENAME  = EXTRA_PREFIX + "extra.FILENAME";
  private static final String PL_ID     = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String PL_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String MAX_AGE   = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String SAVE      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String FILES_ID  = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String TITLES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String DESC_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String TYPES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE   = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  private static final String PLAYLIST_LOADED      = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED  = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED    = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED       = PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Sent for an empty file name, a cancellation, an expansion error and a save error; an ordinary
   * failed load goes out as PLAYLIST_NOT_LOADED instead.
   */
  private static final String PLAYLIST_LOAD_ERROR  = PREFIX + "broadcast.ERROR";

  /**
   * Set in onCreate; every broadcast helper dereferences it, so they must run after onCreate.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Static, so it outlives a single service instance for as long as the process lives.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy write the loader state, the expander and the
   * flag from another thread while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader   loader        = null;
  private volatile Playlist.PlaylistExpander expander      = null;
  private volatile PlaylistStatus            status        = PlaylistStatus.UNKNOWN;
  /**
   * Only ever set to true, by CANCEL; nothing here resets it within a service instance.
   */
  private volatile boolean                   cancelled     = false;


  public AudioplayerPlaylistManager() {
    // The name is given to the IntentService worker thread.
    super("Audioplayer_1604499863_625fa8bde9_PlaylistManager");
  }

//----------------------------------------------------------------------------------------------------------------------

  static Intent loadIntent(final Context context, final String fName) {

    final Intent i = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);

    i.putExtra(FILENAME, fName);
    // A zero age replaces the one-day default applied in onHandleIntent.
    i.putExtra(MAX_AGE, 0l);

    return i;
  }

//----------------------------------------------------------------------------------------------------------------------

  private Playlist loadPlaylist(final String fName, long maxAgeMillisecs) {

    PlaylistStatus result;
    Playlist playlist = null;

    // Stored in the shared field, not a local, so a CANCEL arriving on another thread can reach
    // this very load.
    loader = new Playlist.PlaylistLoader();

    if ( loader != null ) {

      try {
        // Taken before load runs, so time spent loading is not counted in the age.
        final long now = System.currentTimeMillis();

        loader.load(this, fName);

        // Returns null. A failed load is ERROR_LOADING; a cancelled one leaves the status to the caller.
        if ( loader.hasFailed() )
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ( loader.isCancelled() || loader.hasFailed() )
          return playlist;

        final long age = now - loader.lastModified;

        // A negative age, meaning lastModified is later than now, also counts as stale. Example: with
        // max 86400000 and a load 25 h old, the age is 90000000, so STALE.
        if ( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs) ) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        // Reached only when the load neither failed nor was cancelled and passed the age check;
        // only this path returns a non-null playlist.
        playlist = loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // AudioService is told before returning, but currentPlaylist is set by the caller only
        // after its own cancellation check.
        AudioService.onPlaylistLoaded(playlist);

        return playlist;
      }
      catch(FileNotFoundException e) {
        result = PlaylistStatus.NOT_FOUND;
      }
      catch(IOException e) {
        e.printStackTrace();
        result = PlaylistStatus.ERROR_LOADING;
      }

      // Both catch paths fall through here, record their status and return null.
      setStatus(result);
    }

    return playlist;
  }

//----------------------------------------------------------------------------------------------------------------------

  static PlaylistStatus getStatus(final ContextWrapper context) {

    // Reads the persisted value, so it reflects the last setStatus of any instance, even after the
    // service has stopped; it is UNKNOWN until a status was first written.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences pl = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if ( pl != null && pl.contains(STATUS) )
      result = PlaylistStatus.valueOf(pl.getString(STATUS, result.name()));

    return result;
  }

//----------------------------------------------------------------------------------------------------------------------

  public static String getPrefix() {
    return AudioplayerPlaylistManager.PREFIX;
  }

//----------------------------------------------------------------------------------------------------------------------

  static void setCurrentPlaylist(final Playlist playlist) {
    // Lets callers seed the playlist that EXPAND and SAVE act on without a LOAD.
    currentPlaylist = playlist;
  }

//----------------------------------------------------------------------------------------------------------------------

  private void savePlaylist(final Playlist playlist, final String fName) {

    // A null playlist or a null or empty name fails at once with ERROR_SAVING, and the error
    // broadcast carries the name if there is one.
    if ( playlist == null || fName == null || "".equals(fName) ) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fName, null);
      return;
    }
    else
      setStatus(PlaylistStatus.SAVING);

    // Wraps the playlist and replaces the shared loader field.
    loader = new Playlist.PlaylistLoader(playlist);

    if ( loader == null )
      return;

    try {
      loader.save(this, fName);
      setStatus(PlaylistStatus.SAVED);
      // SAVED is committed before listeners hear of the save.
      broadcastPlaylistSaved(fName);
    }
    catch(IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fName, null);
    }
  }

//----------------------------------------------------------------------------------------------------------------------

  private void setStatus(final PlaylistStatus status) {
    // The in-memory copy feeds the PL_STATUS extras; the persisted copy feeds getStatus.
    this.status = status;

    saveStatus(STATUS, status);
  }

//----------------------------------------------------------------------------------------------------------------------

  private void broadcastPlaylistSaved(final String fName) {
    final Intent i = new Intent();

    i.setAction(PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(FILENAME, fName);

    broadcaster.sendBroadcast(i);
  }

//----------------------------------------------------------------------------------------------------------------------

  private void saveStatus(final String property, final PlaylistStatus status) {

    final SharedPreferences pl = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if ( pl != null ) {
      final SharedPreferences.Editor editor = pl.edit();

      if ( editor != null ) {
        editor.putString(property, status.name());
        // commit writes synchronously, so the status is stored before the caller's next step, such
        // as a broadcast.
        editor.commit();
      }
    }

  }

//----------------------------------------------------------------------------------------------------------------------

  private void broadcastError(final String fName, String playlistId) {
    final Intent i = new Intent();

    i.setAction(PLAYLIST_LOAD_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status was last set; every caller calls setStatus first, so the extra matches
    // the failure.
    i.putExtra(PL_STATUS, status.name());

    // A null name or id is left out of the intent rather than put as a null extra.
    if ( fName != null )
      i.putExtra(FILENAME, fName);

    if ( playlistId != null )
      i.putExtra(PL_ID, playlistId);

    broadcaster.sendBroadcast(i);
  }

//----------------------------------------------------------------------------------------------------------------------

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

//----------------------------------------------------------------------------------------------------------------------

  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

//----------------------------------------------------------------------------------------------------------------------

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);

    // True from the start of any LOAD or EXPAND intent until its next status change.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

//----------------------------------------------------------------------------------------------------------------------

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

//======================================================================================================================
// LIFECYCLE CALLBACKS:
//======================================================================================================================

  @Override
  public void onCreate() {
    super.onCreate();

    // IntentService runs onCreate before any intent reaches onHandleIntent, so the broadcaster is
    // ready there.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

//----------------------------------------------------------------------------------------------------------------------

  @Override
  public void onDestroy() {
    // Cancel any loading/saving/expansion:
    if ( status != PlaylistStatus.SAVING && loader != null
          && (loader.isPending() || loader.isRunning()) )
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;

    // The expander is cancelled whatever the status, while the loader check above leaves the
    // loader alone during SAVING.
    if ( expander != null && (expander.isRunning() || expander.isPending()) )
      expander.cancel();

    super.onDestroy();
  }

//----------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onHandleIntent(final Intent intent) {

    // A null intent is ignored.
    if ( intent != null ) {

      final String action = intent.getAction();

//------------------------------------------------------------------------------
      if ( ACTION_LOAD.equals(action) ) {

        // LOADING is committed before the name check, so even an invalid request passes through
        // it.
        setStatus(PlaylistStatus.LOADING);

        final String fName = intent.getStringExtra(FILENAME);
        // One day by default. loadIntent always sends 0, which means no age limit.
        final long maxAge = intent.getLongExtra(MAX_AGE, DateUtils.DAY_IN_MILLIS);

//------------------------------------------------------------------------------
        if ( fName == null || "".equals(fName) ) {
          // A missing or empty name ends the request as ERROR_LOADING with an error broadcast.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fName, null);
          return;
        }
//------------------------------------------------------------------------------

        final Playlist playlist = loadPlaylist(fName, maxAge);

        // Three sources count as cancellation: the service flag, the loader's own state, and the
        // expander field, which can still hold the expander of an earlier EXPAND handled by this
        // instance.
        if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fName, null);
          return;
        }

        if ( playlist != null ) {
          final Intent i = new Intent();

          i.setAction(PLAYLIST_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist changes only here, after the cancellation check, so a failed or
          // cancelled load keeps the previous playlist.
          currentPlaylist = playlist;
          i.putExtra(FILENAME, fName);
          i.putExtra(PL_ID, playlist.id);

          broadcaster.sendBroadcast(i);
        }
        else {
          final Intent i = new Intent();

          i.setAction(PLAYLIST_NOT_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries STALE, NOT_FOUND or ERROR_LOADING.
          i.putExtra(PL_STATUS, status.name());
          i.putExtra(FILENAME, fName);

          broadcaster.sendBroadcast(i);
        }

//------------------------------------------------------------------------------
      } else if ( ACTION_EXPAND.equals(action) ) {

        setStatus(PlaylistStatus.EXPANDING);

        // Works on the static playlist set by a previous LOAD or by setCurrentPlaylist.
        final Playlist playlist = currentPlaylist;
        Playlist expanded = null;
        String playlistId = null;
        int filesId = 0, titlesId = 0, descId = 0, typesId = 0;
        String fName = null;
        boolean saveAfterExpanding = false;

        if ( playlist != null ) {
          playlistId = playlist.id;
          filesId = intent.getIntExtra(FILES_ID, 0);
          titlesId = intent.getIntExtra(TITLES_ID, 0);
          descId = intent.getIntExtra(DESC_ID, 0);
          typesId = intent.getIntExtra(TYPES_ID, 0);
          fName = intent.getStringExtra(FILENAME);
          // A null name still passes the empty test; with SAVE true, savePlaylist then rejects it
          // and broadcasts ERROR_SAVING. Example: no FILENAME extra and SAVE true gives
          // saveAfterExpanding true, then ERROR_SAVING after the EXPANDED broadcast.
          saveAfterExpanding = !"".equals(fName) && intent.getBooleanExtra(SAVE, false);
//------------------------------------------------------------------------------
        } else {
          // playlistId is still null here, so the error broadcast carries neither name nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
//------------------------------------------------------------------------------

        if ( cancelled ) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else {
//------------------------------------------------------------------------------
          final Resources rsc = getResources();

          if ( rsc != null ) {
            // Stored in the shared field so a CANCEL during addTracks or build can reach it.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

            if ( expander != null ) {
              // Each id must name a string-array resource; a missing extra leaves 0, for which
              // getStringArray throws Resources.NotFoundException.
              final String[] files = rsc.getStringArray(filesId);
              final String[] titles = rsc.getStringArray(titlesId);
              final String[] descs = rsc.getStringArray(descId);
              final String[] types = rsc.getStringArray(typesId);

              // Header fields come from the current playlist, while the tracks come from the four
              // resource arrays.
              expander.description = playlist.description;
              expander.imageName = playlist.imageName;
              expander.author = playlist.author;
              expander.version = playlist.version;

              expanded = expander.addTracks(files, titles, descs, types).build();
            }
          }
        }

        // Cancellation during addTracks or build is checked before anything is published.
        if ( expander != null && expander.isCancelled() ) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if ( expanded != null ) {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService is told before currentPlaylist is replaced and the broadcast is sent.
          AudioService.onPlaylistExpanded(expanded);

          final Intent i = new Intent();

          i.setAction(PLAYLIST_EXPANDED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          i.putExtra(PL_ID, expanded.id);

          broadcaster.sendBroadcast(i);

          // The save runs after the PLAYLIST_EXPANDED broadcast, so listeners learn of the
          // expansion even when the save then fails.
          if ( saveAfterExpanding )
            savePlaylist(expanded, fName);
        }
        else {
          // A null result, for example when getResources returned null, ends as ERROR_EXPANDING.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
//------------------------------------------------------------------------------
      } else if ( ACTION_SAVE.equals(action) ) {

        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; a null playlist or missing name becomes
        // ERROR_SAVING in savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));

//------------------------------------------------------------------------------
      } else if ( ACTION_CANCEL.equals(action) ) {


      }
    }
  }

//----------------------------------------------------------------------------------------------------------------------

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    // CANCEL is acted on here, not in the queue, so it takes effect while onHandleIntent is still
    // busy with an earlier intent.
    if ( intent != null ) {

      final String action = intent.getAction();

      if ( ACTION_CANCEL.equals(action) ) {
        cancelled = true;

        // A loader is not marked cancelled while the status is SAVING.
        if ( loader != null && status != PlaylistStatus.SAVING )
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if ( expander != null )
          expander.cancel();

        stopSelf();
      }
    }
    // Every intent, CANCEL included, is still handed to IntentService, which queues it for
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

//======================================================================================================================
} // end class

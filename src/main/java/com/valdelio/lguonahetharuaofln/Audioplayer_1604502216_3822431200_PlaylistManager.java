package com.valdelio.lguonahetharuaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
Background service that loads, expands and saves playlists.

Reports success or failure with local broadcasts and keeps its current status 
in shared preferences.
*/
public class Audioplayer_1604502216_3822431200_PlaylistManager extends IntentService 
{
	/**
	 * Returns intent to load playlist from local file. Puts the filename into 
	 * the filename extra.
	 * 
	 * @param context	Required context. Typically current Activity.
	 * @param filename	Name of the playlist file
	 */
	static Intent createLoadIntent(
		Context context,
		String filename
		)
	{
		// The action must equal the prefix plus "action." plus LOAD, which is the exact string
		// onHandleIntent compares against.
		Intent i = new Intent(
			getActionPrefix() + "action." + PLAYLIST_LOAD,
			null,
			context,
			Audioplayer_1604502216_3822431200_PlaylistManager.class
			);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero skips the age check of the file.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Current status, also stored in the shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;

	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Property for any filename associated with intent.
	 */
	final static String EXTRA_FILENAME =
		"com.examplestudio.lguonahetharuaofln.PlaylistManager.extra.FILENAME";
	final static String EXTRA_PLAYLIST_ID =
		"com.examplestudio.lguonahetharuaofln.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_STATUS =
		"com.examplestudio.lguonahetharuaofln.PlaylistManager.extra.STATUS";
	final static String EXTRA_FILES_RES_ID =
		"com.examplestudio.lguonahetharuaofln.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID =
		"com.examplestudio.lguonahetharuaofln.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.examplestudio.lguonahetharuaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.examplestudio.lguonahetharuaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Whether to save the playlist after expanding it
	 */
	final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.examplestudio.lguonahetharuaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Property indicating max age in ms of loaded playlist for action 
	 * {@link #PLAYLIST_LOAD}. Defaults to
	 * 
	 * <pre>
	 * 24 * 60 * 60 * 1000
	 * </pre>
	 * 
	 * If zero or less, doesn't check age of file.
	 */
	final static String EXTRA_MAX_AGE_MILLISECS =
		"com.examplestudio.lguonahetharuaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Action to load a playlist.
	 * <p>
	 * The filename extra of the intent holds the playlist file name.
	 */
	public final static String PLAYLIST_LOAD = "LOAD";
	/**
	 * Action to expand the current playlist
	 */
	public final static String PLAYLIST_EXPAND = "EXPAND";
	/**
	 * Action to save the current playlist
	 */
	public final static String PLAYLIST_SAVE = "SAVE";
	/**
	 * Action to cancel loading or expanding
	 */
	public final static String PLAYLIST_CANCEL = "CANCEL";
	/**
	 * Full broadcast action is getActionPrefix() + "broadcast." + one of these.
	 */
	public final static String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	public final static String PLAYLIST_SAVED = "PLAYLIST_SAVED";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the default max age for LOAD.
	 */
	private final static long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;

	public Audioplayer_1604502216_3822431200_PlaylistManager()
	{
		// The simple class name becomes the worker thread name.
		super(
			Audioplayer_1604502216_3822431200_PlaylistManager.class
				.getSimpleName()
			);
	}

	/**
	 * Tries to load the playlist, but does not try to expand.
	 * 
	 * @param filename		Name of the playlist file
	 * @param maxAgeMillis	If greater than zero, the playlist is rejected as 
	 *						stale when it is older than this.
	 * 
	 * @return null if playlist is not loaded. See {@link #status}.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Assigned to the field before reading, so a CANCEL in onStartCommand can reach this
		// loader mid-load.
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
		{
			return null;
		}
		try
		{
			// Time is taken before the file is read, so the age counts from when loading started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns without setting a status, so status stays LOADING as set by
			// the caller. A failed one is ERROR_LOADING.
			if(loader.isCancelled() || loader.hasFailed())
			{
				if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			if(maxAgeMillis > 0)
			{
				// Example: with a max age of 86,400,000 and a playlist time 100,000,000 ms before
				// now, the age is 100,000,000, so the playlist is STALE.
				long age = now - loader.lastModified;
				// Rejects a playlist time in the future or older than the max age
				if(age < 0 || age > maxAgeMillis)
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			Playlist playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch(FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * A null or empty playlist or filename, or a failed write, ends in ERROR_SAVING plus an error
	 * intent. Success ends in SAVED.
	 */
	private void savePlaylist(Playlist savablePlaylist, String savablePlaylistFilename)
	{
		if(savablePlaylist != null &&
			savablePlaylistFilename != null && 
			!"".equals(savablePlaylistFilename)
			)
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(savablePlaylist);
			if(loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, savablePlaylistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(savablePlaylistFilename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savablePlaylistFilename, null);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at call time, so setStatus must run before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String savedFilename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast." + PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored value must be a PlaylistStatus constant
	 * name, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the preferences name in putStatus, or the status is read from a different
		// file.
		SharedPreferences settings =
			contextWrapper.getSharedPreferences(
				"com.examplestudio.lguonahetharuaofln.Audioplayer_1604502216_3822431200.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if(settings != null)
		{
			if(settings.contains("STATUS"))
			{
				String name = settings.getString("STATUS", status.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	/**
	 * Sets {@code currentPlaylist}
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		// Static, so the playlist outlives the service instance. LOAD and EXPAND also replace it,
		// and SAVE reads it.
		currentPlaylist = newCurrentPlaylist;
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings =
			getSharedPreferences(
				"com.examplestudio.lguonahetharuaofln.Audioplayer_1604502216_3822431200.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * @return A string to prefix intent actions and local broadcast actions
	 */
	public static String getActionPrefix()
	{
		// Ends with a dot. Callers append "action." or "broadcast." and then the action name.
		return "com.examplestudio.lguonahetharuaofln.Audioplayer_1604502216_3822431200.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * If status is {@link PlaylistStatus#LOADING} or {@link 
	 * PlaylistStatus#EXPANDING}
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * If status is {@link PlaylistStatus#SAVING} or {@link 
	 * PlaylistStatus#EXPANDING}
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return
			status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels loading or expanding still in progress, but not saving.
	 */
	@Override
	public void onDestroy() 
	{
		// A loader is left running while status is SAVING. Under any other status, it is cancelled
		// if still reading or writing.
		if(
			status != PlaylistStatus.SAVING && 
			loader != null &&
			(loader.isPending() || loader.isRunning())
			)
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(
			expander != null &&
			(expander.isPending() || expander.isRunning())
			)
		{
			expander.cancel();
		}
		// Should call super last
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null) {
			final String action = intent.getAction();
			if(
				(
					getActionPrefix() + "action." + PLAYLIST_LOAD
					).equals(action)
				) 
			{
				// LOADING is stored before the filename is checked, so a missing filename moves on
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
			    final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent puts zero, which
				// turns the age check off.
				long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							ONE_DAY_MILLISECS);
				if(		
					filename != null &&
					!"".equals(filename)
					)
				{
					// A cancelled load is reported below as CANCELLED_LOADING, not as not loaded.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Check and act due to cancelled load
					if(
						cancelled ||
						(
							loader != null &&
							loader.isCancelled()
						) ||
						(
							expander != null &&
							expander.isCancelled()
						)
					)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(
								getActionPrefix() + "broadcast." + PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before localBroadcastManager is handed the intent, so
							// getCurrentPlaylist already returns it.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(playlistLoadedIntent);
						}
						else
						{
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(
								getActionPrefix() + "broadcast." + PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
					return;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if(
				(getActionPrefix() + "action."
					+ PLAYLIST_EXPAND).equals(action)
				)
			{
				setStatus(PlaylistStatus.EXPANDING);
			    // Reads the static playlist, so EXPAND works on what the last LOAD or EXPAND left,
			    // even from an earlier service instance.
			    Playlist playlist = currentPlaylist;
			    String playlistId = null;
				String filename;
				int
					filesResId,
					titlesResId,
					descriptionsResId,
					trackTypesResId;
				boolean saveAfterExpanding;
				if(playlist != null)
				{
					playlistId = playlist.id;
					// All four resource id extras are needed. A missing one reads as 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check and ends in ERROR_SAVING inside
					// savePlaylist.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					Resources resources = getResources();
					if(resources != null)
					{
						expander = new Playlist.PlaylistExpander(
							playlist.id,
							playlist.title
							);
						
						if(expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = 
								resources.getStringArray(trackTypesResId); 
							// Copies the header fields so the expanded playlist keeps them.
							expander.description = playlist.description;
							expander.version = playlist.version;
							expander.imageName = playlist.imageName;
							expander.author = playlist.author;
							expandedPlaylist = expander.addTracks(
								files,
								titles,
								descriptions,
								trackTypes
								).build();
						}
					}
				}
				// Check and act due to cancelled expansion
				if(
					expander != null &&
					expander.isCancelled()
					)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist.
						// currentPlaylist becomes expandedPlaylist just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(
							getActionPrefix() + "broadcast." + PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(playlistExpandedIntent);
						if(saveAfterExpanding)
						{
							// Runs after the expanded intent, so the final status is SAVED or
							// ERROR_SAVING, not EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
			}
			else if(
				(
					getActionPrefix() + "action." + PLAYLIST_SAVE
					).equals(action)
				) 
			{
				// savePlaylist sets SAVING again. With no current playlist, it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME)
					);
				return;
			}
			else if(
				(
					getActionPrefix() + "action." + PLAYLIST_CANCEL
					).equals(action)
				) 
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(
			intent != null &&
			(
				getActionPrefix() + "action." + PLAYLIST_CANCEL
				).equals(intent.getAction())
			)
		{
		
			// Runs on the main thread before the intent is queued, so it reaches a load or
			// expansion already running in onHandleIntent. Once set, it is never cleared in this
			// class.
			cancelled = true;
			if(loader != null && status != PlaylistStatus.SAVING)
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if(
				expander != null
			)
			{
				expander.cancel();
			}
			// stopSelf ends the service, and onDestroy then cancels the loader and expander again.
			stopSelf();
		}
		// super queues the intent, so CANCEL also reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}

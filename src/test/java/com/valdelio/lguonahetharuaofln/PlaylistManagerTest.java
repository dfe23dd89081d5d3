/*
 * Drives one playlist manager service directly: handle calls onHandleIntent on the test thread,
 * idles the main looper so local broadcasts arrive, and returns the last one caught. Expanding
 * fills a header playlist, set as the shared current playlist, from four resource arrays, and with
 * saving writes mix.json. The tests cover loading missing, stale, empty-named and non-playlist
 * files, expanding and saving with no current playlist, a cancel sent before expansion, and the
 * stored status read by the static queries, also through a second manager class. The static
 * current playlist is cleared before every test.
 */
package com.valdelio.lguonahetharuaofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist jobs through one manager; the screens' tests run the other five.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are both named from this prefix, as PREFIX + "action." or
     * "broadcast." + name.
     */
    private static final String PREFIX = Audioplayer_1604500591_2362db4c7a_PlaylistManager.getActionPrefix();
    /**
     * Extra keys use this fixed prefix rather than the action prefix.
     */
    private static final String EXTRA = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver from setUp; handle reads the last entry, and some
     * tests read index 0 for the first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Host host = new Host();
    private Audioplayer_1604500591_2362db4c7a_PlaylistManager manager;

    @After
    public void tearDown() {
        host.close();
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // An intent filter rejects any intent that carries a category it lacks, so the default
        // category is added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.receive(filter, broadcasts);
        manager = host.service(Audioplayer_1604500591_2362db4c7a_PlaylistManager.class);
        // The current playlist is static, so without this a previous test's playlist could let
        // expand or save succeed.
        Audioplayer_1604500591_2362db4c7a_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent handle(Intent intent) {
        // Called directly instead of through startService, so the work finishes before the next
        // line.
        manager.onHandleIntent(intent);
        // Delivers the local broadcasts; without this the list stays empty and the next line
        // throws IndexOutOfBoundsException.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Every action targets mix.json unless a later putExtra with the same key replaces the name,
     * as the empty-name case does.
     */
    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, context, Audioplayer_1604500591_2362db4c7a_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "mix.json");
    }

    /**
     * The header's id, title, description, image, author and version must survive a save and load,
     * which expandsSavesAndLoadsBack checks.
     */
    private Intent expand(boolean save) {
        Playlist header = new Playlist("pl1", "Mix");
        header.description = "Four tracks";
        header.imageName = "cover.png";
        header.author = "Ann";
        header.version = "2";
        Audioplayer_1604500591_2362db4c7a_PlaylistManager.setCurrentPlaylist(header);
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsSavesAndLoadsBack() {
        // Expanding with saving sends two broadcasts, PLAYLIST_EXPANDED first and PLAYLIST_SAVED
        // last.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(expand(true)).getAction());
        assertEquals("pl1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());

        // Cleared so every value checked below must come from the saved file.
        Audioplayer_1604500591_2362db4c7a_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audioplayer_1604500591_2362db4c7a_PlaylistManager.createLoadIntent(context, "mix.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("pl1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1604500591_2362db4c7a_PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals("Mix", playlist.title);
        assertEquals("Four tracks cover.png Ann 2", playlist.description + " " + playlist.imageName + " " + playlist.author + " " + playlist.version);
        assertEquals(4, playlist.tracks.size());
        AudioItem third = playlist.tracks.get(2);
        // The third entry comes from index 2 of each of the four resource arrays.
        assertEquals("Evening track3.mp3 The third track speech", third.title + " " + third.path + " " + third.description + " " + third.trackType);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1604500591_2362db4c7a_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandsWithoutSaving() {
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", handle(expand(false)).getAction());
        assertEquals(4, Audioplayer_1604500591_2362db4c7a_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertSame(Audioplayer_1604500591_2362db4c7a_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertFalse(context.getFileStreamPath("mix.json").exists());
        // Without saving no file is written and the stored status stays EXPANDED instead of FRESH.
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1604500591_2362db4c7a_PlaylistManager.readStatus(manager));
    }

    @Test
    public void loadsNothingFromAMissingStaleOrForeignFileOrAnEmptyName() throws Exception {
        Intent missing = handle(Audioplayer_1604500591_2362db4c7a_PlaylistManager.createLoadIntent(context, "none.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        handle(expand(true));
        // Dates the file back 2 × 86400000 ms, two days, which the load treats as stale; the test
        // does not show where the limit lies.
        context.getFileStreamPath("mix.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = handle(action("LOAD"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));

        // An empty name gives an ERROR broadcast, unlike a missing file, which gives
        // PLAYLIST_NOT_LOADED.
        Intent empty = handle(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PREFIX + "broadcast.ERROR", empty.getAction());
        assertEquals("ERROR_LOADING", status(empty));

        // Text that is not a playlist gives PLAYLIST_NOT_LOADED with status ERROR_LOADING.
        try (FileOutputStream out = context.openFileOutput("foreign.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        Intent foreign = handle(Audioplayer_1604500591_2362db4c7a_PlaylistManager.createLoadIntent(context, "foreign.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", foreign.getAction());
        assertEquals("ERROR_LOADING", status(foreign));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // setUp cleared the current playlist, so both fail with their own status and nothing is
        // written.
        assertEquals("ERROR_EXPANDING", status(handle(action("EXPAND"))));
        assertEquals("ERROR_SAVING", status(handle(action("SAVE"))));
        assertFalse(context.getFileStreamPath("mix.json").exists());
    }

    @Test
    public void cancelStopsTheExpansion() {
        Intent expand = expand(true);
        // The cancel goes through onStartCommand before the expand intent is handled, and it is
        // already in effect when handle runs the expansion.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(expand);
        // The error tells of the cancel; the expansion ends with no playlist.
        Intent cancelled = broadcasts.get(0);
        assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_EXPANDING", status(cancelled));
        assertFalse(context.getFileStreamPath("mix.json").exists());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        // Valid JSON that holds no playlist.
        try (FileOutputStream out = context.openFileOutput("foreign.json", Context.MODE_PRIVATE)) {
            out.write("{}".getBytes());
        }
        handle(Audioplayer_1604500591_2362db4c7a_PlaylistManager.createLoadIntent(context, "foreign.json"));
        // After this failed load none of the in-progress queries is true, and no current playlist
        // is set.
        assertFalse(Audioplayer_1604500591_2362db4c7a_PlaylistManager.isLoading(manager));
        assertFalse(Audioplayer_1604500591_2362db4c7a_PlaylistManager.isSaving(manager));
        assertFalse(Audioplayer_1604500591_2362db4c7a_PlaylistManager.isExpanding(manager));
        assertNull(Audioplayer_1604500591_2362db4c7a_PlaylistManager.getCurrentPlaylist());

        // A second manager class reads the same file; its stored status afterwards is
        // ERROR_LOADING.
        Audioplayer_1604502216_3822431200_PlaylistManager other = host.service(Audioplayer_1604502216_3822431200_PlaylistManager.class);
        other.onHandleIntent(Audioplayer_1604502216_3822431200_PlaylistManager.createLoadIntent(context, "foreign.json"));
        assertFalse(Audioplayer_1604502216_3822431200_PlaylistManager.isLoading(other));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1604502216_3822431200_PlaylistManager.readStatus(other));
    }
}

/*
 * Opens each of five player screens through Host and checks three things. Each lists four tracks
 * from resources the first time and writes a JSON file named after its class, and a saved
 * one-track file in that place replaces the list on the next open. A long-pressed track shows its
 * tags in an alert. A long press first shows a progress dialog, then either an alert or, when the
 * track cannot be read, a toast. Host is closed after every test, so no receiver, activity or
 * service carries over.
 */
package com.valdelio.lguonahetharuaofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valdelio.audioplayer.AudioplayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Order matters: the expected dialog texts in the tags test are matched by index to this list.
     */
    private static final List<Class<? extends PlayerActivity>> SCREENS = Arrays.asList(AudioplayerActivity.class,
            Audioplayer_1604501042_f5735136a8.class, Audioplayer_1604501477_642614c8bd.class,
            Audioplayer_1604502216_3822431200.class, Audioplayer_1604542321_4ee7098910.class);
    private final Host host = new Host();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        host.close();
    }

    private static RecyclerView trackList(Activity activity) {
        return activity.findViewById(R.id.track_list);
    }

    /** Long-presses a track and waits for dialog 3 to go; returns the text of dialog 2, if it shows. */
    private String longPress(PlayerActivity activity, int position) throws Exception {
        // Only rows already laid out exist as children, so the position must be on screen.
        trackList(activity).getChildAt(position).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Dialog 3 closes when the tag reading ends; Host.await fails after about ten seconds if
        // it never does.
        host.await(() -> shadowOf(activity).getDialogById(3) == null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If the latest dialog is still the progress dialog, no alert followed, so null stands for
        // the toast case.
        return dialog instanceof ProgressDialog ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /**
     * The three bytes only make the file exist; the tags come from the shadow retriever, keyed by
     * this path.
     */
    private String track(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file.getPath();
    }

    @Test
    public void eachScreenListsItsPlaylistFromResourcesFirstThenFromItsFile() throws Exception {
        for (Class<? extends PlayerActivity> screen : SCREENS) {
            PlayerActivity first = host.open(screen);
            assertEquals(4, trackList(first).getAdapter().getItemCount());
            assertEquals("Morning", ((TextView) trackList(first).getChildAt(0)).getText().toString());
            assertTrue(context.getFileStreamPath(screen.getSimpleName() + ".json").exists());
            // Opening a screen also publishes its playlist through the shared static
            // AudioService.playlist.
            assertEquals(4, AudioService.playlist.tracks.size());

            Playlist saved = new Playlist(screen.getSimpleName(), "Saved");
            saved.tracks.add(new AudioItem("Only", "only.mp3", "", "music"));
            // Saving under the same file name the screen wrote makes the second open read it, so
            // one track is expected instead of four.
            new Playlist.PlaylistLoader(saved).save(context, screen.getSimpleName() + ".json");
            PlayerActivity second = host.open(screen);
            assertEquals(screen.getSimpleName(), 1, trackList(second).getAdapter().getItemCount());
        }
    }

    @Test
    public void eachScreenShowsTheTagsOfALongPressedTrack() throws Exception {
        String path = track("track1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best of");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        // Indexed like SCREENS: some screens show the year and others the genre, and the last ends
        // with the track's description rather than its file name.
        List<String> shown = Arrays.asList("Morning\nAnn\nBest of\n1999\ntrack1.mp3", "Morning\nAnn\nBest of\nJazz\ntrack1.mp3",
                "Morning\nAnn\nBest of\nJazz\ntrack1.mp3", "Morning\nAnn\nBest of\nJazz\ntrack1.mp3",
                "Morning\nAnn\nBest of\n1999\nThe first track");
        for (int i = 0; i < SCREENS.size(); i++)
            assertEquals(SCREENS.get(i).getSimpleName(), shown.get(i), longPress(host.open(SCREENS.get(i)), 0));
    }

    @Test
    public void aMissingTrackToastsAndOneThatCannotBeOpenedShowsTitleAndPath() throws Exception {
        PlayerActivity activity = host.open(Audioplayer_1604501477_642614c8bd.class);
        // No file was written for the second track in this test, so no alert appears and a toast
        // is shown instead.
        assertEquals(null, longPress(activity, 1));
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // The retriever now throws for the third track's path, so the alert falls back to the
        // title and file name.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track("track3.mp3")), new IllegalArgumentException());
        assertEquals("Evening\ntrack3.mp3", longPress(activity, 2));
    }
}

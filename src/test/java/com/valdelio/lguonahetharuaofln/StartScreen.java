/*
 * Prints rather than asserts. The screen comes from the "screen" system property, by default
 * AudioplayerActivity. It writes an empty first-track file with tags registered for its path,
 * opens the screen through Host, and prints the title and every laid-out track row. It then
 * long-presses the first row, waits for dialog 3 to close and prints the alert's message. It fails
 * only when the class cannot be found or is not a PlayerActivity, when dialog 3 stays open past
 * Host's timeout, or when no alert follows.
 */
package com.valdelio.lguonahetharuaofln;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The start example (README): opens the screen named by -Dscreen under Robolectric, lets its
 * playlist load, long-presses the first track and prints what the screen and dialog 2 show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "AudioplayerActivity");
        // A name with a dot is used as given. Otherwise AudioplayerActivity resolves under
        // com.valdelio.audioplayer and, for example, Audioplayer_1604501042_f5735136a8 resolves
        // under com.valdelio.lguonahetharuaofln. asSubclass throws ClassCastException for a class
        // that is not a PlayerActivity.
        Class<? extends PlayerActivity> type = Class.forName(screen.contains(".") ? screen
                : (screen.equals("AudioplayerActivity") ? "com.valdelio.audioplayer." : "com.valdelio.lguonahetharuaofln.") + screen).asSubclass(PlayerActivity.class);
        // The first track's file, with the tags the media framework will read from it.
        File track = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track1.mp3");
        // An empty file is enough, because the shadow retriever answers from the tags registered
        // below, keyed by this path.
        new FileOutputStream(track).close();
        ShadowMediaMetadataRetriever.addMetadata(track.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata(track.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(track.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(track.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        Host host = new Host();
        PlayerActivity activity = host.open(type);
        RecyclerView tracks = activity.findViewById(R.id.track_list);
        System.out.println("== " + activity.getTitle());
        // Only rows already laid out are children, so this prints the visible tracks, not the
        // whole playlist.
        for (int i = 0; i < tracks.getChildCount(); i++)
            System.out.println(((TextView) tracks.getChildAt(i)).getText());
        tracks.getChildAt(0).performLongClick();
        host.await(() -> shadowOf(activity).getDialogById(3) == null);
        // If the latest dialog is still the progress dialog, for example because the track could
        // not be read, this cast throws.
        System.out.println("== dialog 2\n" + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Unregisters the receivers and destroys the activities and services that open and run
        // started.
        host.close();
    }
}

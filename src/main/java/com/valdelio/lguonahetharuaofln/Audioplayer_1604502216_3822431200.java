/*
 * Links the shared player screen to Audioplayer_1604502216_3822431200_PlaylistManager and shows a
 * track's info in dialog 2. A request flows from ItemResolveListener to handleResolvedTrack, then
 * to readTrackInfo with three handlers: ItemInfoCallback fills the fields from the fetched info,
 * ItemInfoFallback fills them from the item alone, and InfoErrorToast shows only a message. The
 * two filling handlers share one order of steps: remove dialog 3, reset, set the fields, push them
 * with updateTrackInfo, set trackInfoShown, then show dialog 2.
 */
package com.valdelio.lguonahetharuaofln;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of Audioplayer_1604502216_3822431200_PlaylistManager's playlist; its track
 * info shows the genre.
 */
public class Audioplayer_1604502216_3822431200 extends PlayerActivity {
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackPath = "";
    /**
     * Cleared by resetTrackInfo at the start of each filling handler and set again just before
     * dialog 2 is shown.
     */
    boolean trackInfoShown;
    String resolveErrorMessage;

    static void resetTrackInfo(Audioplayer_1604502216_3822431200 a) {
        a.trackInfoShown = false;
        a.endTrackLookup();
    }

    static void updateTrackInfo(Audioplayer_1604502216_3822431200 a) {
        a.setInfoLines(a.trackTitle, a.trackArtist, a.trackAlbum, a.trackGenre, a.trackComment, a.trackPath);
    }

    static void prepareTrackInfoDialog(Audioplayer_1604502216_3822431200 a) {
        a.refreshInfoDialog();
    }

    static void handleResolvedTrack(Audioplayer_1604502216_3822431200 a, AudioItem item, ResolvedTrack track) {
        // New handlers are built on each call, so every result is tied to the item it was
        // requested for.
        a.readTrackInfo(track, new InfoErrorToast(a),
                new ItemInfoFallback(a, item), new ItemInfoCallback(a, item));
    }

    @Override
    protected String extraPrefix() {
        // Removes the literal "FILENAME" from the manager's extra name, so a name like
        // "x.extra.FILENAME" gives "x.extra.". replace removes every occurrence, not only a
        // trailing one.
        return Audioplayer_1604502216_3822431200_PlaylistManager.EXTRA_FILENAME.replace("FILENAME", "");
    }

    @Override
    protected Intent loadIntent(String fileName) {
        return Audioplayer_1604502216_3822431200_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getPlaylist() {
        return Audioplayer_1604502216_3822431200_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setPlaylist(Playlist playlist) {
        Audioplayer_1604502216_3822431200_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackResolver.ResolveListener resolveListener(AudioItem item) {
        // A new listener for each request keeps the item paired with its result.
        return new ItemResolveListener(this, item);
    }

    /**
     * Passes a resolved track, with its item, back to the activity.
     */
    static final class ItemResolveListener implements TrackResolver.ResolveListener {
        final Audioplayer_1604502216_3822431200 activity;
        final AudioItem item;

        ItemResolveListener(Audioplayer_1604502216_3822431200 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack track) {
            Audioplayer_1604502216_3822431200.handleResolvedTrack(activity, item, track);
        }

        @Override
        public final void onResolveError(String message, int error) {
            // Only codes -3 and -1 keep the message. Other codes are dropped.
            switch (error) {
                // Case -3 has no body of its own and falls through to the assignment under -1.
                case -3:
                case -1:
                    activity.resolveErrorMessage = message;
            }
        }
    }

    /**
     * Fills the activity's track fields from the item and the fetched info, then shows dialog 2.
     */
    static final class ItemInfoCallback implements InfoCallback {
        final Audioplayer_1604502216_3822431200 activity;
        final AudioItem item;

        ItemInfoCallback(Audioplayer_1604502216_3822431200 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Every outcome, this one, the fallback and the error toast, removes dialog 3 first.
            activity.removeDialog(3);
            // Clears trackInfoShown before the fields change; it is set again only after
            // updateTrackInfo has pushed them.
            Audioplayer_1604502216_3822431200.resetTrackInfo(activity);

            activity.trackTitle = item.title;

            // Without track info, artist, album and genre are blank. Title and path always
            // come from the item.
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackGenre = trackInfo.genre;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }

            // No source fills the comment, so a comment from a previous track never carries over.
            activity.trackComment = "";
            activity.trackPath = item.path;
            Audioplayer_1604502216_3822431200.updateTrackInfo(activity);

            activity.trackInfoShown = true;
            // Here the dialog is refreshed after the fields are pushed, whereas the fallback
            // refreshes it before filling them.
            Audioplayer_1604502216_3822431200.prepareTrackInfoDialog(activity);
            activity.showDialog(2);
        }
    }

    /**
     * The fallback when no track info is available. Only title and path come from the item, and the
     * other fields are blank. prepareTrackInfoDialog runs before the fields are filled.
     */
    static final class ItemInfoFallback implements Runnable {
        final Audioplayer_1604502216_3822431200 activity;
        final AudioItem item;

        ItemInfoFallback(Audioplayer_1604502216_3822431200 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audioplayer_1604502216_3822431200.resetTrackInfo(activity);
            Audioplayer_1604502216_3822431200.prepareTrackInfoDialog(activity);

            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackPath = item.path;

            Audioplayer_1604502216_3822431200.updateTrackInfo(activity);

            activity.trackInfoShown = true;
            activity.showDialog(2);
        }
    }

    /**
     * Leaves every track field and trackInfoShown as they were. It only removes dialog 3 and shows
     * a long toast.
     */
    static final class InfoErrorToast implements Runnable {
        final Audioplayer_1604502216_3822431200 activity;

        InfoErrorToast(Audioplayer_1604502216_3822431200 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

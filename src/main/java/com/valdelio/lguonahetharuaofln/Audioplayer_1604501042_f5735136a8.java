/*
 * Links the shared player screen to Audioplayer_1604501042_f5735136a8_PlaylistManager: the
 * playlist and the load intent go through its static methods. Instance helpers work on the info
 * fields. handleTrackInfo gives readTrackInfo an error runnable plus a runnable and a callback,
 * both bound to the item, and resolveListener wraps each item in a TrackLoadCallback.
 */
package com.valdelio.lguonahetharuaofln;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1604501042_f5735136a8_PlaylistManager's playlist; its track
 * info shows the genre.
 */
public class Audioplayer_1604501042_f5735136a8 extends PlayerActivity {
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoFileName = "";
    boolean infoReady;
    String trackErrorMessage;

    void resetTrackInfo() {
        infoReady = false;
        endTrackLookup();
    }

    void setInfoText() {
        // The genre fills the fourth info line and the file name the sixth.
        setInfoLines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName);
    }

    void prepareTrackInfoDialog() {
        refreshInfoDialog();
    }

    void handleTrackInfo(AudioItem item, ResolvedTrack track) {
        readTrackInfo(track, new TrackErrorRunnable(this), new TrackInfoRunnable(this, item), new TrackInfoCallback(this, item));
    }

    @Override
    protected Intent loadIntent(String fileName) {
        return Audioplayer_1604501042_f5735136a8_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getPlaylist() {
        return Audioplayer_1604501042_f5735136a8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setPlaylist(Playlist playlist) {
        Audioplayer_1604501042_f5735136a8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackResolver.ResolveListener resolveListener(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }
}

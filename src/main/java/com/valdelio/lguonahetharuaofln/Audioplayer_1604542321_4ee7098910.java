/*
 * Links the shared player screen to Audioplayer_1604542321_4ee7098910_PlaylistManager: playlist
 * access and load intents go through the manager's static methods. Each requested item is wrapped
 * in an AudioItemLoadListener. handleTrackData passes readTrackInfo an error runnable plus a
 * runnable and a TrackInfoListener, both bound to the item, and the static helpers act on the
 * activity they are given.
 */
package com.valdelio.lguonahetharuaofln;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1604542321_4ee7098910_PlaylistManager's playlist; its track
 * info shows the year and the track's description.
 */
public class Audioplayer_1604542321_4ee7098910 extends PlayerActivity {
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    boolean trackInfoReady;
    String fetchErrorDetails;

    static void resetTrackInfo(Audioplayer_1604542321_4ee7098910 a) {
        a.trackInfoReady = false;
        a.endTrackLookup();
    }

    static void updateTrackInfo(Audioplayer_1604542321_4ee7098910 a) {
        // The year goes in the fourth line, and trackDescription takes the sixth, where the other
        // screens put a path or file name.
        a.setInfoLines(a.trackTitle, a.trackArtist, a.trackAlbum, a.trackYear, a.trackComment, a.trackDescription);
    }

    static void prepareTrackInfoDialog(Audioplayer_1604542321_4ee7098910 a) {
        a.refreshInfoDialog();
    }

    static void handleTrackData(Audioplayer_1604542321_4ee7098910 a, AudioItem item, ResolvedTrack track) {
        a.readTrackInfo(track, new TrackInfoErrorRunnable(a), new ShowTrackInfoRunnable(a, item), new TrackInfoListener(a, item));
    }

    @Override
    protected Intent loadIntent(String fileName) {
        return Audioplayer_1604542321_4ee7098910_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getPlaylist() {
        return Audioplayer_1604542321_4ee7098910_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setPlaylist(Playlist playlist) {
        Audioplayer_1604542321_4ee7098910_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackResolver.ResolveListener resolveListener(AudioItem item) {
        return new AudioItemLoadListener(this, item);
    }
}

package com.valdelio.lguonahetharuaofln;

import android.content.Intent;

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
    boolean trackInfoShown;
    String resolveErrorMessage;

    static void access$5300(Audioplayer_1604502216_3822431200 a) {
        a.trackInfoShown = false;
        a.endTrackLookup();
    }

    static void access$5100(Audioplayer_1604502216_3822431200 a) {
        a.setInfoLines(a.trackTitle, a.trackArtist, a.trackAlbum, a.trackGenre, a.trackComment, a.trackPath);
    }

    static void access$5500(Audioplayer_1604502216_3822431200 a) {
        a.refreshInfoDialog();
    }

    static void access$3300(Audioplayer_1604502216_3822431200 a, AudioItem item, ResolvedTrack track) {
        a.readTrackInfo(track, new Audioplayer_1604502216_3822431200$19(a),
                new Audioplayer_1604502216_3822431200$18(a, item), new Audioplayer_1604502216_3822431200$17(a, item));
    }

    @Override
    protected String extraPrefix() {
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
        return new Audioplayer_1604502216_3822431200$16(this, item);
    }
}

package com.valdelio.lguonahetharuaofln;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1604501477_642614c8bd_PlaylistManager's playlist; its track
 * info shows the genre.
 */
public class Audioplayer_1604501477_642614c8bd extends PlayerActivity {
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    boolean trackInfoShown;
    String resolveError;

    void stopTrackInfoLookup() {
        trackInfoShown = false;
        endTrackLookup();
    }

    void updateTrackInfo() {
        setInfoLines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    void prepareTrackInfoDialog() {
        refreshInfoDialog();
    }

    void onTrackResolved(AudioItem item, ResolvedTrack track) {
        readTrackInfo(track, new Audioplayer_1604501477_642614c8bd$19(this),
                new Audioplayer_1604501477_642614c8bd$18(this, item), new Audioplayer_1604501477_642614c8bd$17(this, item));
    }

    @Override
    protected Intent loadIntent(String fileName) {
        return Audioplayer_1604501477_642614c8bd_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getPlaylist() {
        return Audioplayer_1604501477_642614c8bd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setPlaylist(Playlist playlist) {
        Audioplayer_1604501477_642614c8bd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackResolver.ResolveListener resolveListener(AudioItem item) {
        return new Audioplayer_1604501477_642614c8bd$16(this, item);
    }
}

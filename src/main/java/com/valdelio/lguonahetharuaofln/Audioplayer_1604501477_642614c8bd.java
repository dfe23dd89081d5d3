/*
 * The player screen for the playlist that Audioplayer_1604501477_642614c8bd_PlaylistManager keeps:
 * it ties loadIntent, getPlaylist and setPlaylist to that manager and supplies the listener for
 * PlayerActivity's long-press lookup. TrackResolver calls ItemResolveListener on its worker
 * thread, which hands the track to readTrackInfo there. That posts one of InfoErrorToast for a
 * null track, ItemInfoFallback when the file can't be opened for tags, or ItemInfoCallback with
 * the tags. The last two close dialog 3, end the lookup, fill the info fields and show dialog 2.
 */
package com.valdelio.lguonahetharuaofln;

import android.content.Intent;
import android.widget.Toast;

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

    /**
     * Clearing the lookup lets lookUpTrackInfo accept the next long press.
     */
    void stopTrackInfoLookup() {
        trackInfoShown = false;
        endTrackLookup();
    }

    /**
     * setInfoLines drops null or empty fields, so a title and path with no tags give a two-line
     * dialog.
     */
    void updateTrackInfo() {
        setInfoLines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    void prepareTrackInfoDialog() {
        refreshInfoDialog();
    }

    /**
     * Runs on the resolver's worker thread, so the tag reading inside readTrackInfo stays off the
     * main thread.
     */
    void onTrackResolved(AudioItem item, ResolvedTrack track) {
        readTrackInfo(track, new InfoErrorToast(this),
                new ItemInfoFallback(this, item), new ItemInfoCallback(this, item));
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
        return new ItemResolveListener(this, item);
    }

    static final class ItemResolveListener implements TrackResolver.ResolveListener {
        final Audioplayer_1604501477_642614c8bd outer;
        final AudioItem item;

        ItemResolveListener(Audioplayer_1604501477_642614c8bd activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onResolved(ResolvedTrack resolvedTrack) {
            this.outer.onTrackResolved(this.item, resolvedTrack);
        }

        @Override
        public final void onResolveError(String message, int code) {
            // -3 is TrackResolver.UNREADABLE and -1 is NOT_FOUND. The resolver calls
            // onResolved(null) right after, so the lookup still ends through readTrackInfo and
            // InfoErrorToast.
            if (code == -3 || code == -1) {
                this.outer.resolveError = message;
            }
        }
    }

    static final class ItemInfoCallback implements InfoCallback {
        final Audioplayer_1604501477_642614c8bd outer;
        final AudioItem item;

        ItemInfoCallback(Audioplayer_1604501477_642614c8bd activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.outer.removeDialog(3);
            this.outer.stopTrackInfoLookup();
            this.outer.infoTitle = this.item.title;
            // A null trackInfo means the file had no artist, album, year or genre tag, so those
            // lines drop out of the dialog.
            if (trackInfo != null) {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoGenre = trackInfo.genre;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.path;
            this.outer.updateTrackInfo();
            this.outer.trackInfoShown = true;
            // Removing dialog 2 before showDialog(2) makes it show this track's text rather than a
            // previous track's.
            this.outer.prepareTrackInfoDialog();
            this.outer.showDialog(2);
        }
    }

    static final class ItemInfoFallback implements Runnable {
        final Audioplayer_1604501477_642614c8bd outer;
        final AudioItem item;

        ItemInfoFallback(Audioplayer_1604501477_642614c8bd activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Reached when the media framework can't open the file: the dialog then shows only the
            // title and path.
            this.outer.removeDialog(3);
            this.outer.stopTrackInfoLookup();
            this.outer.prepareTrackInfoDialog();
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.path;
            this.outer.updateTrackInfo();
            this.outer.trackInfoShown = true;
            this.outer.showDialog(2);
        }
    }

    static final class InfoErrorToast implements Runnable {
        final Audioplayer_1604501477_642614c8bd outer;

        InfoErrorToast(Audioplayer_1604501477_642614c8bd activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            // For a null track readTrackInfo has already ended the lookup, so only the progress
            // dialog needs closing here.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Fills the activity's info fields from the item's title and path plus what the TrackInfo holds,
 * then shows dialog 2; a null TrackInfo leaves artist, album and genre empty.
 */
package com.valdelio.lguonahetharuaofln;

final class TrackInfoCallback implements InfoCallback {

    final Audioplayer_1604501042_f5735136a8 activity;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1604501042_f5735136a8 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.infoTitle = item.title;
        if (trackInfo == null) {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        } else {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        }
        // The comment stays empty even when trackInfo is present.
        activity.infoComment = "";
        activity.infoFileName = item.path;
        activity.setInfoText();
        // Set only after setInfoText has built the text from the fields above.
        activity.infoReady = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}

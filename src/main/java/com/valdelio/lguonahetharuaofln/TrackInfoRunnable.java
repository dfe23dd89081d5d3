/*
 * Shows dialog 2 for an item using only its title and file path, with artist, album, genre and
 * comment all empty, like TrackInfoCallback's null case.
 */
package com.valdelio.lguonahetharuaofln;

final class TrackInfoRunnable implements Runnable {

    final Audioplayer_1604501042_f5735136a8 activity;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1604501042_f5735136a8 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Unlike TrackInfoCallback, the dialog is prepared here before the fields are filled.
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoFileName = item.path;
        activity.setInfoText();
        activity.infoReady = true;
        activity.showDialog(2);
    }
}

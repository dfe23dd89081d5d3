package com.valdelio.lguonahetharuaofln;

final class Audioplayer_1604501477_642614c8bd$17 implements InfoCallback {
    final Audioplayer_1604501477_642614c8bd outer;
    final AudioItem item;

    Audioplayer_1604501477_642614c8bd$17(Audioplayer_1604501477_642614c8bd activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    /**
     * Title and path always come from the item, never from the lookup result.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoLookup();
        this.outer.infoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and genre left blank.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // The comment is always cleared, since this result does not fill it.
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        this.outer.updateTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}

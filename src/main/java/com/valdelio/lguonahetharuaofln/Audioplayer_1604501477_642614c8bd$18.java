package com.valdelio.lguonahetharuaofln;

final class Audioplayer_1604501477_642614c8bd$18 implements Runnable {
    final Audioplayer_1604501477_642614c8bd outer;
    final AudioItem item;

    Audioplayer_1604501477_642614c8bd$18(Audioplayer_1604501477_642614c8bd activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    /**
     * Leaves the same info fields as the callback does with a null result: item title and path,
     * everything else blank.
     */
    @Override
    public final void run() {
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

package com.valdelio.lguonahetharuaofln;

/**
 * Bound to one AudioItem, so the resolved track is reported together with the item it was
 * requested for.
 */
final class Audioplayer_1604501477_642614c8bd$16 implements TrackResolver.ResolveListener {
    final Audioplayer_1604501477_642614c8bd outer;
    final AudioItem item;

    Audioplayer_1604501477_642614c8bd$16(Audioplayer_1604501477_642614c8bd activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedTrack) {
        this.outer.onTrackResolved(this.item, resolvedTrack);
    }

    @Override
    public final void onResolveError(String message, int code) {
        // Only codes -3 and -1 store the message. Every other status code is ignored.
        if (code == -3 || code == -1) {
            this.outer.resolveError = message;
        }
    }
}

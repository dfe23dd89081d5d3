package com.valdelio.lguonahetharuaofln;

import android.widget.Toast;

final class Audioplayer_1604501477_642614c8bd$19 implements Runnable {
    final Audioplayer_1604501477_642614c8bd outer;

    Audioplayer_1604501477_642614c8bd$19(Audioplayer_1604501477_642614c8bd activity) {
        this.outer = activity;
    }

    /**
     * Shows only a message. No info field or trackInfoShown is touched.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

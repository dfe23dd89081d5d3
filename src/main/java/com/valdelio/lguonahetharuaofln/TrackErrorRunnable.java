/*
 * Error path for track info: removes the activity's dialog 3, the same one the success paths
 * remove, then shows a long toast saying the info could not be obtained.
 */
package com.valdelio.lguonahetharuaofln;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    final Audioplayer_1604501042_f5735136a8 activity;

    TrackErrorRunnable(Audioplayer_1604501042_f5735136a8 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(
                activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

/*
 * Passes TrackResolver results to the activity: a resolved track goes with its item to
 * handleTrackInfo, while a resolve error only records its message.
 */
package com.valdelio.lguonahetharuaofln;

/*
 * Callback for track load
 */
final class TrackLoadCallback implements TrackResolver.ResolveListener {
    final Audioplayer_1604501042_f5735136a8 activity;
    final AudioItem item;

    TrackLoadCallback(Audioplayer_1604501042_f5735136a8 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack trackData) {
        activity.handleTrackInfo(item, trackData);
    }

    @Override
    public final void onResolveError(String message, int failureCode) {
        // Only failure codes -3 and -1 keep their message
        if (failureCode == -3
        ||  failureCode == -1) {
            // Other codes leave trackErrorMessage unchanged, and nothing is shown to the user from
            // here.
            activity.trackErrorMessage = message;
        }
    }
}

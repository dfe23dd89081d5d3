/*
 * Relays a track resolver's outcome for one audio item to the player activity: a resolved track
 * goes to handleTrackData with that item, while an error only stores its details.
 */
package com.valdelio.lguonahetharuaofln;

final class AudioItemLoadListener implements TrackResolver.ResolveListener {
	final Audioplayer_1604542321_4ee7098910 activity;
	final AudioItem audioItem;

	AudioItemLoadListener(Audioplayer_1604542321_4ee7098910 activity, AudioItem audioItem)
    {
	    this.activity = activity;
	    this.audioItem = audioItem;
    }

	@Override
	public final void onResolved(ResolvedTrack track) {
		Audioplayer_1604542321_4ee7098910.handleTrackData(this.activity, this.audioItem, track);
	}

	@Override
	public final void onResolveError(String fetchExceptionDetails, int errorCode) {
		// Only the details of error codes -3 and -1 are kept
		switch(errorCode)
		{
			case -3:
			case -1:
			{
				// Other error codes leave fetchErrorDetails unchanged, so an earlier value stays.
				activity.fetchErrorDetails = fetchExceptionDetails;
				break;
			}
		}
	}
}

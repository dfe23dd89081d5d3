/*
 * Closes the track loading dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.valdelio.lguonahetharuaofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
	final Audioplayer_1604542321_4ee7098910 activity;

	TrackInfoErrorRunnable(final Audioplayer_1604542321_4ee7098910 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() 
	{
		// Dialog 3 shows the track loading
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

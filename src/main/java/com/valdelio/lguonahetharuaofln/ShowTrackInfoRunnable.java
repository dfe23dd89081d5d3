/*
 * Fills the activity's track info fields from the audio item alone, then marks the info ready and
 * shows the info dialog.
 */
package com.valdelio.lguonahetharuaofln;

final class ShowTrackInfoRunnable implements Runnable 
{
	final Audioplayer_1604542321_4ee7098910 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audioplayer_1604542321_4ee7098910 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 shows the track loading, dialog 2 the track info
		activity.removeDialog(3);
		Audioplayer_1604542321_4ee7098910.resetTrackInfo(activity);
		Audioplayer_1604542321_4ee7098910.prepareTrackInfoDialog(activity);
		activity.trackTitle = item.title;
		// Only title and description come from the item; artist, album, year and comment are set
		// empty, not left from an earlier track.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		Audioplayer_1604542321_4ee7098910.updateTrackInfo(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}

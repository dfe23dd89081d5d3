/*
 * Takes fetched track info for one audio item and copies it into the activity's track fields, with
 * title and description always taken from the item, then marks the info ready and shows the info
 * dialog.
 */
package com.valdelio.lguonahetharuaofln;

final class TrackInfoListener implements InfoCallback 
{
	final AudioItem item;
	final Audioplayer_1604542321_4ee7098910 activity;

	TrackInfoListener(final Audioplayer_1604542321_4ee7098910 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) 
	{
		// Dialog 3 shows the track loading, dialog 2 the track info
		activity.removeDialog(3);
		Audioplayer_1604542321_4ee7098910.resetTrackInfo(activity);
		activity.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set empty.
		if(trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		Audioplayer_1604542321_4ee7098910.updateTrackInfo(activity);
		activity.trackInfoReady = true;
		Audioplayer_1604542321_4ee7098910.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}

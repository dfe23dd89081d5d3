package com.valdelio.lguonahetharuaofln;

/**
 * Fills the activity's track fields from the item and the fetched info, then shows dialog 2.
 */
final class Audioplayer_1604502216_3822431200$17 implements InfoCallback {

			final Audioplayer_1604502216_3822431200 activity;
			final AudioItem item;

			Audioplayer_1604502216_3822431200$17(Audioplayer_1604502216_3822431200 activity,
												   AudioItem item) {
				this.activity = activity;
				this.item = item;
			}


			@Override
			public final void onTrackInfo(TrackInfo trackInfo) {
				activity.removeDialog(3);
				Audioplayer_1604502216_3822431200.access$5300(activity);

				activity.trackTitle = item.title;

				// Without track info, artist, album and genre are blank. Title and path always
				// come from the item.
				if (trackInfo != null) {
					activity.trackArtist = trackInfo.artist;
					activity.trackAlbum = trackInfo.album;
					activity.trackGenre = trackInfo.genre;
				} else {
					activity.trackArtist = "";
					activity.trackAlbum = "";
					activity.trackGenre = "";
				}

				activity.trackComment = "";
				activity.trackPath = item.path;
				Audioplayer_1604502216_3822431200.access$5100(activity);


				activity.trackInfoShown = true;
				Audioplayer_1604502216_3822431200.access$5500(activity);
				activity.showDialog(2);
			}
		}

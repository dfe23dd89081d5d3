package com.valdelio.lguonahetharuaofln;

/**
 * The fallback when no track info is available. Only title and path come from the item, and the
 * other fields are blank. access$5500 runs before the fields are filled.
 */
final class Audioplayer_1604502216_3822431200$18 implements Runnable {

			final Audioplayer_1604502216_3822431200 activity;
			final AudioItem item;

			Audioplayer_1604502216_3822431200$18(Audioplayer_1604502216_3822431200 activity,
												   AudioItem item) {
				this.activity = activity;
				this.item = item;
			}


			@Override
			public final void run() {
				activity.removeDialog(3);
				Audioplayer_1604502216_3822431200.access$5300(activity);
				Audioplayer_1604502216_3822431200.access$5500(activity);

				activity.trackTitle = item.title;
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackGenre = "";
				activity.trackComment = "";
				activity.trackPath = item.path;

				Audioplayer_1604502216_3822431200.access$5100(activity);


				activity.trackInfoShown = true;
				activity.showDialog(2);
			}
		}

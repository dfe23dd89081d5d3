package com.valdelio.lguonahetharuaofln;

/**
 * Passes a resolved track, with its item, back to the activity.
 */
final class Audioplayer_1604502216_3822431200$16 implements TrackResolver.ResolveListener {

			final Audioplayer_1604502216_3822431200 activity;
			final AudioItem item;

			Audioplayer_1604502216_3822431200$16(Audioplayer_1604502216_3822431200 activity,
												   AudioItem item) {
				this.activity = activity;
				this.item = item;
			}


			@Override
			public final void onResolved(ResolvedTrack track) {
				Audioplayer_1604502216_3822431200.access$3300(activity, item, track);
			}


			@Override
			public final void onResolveError(String message, int error) {
				// Only codes -3 and -1 keep the message. Other codes are dropped.
				switch (error) {
					case -3:
					case -1:
						activity.resolveErrorMessage = message;
				}
			}
		}

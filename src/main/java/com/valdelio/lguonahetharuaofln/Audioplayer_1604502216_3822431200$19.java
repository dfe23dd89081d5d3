package com.valdelio.lguonahetharuaofln;

import android.widget.Toast;

final class Audioplayer_1604502216_3822431200$19 implements Runnable {

			final Audioplayer_1604502216_3822431200 activity;

			Audioplayer_1604502216_3822431200$19(Audioplayer_1604502216_3822431200 activity) {
				this.activity = activity;
			}


			@Override
			public final void run() {
				activity.removeDialog(3);
				// Duration 1 is Toast.LENGTH_LONG.
				Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
			}
		}

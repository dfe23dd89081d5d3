package com.valdelio.audioplayer;

import android.widget.Toast;
import com.valdelio.lguonahetharuaofln.R;

/**
 * Reports a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info text.
 */
final class TrackInfoErrorRunnable implements Runnable {
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  TrackInfoErrorRunnable(AudioplayerActivity audioplayer) {
    owner = audioplayer;
  }

  final AudioplayerActivity owner;
}

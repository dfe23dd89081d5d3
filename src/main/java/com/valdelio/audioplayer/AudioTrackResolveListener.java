/*
 * Passes TrackResolver callbacks for one AudioItem on to the owning activity.
 */
package com.valdelio.audioplayer;

import com.valdelio.lguonahetharuaofln.AudioItem;
import com.valdelio.lguonahetharuaofln.ResolvedTrack;
import com.valdelio.lguonahetharuaofln.TrackResolver;

final class AudioTrackResolveListener implements TrackResolver.ResolveListener {
  final AudioItem item;

  AudioTrackResolveListener(AudioplayerActivity audioplayer, AudioItem item) {
    this.owner = audioplayer;
    this.item = item;
  }

  @Override
  public final void onResolved(ResolvedTrack track) {
    // A successful resolve hands the item and track to handleResolvedTrack.
    AudioplayerActivity.handleResolvedTrack(this.owner, this.item, track);
  }

  @Override
  public final void onResolveError(String resolvedId, int status) {
    // Only statuses -3 and -1 record the id in resolveError; any other error status is ignored.
    if (status == -3 || status == -1)
      this.owner.resolveError = resolvedId;
  }
  final AudioplayerActivity owner;
}

/*
 * Fills the owning activity's track-info fields from a lookup result for one AudioItem and then
 * shows dialog 2, after first removing dialog 3 and resetting the old info. Title and path always
 * come from the item; artist, album and year come from the result.
 */
package com.valdelio.audioplayer;

import com.valdelio.lguonahetharuaofln.AudioItem;
import com.valdelio.lguonahetharuaofln.InfoCallback;
import com.valdelio.lguonahetharuaofln.TrackInfo;

final class AudioTrackInfoCallback implements InfoCallback {
  final AudioItem item;

  AudioTrackInfoCallback(AudioplayerActivity audioplayer, AudioItem item) {
    this.owner = audioplayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    AudioplayerActivity.resetTrackInfo(owner);

    owner.title = item.title;
    // A null result leaves artist, album and year as empty strings, never null.
    if (trackInfo != null) {
      owner.artist = trackInfo.artist;
      owner.album = trackInfo.album;
      owner.year = trackInfo.year;
    } else {
      owner.artist = "";
      owner.album = "";
      owner.year = "";
    }
    owner.comment = "";
    owner.path = item.path;

    AudioplayerActivity.refreshTrackFields(owner);

    owner.infoLoaded = true;

    AudioplayerActivity.prepareInfoDialog(owner);
    owner.showDialog(2);
  }

  final AudioplayerActivity owner;
}

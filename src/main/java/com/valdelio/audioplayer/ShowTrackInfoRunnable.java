/*
 * Shows the info dialog for one AudioItem when only its title and path are known. Artist, album,
 * year and comment are blanked, and prepareInfoDialog runs before these fields are set.
 */
package com.valdelio.audioplayer;

import com.valdelio.lguonahetharuaofln.AudioItem;

final class ShowTrackInfoRunnable implements Runnable {
  final AudioItem item;

  ShowTrackInfoRunnable(AudioplayerActivity audioplayer, AudioItem item) {
    this.owner = audioplayer;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    AudioplayerActivity.resetTrackInfo(owner);
    AudioplayerActivity.prepareInfoDialog(owner);

    owner.title = item.title;
    owner.artist = "";
    owner.album = "";
    owner.year = "";
    owner.comment = "";
    owner.path = item.path;

    AudioplayerActivity.refreshTrackFields(owner);

    owner.infoLoaded = true;

    owner.showDialog(2);
  }

  final AudioplayerActivity owner;
}

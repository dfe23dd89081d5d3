/*
 * Links the shared player screen to AudioplayerPlaylistManager: the playlist and the load intent
 * come from its static methods, and each requested item is wrapped in an
 * AudioTrackResolveListener. The static helpers take the activity as an argument and work on its
 * track fields. handleResolvedTrack gives readTrackInfo an error runnable plus a runnable and a
 * callback, both bound to the item.
 */
package com.valdelio.audioplayer;

import android.content.Intent;
import com.valdelio.lguonahetharuaofln.AudioItem;
import com.valdelio.lguonahetharuaofln.PlayerActivity;
import com.valdelio.lguonahetharuaofln.Playlist;
import com.valdelio.lguonahetharuaofln.ResolvedTrack;
import com.valdelio.lguonahetharuaofln.TrackResolver;

/**
 * The player screen of AudioplayerPlaylistManager's playlist; its track info shows the year.
 */
public class AudioplayerActivity extends PlayerActivity {
  String title = "";
  String artist = "";
  String album = "";
  String year = "";
  String comment = "";
  String path = "";
  boolean infoLoaded;
  String resolveError;

  static void resetTrackInfo(AudioplayerActivity a) {
    a.infoLoaded = false;
    a.endTrackLookup();
  }

  static void refreshTrackFields(AudioplayerActivity a) {
    // The year goes in the fourth of the six info lines, between album and comment, and the path
    // goes last.
    a.setInfoLines(a.title, a.artist, a.album, a.year, a.comment, a.path);
  }

  static void prepareInfoDialog(AudioplayerActivity a) {
    a.refreshInfoDialog();
  }

  static void handleResolvedTrack(AudioplayerActivity a, AudioItem item, ResolvedTrack track) {
    a.readTrackInfo(track, new TrackInfoErrorRunnable(a), new ShowTrackInfoRunnable(a, item), new AudioTrackInfoCallback(a, item));
  }

  @Override
  protected Intent loadIntent(String fileName) {
    return AudioplayerPlaylistManager.loadIntent(this, fileName);
  }

  @Override
  protected Playlist getPlaylist() {
    return AudioplayerPlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setPlaylist(Playlist playlist) {
    AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  protected TrackResolver.ResolveListener resolveListener(AudioItem item) {
    return new AudioTrackResolveListener(this, item);
  }
}

package com.valdelio.lguonahetharuaofln;

/**
 * The player's side of the playlist managers: it keeps the playlist it was last handed.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

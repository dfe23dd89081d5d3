package com.valdelio.lguonahetharuaofln;

/**
 * Receives the tags of a track on the main thread; trackInfo is null when the file has none.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

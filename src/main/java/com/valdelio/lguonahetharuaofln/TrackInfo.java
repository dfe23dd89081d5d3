package com.valdelio.lguonahetharuaofln;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}

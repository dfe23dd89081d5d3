package com.valdelio.lguonahetharuaofln;

/**
 * A track whose file was found and can be read.
 */
public class ResolvedTrack {
    public final String path;

    public ResolvedTrack(String path) {
        this.path = path;
    }
}

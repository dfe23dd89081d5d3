package com.valdelio.lguonahetharuaofln;

/**
 * One URL of the audio cache: where its file goes, its partial download, whether it is cached,
 * its status and its download progress.
 */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public String partialPath = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() { return new CacheItem(); }
}

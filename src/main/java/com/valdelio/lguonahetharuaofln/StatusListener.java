package com.valdelio.lguonahetharuaofln;

/**
 * Told each time a cache item's status changes.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}

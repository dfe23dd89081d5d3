/*
 * The calls come in two groups. Per-key reads and writes on a URL's entry take the key they act
 * on. Requests on cache files or downloads name a file or a URL. Callers depend on the service
 * being bound, since this interface is how they reach it.
 */
package com.valdelio.lguonahetharuaofln;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can ask of the cache.
 */
public interface CacheApi
{
    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.Status status);

    String getCacheDirectory();

    void loadAndMerge(String fileName);

    void selectCache(String fileName);

    boolean enqueueDownload(String aUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String aUrl);

    void cancelDownload(String aUrl);

    boolean deleteItem(String aUrl);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemPartialPath(String key);
}

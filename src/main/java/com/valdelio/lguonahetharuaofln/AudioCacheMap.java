/*
 * Keeps one CacheItem per URL in insertion order. Setters create missing items through item(),
 * while getters answer an unknown URL with a fresh empty item or a computed path and leave the map
 * unchanged. Every insertion passes through put(), which keeps the size within capacity by
 * dropping one entry and deleting its file if it is cached. readFrom and writeTo convert the map
 * to and from a JSON object keyed by URL. The map's own monitor guards the items, and setStatus
 * calls its listener only after releasing that monitor.
 */
package com.valdelio.lguonahetharuaofln;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by URL, oldest first. Past its capacity, the oldest cached item's file is
 * deleted and the item dropped. A cache file in the app's files holds the items as JSON.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        /**
         * Called after the file of an evicted cached item has been deleted or not; result is what
         * File.delete returned.
         */
        void onDeleted(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    static final String PARTIAL_SUFFIX = ".part";
    /** The AudioCache folder in the app's files; AudioCacheService sets it when it is created. */
    static volatile String directory = "";

    public volatile DeleteListener onDeleteListener;
    public volatile StatusListener statusCallback;
    private final int capacity;
    /**
     * Insertion order is the age order that put's eviction walks.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener onDeleteListener)
    {
        this.capacity = capacity;
        this.onDeleteListener = onDeleteListener;
    }

    public synchronized boolean contains(String key) { return items.containsKey(key); }

    /** An empty item for a URL the map does not hold. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // The empty item is new on each call and is not stored, so writes to it are lost; the
        // setters go through item() instead.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) { return getItem(key).status; }

    /** statusCallback hears of a change, outside the map's lock. */
    public void setStatus(String key, CacheItem.Status status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = item(key);
            // Only a real change is reported, so setting the same status twice calls the listener
            // once.
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusCallback;
        if (changed && (listener != null))
            listener.onStatusChanged(key, status);
    }

    public synchronized void setCached(String key, boolean cached) { item(key).cached = cached; }

    public synchronized boolean isCached(String key) { return getItem(key).cached; }

    public synchronized void setProgress(String key, int progress) { item(key).progress = progress; }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        // These are two separately locked steps, so another thread may see the new progress with
        // the old status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Where the URL's file goes: the item's path, or one made from the URL in the directory. */
    public synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        // Unlike item(), this does not insert, so asking for the path of an unknown URL leaves the
        // map unchanged.
        return (item != null) ? item.path : pathOf(key);
    }

    public String createPartialPath(String key) { return getPath(key) + PARTIAL_SUFFIX; }

    public synchronized void setPartialPath(String key, String path) { item(key).partialPath = path; }

    public synchronized String getPartialPath(String key) { return getItem(key).partialPath; }

    public String getDirectory() { return directory; }

    /** Adds the other map's items that this map lacks. */
    public void mergeFrom(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries;
        // The entries are copied under other's lock and merged under this one, so the two locks
        // are never held at once. The same CacheItem objects are put, so later changes through
        // either map show in both.
        synchronized (other) { entries = new ArrayList<>(other.items.entrySet()); }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
                if (!items.containsKey(entry.getKey()))
                    put(entry.getKey(), entry.getValue());
        }
    }

    synchronized void readFrom(Context context, String fileName) throws IOException, JSONException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName))
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                data.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            // item() inserts unknown keys through put, so a file holding more entries than the
            // capacity can evict entries while it is read.
            CacheItem item = item(key);
            item.path = o.getString("path");
            item.partialPath = o.optString("partialPath");
            item.cached = o.optBoolean("cached");
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.progress = o.optInt("progress");
        }
    }

    synchronized void writeTo(Context context, String fileName) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("path", item.path).put("partialPath", item.partialPath)
                    .put("cached", item.cached).put("status", item.status.name()).put("progress", item.progress));
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            item.path = pathOf(key);
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item)
    {
        items.put(key, item);
        // A capacity of 0 or below means no limit. One removal is enough because each put adds at
        // most one entry.
        if ((capacity <= 0) || (items.size() <= capacity))
            return;
        String oldest = null;
        // Picks the first cached entry in insertion order, or else the oldest entry. Example with
        // capacity 2: A is uncached and B is cached, then C is put. A becomes the candidate, B
        // replaces it and ends the search, so B is removed.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if ((oldest == null) || entry.getValue().cached)
            {
                oldest = entry.getKey();
                if (entry.getValue().cached)
                    break;
            }
        CacheItem removed = items.remove(oldest);
        DeleteListener listener = onDeleteListener;
        // An uncached item has no file to delete, so it is dropped without telling the listener.
        if (removed.cached)
        {
            boolean result = new File(removed.path).delete();
            if (listener != null)
                listener.onDeleted(oldest, removed.path, result);
        }
    }

    private static String pathOf(String key)
    {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x prints the hash as eight hex digits, and a negative hash in its two's-complement
        // form. URLs with the same last segment therefore get different file names unless their
        // hashes collide.
        return new File(directory, String.format("%08x_%s", key.hashCode(), name)).getPath();
    }
}

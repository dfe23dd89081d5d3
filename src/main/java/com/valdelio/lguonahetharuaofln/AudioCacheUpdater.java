package com.valdelio.lguonahetharuaofln;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED records KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME, through
 * the map registered under that name or else the file's own content. Answers SAVED or ERROR with
 * the extras it was given.
 */
public class AudioCacheUpdater extends CacheFileService
{
    static final String ACTION_SET_DOWNLOADED = "com.valdelio.lguonahetharuaofln.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_PREFIX = "com.valdelio.lguonahetharuaofln.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() { super("AudioCacheUpdater", true); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(AudioCacheService.INTENTEXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.INTENTEXTRA_KEY);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        try
        {
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try { map.readFrom(this, filename); }
                catch (FileNotFoundException ex) { }
            }
            map.setCached(key, true);
            map.getItem(key).path = intent.getStringExtra(AudioCacheService.INTENTEXTRA_PATH);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(this, filename);
            result = "SAVED";
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        broadcast(BROADCAST_PREFIX + result, intent);
    }
}

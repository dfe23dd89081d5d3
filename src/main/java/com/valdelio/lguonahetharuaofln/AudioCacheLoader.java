package com.valdelio.lguonahetharuaofln;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME into the map registered under that name, registering a new map
 * when there is none. Answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService
{
    static final String BROADCAST_PREFIX = "com.valdelio.lguonahetharuaofln.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() { super("AudioCacheLoader", false); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.INTENTEXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null)
            map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        String result = "ERROR";
        try
        {
            map.readFrom(this, filename);
            AudioCacheService.registerMap(filename, map);
            result = "LOADED";
        }
        catch (FileNotFoundException ex)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        broadcast(BROADCAST_PREFIX + result, new Intent()
                .putExtra(AudioCacheService.INTENTEXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.INTENTEXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.INTENTEXTRA_MERGE_AND_DELETE, false)));
    }
}

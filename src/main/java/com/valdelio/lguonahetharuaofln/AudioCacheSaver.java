/*
 * Each request looks up the map by the filename extra and calls its writeTo, which serializes
 * under the map's lock. The true flag makes the base class start this service in the foreground.
 * Any exception only prints its stack trace and leaves the result at ERROR.
 */
package com.valdelio.lguonahetharuaofln;

import android.content.Intent;

/**
 * Writes the map registered under FILENAME to that file; answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends CacheFileService
{
    static final String BROADCAST_PREFIX = "com.valdelio.lguonahetharuaofln.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() { super("AudioCacheSaver", true); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.INTENTEXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        try
        {
            // With no map registered, the file is left untouched and ERROR is broadcast.
            if (map != null)
            {
                map.writeTo(this, filename);
                result = "SAVED";
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        broadcast(BROADCAST_PREFIX + result, new Intent().putExtra(AudioCacheService.INTENTEXTRA_FILENAME, filename));
    }
}

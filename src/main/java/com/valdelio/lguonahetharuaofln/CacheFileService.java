package com.valdelio.lguonahetharuaofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read or write a cache file on their worker thread and answer with
 * local broadcasts.
 */
abstract class CacheFileService extends IntentService
{
    /** Set for a service that is started with startForegroundService. */
    private final boolean foreground;

    CacheFileService(String name, boolean foreground)
    {
        super(name);
        this.foreground = foreground;
    }

    /** "audio_cache" is AudioCacheService's notification channel. */
    @Override
    public void onCreate()
    {
        super.onCreate();
        if (foreground)
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
    }

    final void broadcast(String action, Intent extras)
    {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }
}

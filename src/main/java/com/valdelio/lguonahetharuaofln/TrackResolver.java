package com.valdelio.lguonahetharuaofln;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Finds the file of a playlist track off the main thread and reports to the listener on that
 * thread.
 */
public final class TrackResolver {
    public static final int NOT_FOUND = -1;
    public static final int UNREADABLE = -3;

    public interface ResolveListener {
        void onResolved(ResolvedTrack track);

        void onResolveError(String message, int code);
    }

    private TrackResolver() {
    }

    /**
     * A relative path names a file in the app's files. A missing or unreadable file reports its
     * error, then a null track.
     */
    public static void resolve(Context context, final AudioItem item, final ResolveListener listener) {
        final File filesDir = context.getFilesDir();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(item.path);
                if (!file.isAbsolute())
                    file = new File(filesDir, item.path);
                int error = !file.exists() ? NOT_FOUND : !file.isFile() || !file.canRead() ? UNREADABLE : 0;
                if (error != 0) {
                    listener.onResolveError(item.path, error);
                    listener.onResolved(null);
                } else
                    listener.onResolved(new ResolvedTrack(file.getPath()));
            }
        });
    }
}

/*
 * Runs HTTP downloads one after another on the IntentService worker thread. Each response goes
 * into a file named TO_PATH plus the partial suffix, and that file is renamed to TO_PATH only once
 * the body has been read in full. Every stage goes out as a local broadcast named BROADCAST_PREFIX
 * plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Cancels pass through one concurrent
 * set of URIs: onStartCommand adds to it on the main thread, and the worker takes entries out of
 * it before it connects and after each read.
 */
package com.valdelio.lguonahetharuaofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a partial file beside TO_PATH, then moves it to TO_PATH, one
 * download at a time. Each broadcast carries the request's extras back. CANCEL for a URI is taken
 * in onStartCommand, so it reaches the download that is running or still queued.
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.valdelio.lguonahetharuaofln.FileDownloader.action.CANCEL";
    public static final String BROADCAST_PREFIX = "com.valdelio.lguonahetharuaofln.FileDownloader.broadcast.";
    public static final String INTENTEXTRA_ACCEPT_HEADER = "com.valdelio.lguonahetharuaofln.extra.ACCEPT_HEADER";
    public static final String INTENTEXTRA_UNACCEPTABLE_MIME_TYPES = "com.valdelio.lguonahetharuaofln.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String INTENTEXTRA_PROGRESS_BYTES = "com.valdelio.lguonahetharuaofln.extra.PROGRESS_BYTES";
    public static final String INTENTEXTRA_TOTAL_BYTES = "com.valdelio.lguonahetharuaofln.extra.TOTAL_BYTES";

    /**
     * URIs with a pending cancel. It is concurrent because onStartCommand writes to it on the main
     * thread while the worker reads it. Removing an entry uses up that cancel.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(AudioCacheService.INTENTEXTRA_FROM_URI));
        // CANCEL is queued too, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(AudioCacheService.INTENTEXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.INTENTEXTRA_TO_PATH);
        File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
        try
        {
            // A cancel that arrived while this request waited in the queue is used up here, so no
            // connection is opened and CANCELLED is sent at once.
            if (!cancelled.remove(uri) && download(intent, uri, partial))
            {
                File target = new File(toPath);
                target.delete();
                if (!partial.renameTo(target))
                    throw new IOException("Unable to move " + partial + " to " + toPath);
                send(result("DOWNLOADED", intent));
            }
            else
            {
                // This branch covers a cancel before the start and a cancel in mid-transfer; in
                // both cases the bytes written so far are thrown away.
                partial.delete();
                send(result("CANCELLED", intent));
            }
        }
        catch (IOException ex)
        {
            partial.delete();
            // Non-2xx codes, rejected types, network failures and a failed rename all end here,
            // and the exception's message goes out with the ERROR broadcast.
            send(result("ERROR", intent).putExtra(AudioCacheService.INTENTEXTRA_ERROR_MESSAGE, ex.getMessage()));
        }
    }

    /**
     * Writes the response to the partial file; false when the URI was cancelled meanwhile.
     */
    private boolean download(Intent intent, String uri, File partial) throws IOException
    {
        // DOWNLOADING is sent before the connection opens, so a receiver hears of the request even
        // if connecting fails.
        send(result("DOWNLOADING", intent));
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try
        {
            String accept = intent.getStringExtra(INTENTEXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299))
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            // Only the media type is compared. For example, "text/html; charset=utf-8" becomes
            // "text/html". A missing header compares as the empty string.
            String type = (connection.getContentType() == null) ? "" : connection.getContentType().split(";")[0].trim();
            List<String> unacceptable = intent.getStringArrayListExtra(INTENTEXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((unacceptable != null) && unacceptable.contains(type))
                throw new IOException("Unacceptable MIME type " + type);
            // total is -1 when the server sends no length, and receivers get it unchanged.
            long total = connection.getContentLengthLong(), done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
            {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    // Checked after each read, so a cancel takes effect at the next chunk of up to
                    // 64 KiB, or once a blocked read returns.
                    if (cancelled.remove(uri))
                        return false;
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast per chunk. With a 100000-byte body that is at least
                    // two broadcasts, and done reaches 100000.
                    send(result("PROGRESS", intent).putExtra(INTENTEXTRA_PROGRESS_BYTES, done).putExtra(INTENTEXTRA_TOTAL_BYTES, total));
                }
            }
            return true;
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static Intent result(String what, Intent request)
    {
        // putExtras copies the request's extras, including FROM_URI and TO_PATH, so a receiver can
        // match each result to its request.
        return new Intent(BROADCAST_PREFIX + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) { LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast); }
}

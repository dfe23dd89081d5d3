/*
 * Drives AudioCacheService through its downloads, deletes, saves, loads and merges under
 * Robolectric. Files are served by an HttpServer on a loopback port, which sends a 100000-byte
 * body under four paths. Every AudioCache broadcast is collected into broadcasts, and the
 * assertions check that list. The slow path holds back all but its first 1000 bytes until the
 * release latch opens, so a test can act while a download is in mid-transfer. tearDown opens the
 * latch before it stops the server.
 */
package com.valdelio.lguonahetharuaofln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The cache jobs through AudioCacheService, its downloads served by an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The body that every path serves. At 100000 bytes it takes more than one read of
     * FileDownloader's 64 KiB buffer.
     */
    private static final byte[] AUDIO = new byte[100000];
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Stays shut so the slow response stalls after its first part; the cancel test or tearDown
     * counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> respond(exchange, "audio/mpeg", false));
        server.createContext("/b.mp3", exchange -> respond(exchange, "audio/mpeg", false));
        // The charset parameter checks that FileDownloader compares only the media type.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Only AudioCache broadcasts are collected, so FileDownloader's own broadcasts, which use
        // its own prefix, never enter the list.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "LOADED", "SAVED"})
            filter.addAction("com.valdelio.lguonahetharuaofln.AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.receive(filter, broadcasts);
    }

    @After
    public void tearDown() {
        host.close();
        // Opens the latch after the host is closed and before the server stops, so a slow handler
        // that is still waiting can return.
        release.countDown();
        server.stop(0);
    }

    /** A slow response sends its first part, then the rest once the test releases it. */
    private void respond(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The full length is declared up front, so the downloader sees a length of 100000 even
        // while the body is stalled at 1000 bytes.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(AUDIO, 0, 1000);
            out.flush();
            if (slow)
                release.await(10, TimeUnit.SECONDS);
            out.write(AUDIO, 1000, AUDIO.length - 1000);
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Matches on the action's suffix, so one helper checks any of the names the filter registered.
     */
    private boolean received(String name) {
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith(".broadcast." + name))
                return true;
        return false;
    }

    private String download(String name) throws Exception {
        String url = base + "/" + name;
        // Asks for a download with autoplay, whose PendingIntent is a broadcast named after the
        // file, then calls host.run() before returning the URL.
        context.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context, AudioCacheService.class)
                .putExtra(AudioCacheService.INTENTEXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.INTENTEXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.INTENTEXTRA_AUTOPLAY_INTENT,
                        PendingIntent.getBroadcast(context, 0, new Intent("play " + name), PendingIntent.FLAG_IMMUTABLE)));
        host.run();
        return url;
    }

    private AudioCacheMap saved(String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.readFrom(context, fileName);
        return map;
    }

    @Test
    public void downloadsATrackIntoTheCacheOnce() throws Exception {
        String url = download("a.mp3");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getItemPath(url)).toPath()));
        assertEquals(new File(context.getFilesDir(), "AudioCache").getPath(), new File(cache.getItemPath(url)).getParent());
        assertTrue(cache.isItemCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        assertTrue(received("DOWNLOADED"));
        // The autoplay PendingIntent fired: its broadcast is the first one the shadow application
        // recorded.
        assertEquals("play a.mp3", application.getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request for a cached URI still returns true, but only ALREADY_IN_CACHE follows
        // and no downloader start is queued.
        assertTrue(cache.download(url));
        host.run();
        assertTrue(received("ALREADY_IN_CACHE"));
        assertNull(application.getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anUnacceptableTypeEndsInErrorAndACancelEndsTheDownload() throws Exception {
        // page.mp3 is sent as "text/html; charset=utf-8", which FileDownloader cuts to text/html;
        // the assertions below expect that type to be rejected.
        String page = download("page.mp3");
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        // The error text is expected in the last broadcast's INTENTEXTRA_FILE extra.
        assertEquals("Unacceptable MIME type text/html", broadcasts.get(broadcasts.size() - 1).getStringExtra(AudioCacheService.INTENTEXTRA_FILE));
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        String slow = base + "/slow.mp3";
        cache.download(slow);
        // The queued downloader start is taken off the shadow's list and handled by hand on its
        // own thread, so this thread stays free while the response stalls.
        Intent request = application.getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until the first chunk has moved the item to DOWNLOADING, which puts the worker
        // inside its read loop.
        host.await(() -> cache.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(slow);
        // cancelDownload queues a CANCEL start. Handing it to onStartCommand adds the URI to the
        // downloader's cancel set while the worker is still busy.
        downloader.onStartCommand(application.getNextStartedService(), 0, 2);
        // Letting the rest of the body through wakes the blocked read. The next chunk finds the
        // cancel, so download returns false and the partial file is deleted.
        release.countDown();
        worker.join(10000);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(new File(cache.getItemPartialPath(slow)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesACachedItem() throws Exception {
        String url = download("a.mp3");
        File file = new File(cache.getItemPath(url));
        context.startService(new Intent(AudioCacheService.ACTION_DELETE, null, context, AudioCacheService.class)
                .putExtra(AudioCacheService.INTENTEXTRA_FROM_URI, url));
        // Deletion is awaited through its broadcast. Afterwards the item is still known to the
        // cache but is back to READY.
        host.await(() -> received("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url));
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
    }

    @Test
    public void savesTheCacheAndLoadsItBackInANewService() throws Exception {
        cache.selectCache("c4.json");
        String url = download("a.mp3");
        context.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context, AudioCacheService.class));
        host.run();
        // saved reads the file into a separate map, so this checks what SAVE_CACHE wrote to disk.
        assertTrue(saved("c4.json").isCached(url));
        // With ONLY_IF_CHANGED set and nothing changed since the last save, no further service
        // start is expected.
        context.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context, AudioCacheService.class)
                .putExtra(AudioCacheService.INTENTEXTRA_ONLY_IF_CHANGED, true));
        host.run();
        assertNull(application.getNextStartedService());

        // A new process: nothing is registered, the file is all there is.
        AudioCacheService.registerMap("c4.json", null);
        // A second host gives a separate service instance that can learn the cache only from
        // c4.json.
        Host second = new Host();
        AudioCacheService fresh = second.service(AudioCacheService.class);
        fresh.selectCache("c4.json");
        second.run();
        assertTrue(fresh.isItemCached(url));
        // Clearing the flag in memory and then sending LOAD_CACHE shows that loading brings back
        // the file's state.
        fresh.setItemFlag(url, false);
        context.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, context, AudioCacheService.class));
        second.run();
        assertTrue(fresh.isItemCached(url));
        // Both services map the URI to the same path, so the second finds the file the first
        // downloaded.
        assertEquals(cache.getItemPath(url), fresh.getItemPath(url));
        second.close();
    }

    @Test
    public void selectingACacheSavesTheOldOneAndMergingTakesAFileIn() throws Exception {
        cache.selectCache("c5a.json");
        String url = download("b.mp3");
        // Switching to c5b is expected to write c5a out and leave the new cache without the item.
        cache.selectCache("c5b.json");
        host.run();
        assertTrue(saved("c5a.json").isCached(url));
        assertFalse(cache.containsItem(url));

        // Merging c5a back in should restore the item and remove the merged file, and the test
        // waits for the file to go.
        cache.loadAndMerge("c5a.json");
        host.run();
        host.await(() -> !context.getFileStreamPath("c5a.json").exists());
        assertTrue(cache.isItemCached(url));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        cache.selectCache("c6a.json");
        host.run();
        String url = base + "/a.mp3";
        cache.download(url);
        // The download request is captured before the cache switch and handled after it.
        Intent request = application.getNextStartedService();
        cache.selectCache("c6b.json");
        host.run();
        host.service(FileDownloader.class).onHandleIntent(request);
        host.run();
        // The result is recorded in c6a, the cache the download was started under, and not in the
        // selected c6b.
        assertTrue(saved("c6a.json").isCached(url));
        assertFalse(cache.containsItem(url));
        assertTrue(received("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void eachStatusChangeIsBroadcast() {
        // Three calls give two broadcasts: the repeated QUEUED is not expected to broadcast again,
        // and the DOWNLOADING one carries the key and status.
        cache.setItemStatus("k", CacheItem.Status.QUEUED);
        cache.setItemStatus("k", CacheItem.Status.QUEUED);
        cache.setItemProgressAndStatus("k", 50, CacheItem.Status.DOWNLOADING);
        // Idling the main looper lets posted broadcasts reach the list before they are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts.size());
        assertEquals("DOWNLOADING", broadcasts.get(1).getStringExtra(AudioCacheService.INTENTEXTRA_STATUS));
        assertEquals("k", broadcasts.get(1).getStringExtra(AudioCacheService.INTENTEXTRA_FILE));
        assertEquals(50, cache.getItem("k").progress);
    }

    @Test
    public void pastItsCapacityTheMapDeletesTheOldestCachedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each deletion as key and result, for example "x
        // true".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        new File(map.getDirectory()).mkdirs();
        // "new" is older than x and y but is not cached. The assertions expect it to stay while x,
        // the oldest cached entry, is deleted once y makes three entries.
        map.setStatus("new", CacheItem.Status.QUEUED);
        for (String key : new String[] {"x", "y"}) {
            map.setCached(key, true);
            new File(map.getPath(key)).createNewFile();
        }
        assertEquals(Arrays.asList("x true"), deleted);
        assertFalse(new File(map.getPath("x")).exists());
        assertFalse(map.contains("x"));
        assertTrue(map.contains("new"));
    }
}

/*
 * Holds a playlist's header fields and tracks, and moves them between memory and a JSON file in
 * the app's private files. PlaylistLoader either reads a file into a new Playlist (load, then
 * toPlaylist) or writes the Playlist given to its constructor (save). Its state goes from PENDING
 * to RUNNING, then to DONE or FAILED, and a CANCELLED set from elsewhere is kept. PlaylistExpander
 * builds a Playlist from parallel resource arrays instead: addTracks fills the tracks and build
 * copies in the header fields set on the expander.
 */
package com.valdelio.lguonahetharuaofln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header fields and its tracks. A playlist file in the app's files holds both as
 * JSON.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String imageName;
    public String author;
    public String version;
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file (load, then toPlaylist) or writes one (save). A CANCELLED state set
     * from another thread stays.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED written by another thread is seen by the read loop and by
         * finish.
         */
        public volatile State state = State.PENDING;
        /** The modification time of the file last loaded, in milliseconds. */
        public long lastModified;
        /**
         * Set by the constructor for save, or replaced by load. It is null after a load that found
         * no playlist.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A file that is read but is no playlist leaves the loader failed, without an exception.
         */
        public void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            byte[] data;
            try (InputStream in = context.openFileInput(fileName)) {
                // Read after the file has opened, so it belongs to the file being loaded.
                lastModified = context.getFileStreamPath(fileName).lastModified();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    out.write(buffer, 0, n);
                data = out.toByteArray();
            } catch (IOException e) {
                // A missing or unreadable file marks the loader failed and still reaches the
                // caller as the exception.
                finish(State.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // id and tracks are required: without either of them, getString or getJSONArray
                // throws and the load fails. Every other field falls back to null.
                playlist = new Playlist(json.getString("id"), json.optString("title", null));
                playlist.description = json.optString("description", null);
                playlist.imageName = json.optString("imageName", null);
                playlist.author = json.optString("author", null);
                playlist.version = json.optString("version", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // The track fields fill AudioItem's constructor in the order title, path,
                    // description, trackType, the same keys save writes.
                    playlist.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                finish(State.DONE);
            } catch (JSONException e) {
                // A malformed file leaves no half-built playlist behind, so toPlaylist then
                // returns null.
                playlist = null;
                finish(State.FAILED);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier file of this name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                JSONArray tracks = new JSONArray();
                // org.json's put removes a key whose value is null, so empty fields are left out
                // of the file and load reads them back as null.
                json.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("imageName", playlist.imageName).put("author", playlist.author)
                        .put("version", playlist.version).put("tracks", tracks);
                for (AudioItem item : playlist.tracks)
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("trackType", item.trackType));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish(State.DONE);
            } catch (JSONException | IOException e) {
                finish(State.FAILED);
                // JSON errors are wrapped, so callers only deal with IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The context is unused; the result is the playlist that was loaded or given.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Keeps CANCELLED in place, so a cancel that arrives during load or save is not
         * overwritten by DONE or FAILED.
         */
        private void finish(State end) {
            if (state != State.CANCELLED)
                state = end;
        }

        public boolean isPending() { return state == State.PENDING; }

        public boolean isRunning() { return state == State.RUNNING; }

        public boolean isCancelled() { return state == State.CANCELLED; }

        public boolean hasFailed() { return state == State.FAILED; }
    }

    /**
     * Builds a playlist from a header and tracks read from resources. cancel() stops a running
     * addTracks.
     */
    public static class PlaylistExpander {
        public String description;
        public String imageName;
        public String author;
        public String version;
        private final Playlist playlist;
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * titles, descriptions and trackTypes each need at least files.length entries, since files
         * sets the count. Tracks are appended, so a second call adds a second set.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = running = true;
            // A cancel from another thread stops the loop before the next track, and the tracks
            // already added stay.
            for (int i = 0; i < files.length && !cancelled; i++)
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            running = false;
            return this;
        }

        /**
         * Copies the header fields at each call and returns the same Playlist object every time.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.imageName = imageName;
            playlist.author = author;
            playlist.version = version;
            return playlist;
        }

        public void cancel() { cancelled = true; }

        public boolean isCancelled() { return cancelled; }

        /**
         * True only before addTracks has been called and before any cancel.
         */
        public boolean isPending() { return !started && !cancelled; }

        public boolean isRunning() { return running; }
    }
}

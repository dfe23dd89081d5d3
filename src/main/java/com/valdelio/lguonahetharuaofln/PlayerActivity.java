package com.valdelio.lguonahetharuaofln;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the player screens share: the track list of the screen's playlist, loaded through the
 * screen's PlaylistManager (expanded from resources and saved on first run), and the track-info
 * lookup behind a long press, with its dialogs: 3 while the lookup runs, 2 with the info.
 */
public abstract class PlayerActivity extends Activity {
    protected static final String EXTRA_PREFIX = "com.valdelio.lguonahetharuaofln.PlaylistManager.extra.";

    /** What dialog 2 shows. */
    protected String infoText = "";
    /** The track being looked up; null when no lookup runs. */
    protected volatile AudioItem lookupItem;
    private RecyclerView trackList;
    private String managerPrefix;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // First run: expand this screen's playlist from the resources and save it.
                setPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
                startService(loadIntent(playlistFile()).setAction(managerPrefix + "action.EXPAND")
                        .putExtra(extraPrefix() + "FILES_RES_ID", R.array.track_files)
                        .putExtra(extraPrefix() + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(extraPrefix() + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(extraPrefix() + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(extraPrefix() + "SAVE_AFTER_EXPANDING", true));
            } else
                trackList.setAdapter(new TrackAdapter(getPlaylist().tracks));
        }
    };

    /** The screen's PlaylistManager's load intent for the file. */
    protected abstract Intent loadIntent(String fileName);

    protected abstract Playlist getPlaylist();

    protected abstract void setPlaylist(Playlist playlist);

    protected abstract TrackResolver.ResolveListener resolveListener(AudioItem item);

    /** The prefix of the screen's PlaylistManager's extras. */
    protected String extraPrefix() {
        return EXTRA_PREFIX;
    }

    protected final String playlistFile() {
        return getClass().getSimpleName() + ".json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        Intent load = loadIntent(playlistFile());
        // The manager's actions and broadcasts share the prefix of its LOAD action.
        managerPrefix = load.getAction().substring(0, load.getAction().length() - "action.LOAD".length());
        IntentFilter filter = new IntentFilter();
        for (String broadcast : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"))
            filter.addAction(managerPrefix + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(load);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** A long press: dialog 3 shows while the track is resolved, unless a lookup runs already. */
    protected void lookUpTrackInfo(AudioItem item) {
        if (lookupItem != null)
            return;
        lookupItem = item;
        showDialog(3);
        TrackResolver.resolve(this, item, resolveListener(item));
    }

    protected final void endTrackLookup() {
        lookupItem = null;
    }

    /** Dialog 2's text: the lines that are not empty. */
    protected final void setInfoLines(String... lines) {
        List<String> shown = new ArrayList<>();
        for (String line : lines)
            if (!TextUtils.isEmpty(line))
                shown.add(line);
        infoText = TextUtils.join("\n", shown);
    }

    /** The next showDialog(2) builds the dialog anew, with the infoText of that moment. */
    protected final void refreshInfoDialog() {
        removeDialog(2);
    }

    /**
     * Runs on the resolver's thread: a null track posts error; a file the media framework can't
     * open posts fallback; otherwise its tags (null when it has none) go to callback on the main
     * thread.
     */
    protected final void readTrackInfo(ResolvedTrack track, Runnable error, Runnable fallback, final InfoCallback callback) {
        if (track == null) {
            endTrackLookup();
            runOnUiThread(error);
            return;
        }
        TrackInfo info = new TrackInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(track.path);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        } catch (RuntimeException ex) {
            runOnUiThread(fallback);
            return;
        } finally {
            try {
                retriever.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        final TrackInfo found = (info.artist == null && info.album == null && info.year == null && info.genre == null) ? null : info;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onTrackInfo(found);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setCancelable(false);
            return dialog;
        }
        if (id == 2)
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    lookUpTrackInfo(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}

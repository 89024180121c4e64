/*
 * Shows the playlist's tracks in a two-column grid, and shows tag info for a tapped track.
 * onCreate registers for the playlist manager's broadcasts, starts AudioCacheService and asks the
 * manager to load the playlist file. A NOT_LOADED reply leads to an EXPAND request built from
 * array resources, while LOADED or EXPANDED shows the manager's current playlist. A tap opens a
 * waiting dialog and starts a TrackLookup, whose result goes through handleLookupResult into the
 * info fields and the info dialog.
 */
package com.pridarex.justinbieber.song;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The player screen: the tracks of the app's playlist in a grid. Choosing a track shows its info.
 */
public class Audioplayer_1611663830_cc68f9fef2 extends Activity implements View.OnClickListener {

    /**
     * One name serves as the file to load, as the partial playlist's id and as the file the
     * expanded playlist is saved to.
     */
    private static final String PLAYLIST_FILE = "playlist";

    /**
     * Ids of the Activity's managed dialogs: showDialog makes each one once through onCreateDialog
     * and reuses it until removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOOKUP = 3;

    private static final int COLUMN_COUNT = 2;

    /**
     * Package-private, unlike infoText, so other classes of the package can set them before
     * updateInfoText and loadAlbumArt turn them into the dialog's text and icon.
     */
    String albumArtUrl;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoPath = "";
    boolean hasTrackInfo;

    private String infoText = "";

    private Drawable albumArt;

    private RecyclerView trackList;

    /**
     * The adapter's data: a copy of the shown playlist's tracks, in the order of the grid's
     * positions.
     */
    private final ArrayList<AudioItem> tracks = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Nothing saved yet (or nothing readable): the playlist is made from the app's arrays.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            }
            else {
                // LOADED and EXPANDED are handled alike: the manager's current playlist is shown,
                // and a null one clears the grid.
                showTracks(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
        trackList.setAdapter(new TrackAdapter());

        setContentView(trackList);

        String prefix = Audioplayer_1611663830_cc68f9fef2_PlaylistManager.getActionPrefix();

        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The audio cache service runs for the whole app; its clients bind to it or send it actions.
        startService(new Intent("com.pridarex.justinbieber.song.AudioCache.action.START", null, this, AudioCacheService.class));

        startService(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {

        // Matches the registration in onCreate, so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);

        super.onDestroy();
    }

    /**
     * A partial playlist holding only an id and a title becomes current first. The EXPAND request
     * then carries the ids of four array resources and asks for the result to be saved under
     * PLAYLIST_FILE.
     */
    private void expandPlaylist() {

        Playlist partialPlaylist = new Playlist();

        partialPlaylist.id = PLAYLIST_FILE;
        partialPlaylist.title = getString(R.string.playlist_title);

        Audioplayer_1611663830_cc68f9fef2_PlaylistManager.setCurrentPlaylist(partialPlaylist);

        Intent intent = new Intent(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class);

        intent.putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);

        startService(intent);
    }

    private void showTracks(Playlist playlist) {

        // Cleared first, so a null playlist leaves an empty grid rather than the old tracks.
        tracks.clear();

        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }

        trackList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

        // The tapped row's adapter position indexes tracks, which the adapter binds position by
        // position.
        AudioItem item = tracks.get(trackList.getChildAdapterPosition(view));

        // The waiting dialog stays until a result handler removes it; after a failed lookup,
        // LookupFailedRunnable removes it.
        showDialog(DIALOG_LOOKUP);

        new TrackLookup(this, item, new TrackLookupListener(this, item)).execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Title, text and icon are read only here, when the dialog is first made, so new info
        // needs removeTrackInfoDialog before the next showDialog.
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setIcon(albumArt)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        if (id == DIALOG_LOOKUP) {
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.getting_track_info)
                    .create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Handles a lookup's result: the track's tags, no tags or a failed read.
     */
    static void handleLookupResult(Audioplayer_1611663830_cc68f9fef2 activity, AudioItem item, TrackLookupResult result) {

        // A failed read and a result with no tags are posted to the UI thread; found tags go to
        // ShowTrackInfoCallback on the calling thread.
        if (result.failed) {
            activity.runOnUiThread(new LookupFailedRunnable(activity));
        }
        else if (result.trackInfo == null) {
            activity.runOnUiThread(new ShowItemInfoRunnable(activity, item));
        }
        else {
            new ShowTrackInfoCallback(activity, item).onTrackInfo(result.trackInfo);
        }
    }

    /**
     * Drops the info dialog of the last track, so that the next one is made anew.
     */
    static void removeTrackInfoDialog(Audioplayer_1611663830_cc68f9fef2 activity) {
        // Without this, onCreateDialog is not called again and the previous track's title, text
        // and icon stay.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Puts the info fields into the text of the info dialog.
     */
    static void updateInfoText(Audioplayer_1611663830_cc68f9fef2 activity) {
        // The track_info string takes artist, album, year, comment and path as its five format
        // arguments, in this order.
        activity.infoText = activity.getString(R.string.track_info, activity.infoArtist, activity.infoAlbum,
                activity.infoYear, activity.infoComment, activity.infoPath);
    }

    /**
     * Loads the album art that the lookup saved, as the info dialog's icon.
     */
    static void loadAlbumArt(Audioplayer_1611663830_cc68f9fef2 activity) {
        // albumArtUrl is a URI whose path names a local file. A null URL gives no icon, and
        // createFromPath gives null for a file it cannot decode.
        activity.albumArt = (activity.albumArtUrl != null) ? Drawable.createFromPath(Uri.parse(activity.albumArtUrl).getPath()) : null;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each row is the platform's one-line text item, so itemView is the TextView bound
            // below.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);

            view.setOnClickListener(Audioplayer_1611663830_cc68f9fef2.this);

            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}

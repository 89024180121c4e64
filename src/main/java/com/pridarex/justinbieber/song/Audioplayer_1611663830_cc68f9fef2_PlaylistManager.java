/*
 * Runs playlist loading, expanding and saving one request at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts whose names start with
 * ACTION_PREFIX. Load puts its result in the static currentPlaylist; expand reads that playlist,
 * builds a larger one from string-array resources and replaces it; save writes whatever
 * currentPlaylist holds, so expand or save needs a prior load or setCurrentPlaylist. Every status
 * change is mirrored into SharedPreferences, which lets other components query progress through
 * readStatus without binding. Cancel requests are caught in onStartCommand on the main thread,
 * which flags and aborts the running store or expander.
 */
package com.pridarex.justinbieber.song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611663830_cc68f9fef2_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared by the LOAD, EXPAND and SAVE
     * handlers as well as outside callers of the getter and setter.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Changed only through setStatus so the preference copy stays in step; broadcastError and the
     * not-loaded broadcast send its name, so status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to abort or cancel.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * 24 hours, applied only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    private static final String ACTION_PREFIX = "com.pridarex.justinbieber.song.Audioplayer_1611663830_cc68f9fef2.PlaylistManager.";
    /**
     * Extras use a different prefix from the action and broadcast names, which are built from
     * ACTION_PREFIX and exposed through getActionPrefix for receivers.
     */
    private static final String EXTRA_PREFIX = "com.pridarex.justinbieber.song.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String PREF_FILE = "com.pridarex.justinbieber.song.Audioplayer_1611663830_cc68f9fef2.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Creates an intent that loads a playlist with no maximum data age.
     * @param context The context used to target this service
     * @param filename The filename of the playlist to be loaded
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this class; the 0 max age makes loadPlaylist skip the
        // staleness check.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1611663830_cc68f9fef2_PlaylistManager() {
        super("Audioplayer_1611663830_cc68f9fef2_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Synchronously loads a playlist
     * @param filename Filename of the playlist to be read
     * @param maxDataAge in millisecs, no limit if not positive
     */
    private Playlist loadPlaylist(String filename, long maxDataAge) {
        // A new store is created per load and kept in the field so a cancel or onDestroy can abort
        // it mid-read. The time is taken before the header is read. With maxDataAge 86400000 and a
        // header timestamp 90000000 ms old, dataAge exceeds the limit, status becomes STALE and
        // null is returned; a timestamp in the future also counts as stale. If the store reports
        // cancelled or failed after the header, null is returned and status stays as it was.
        // FileNotFoundException is caught first because it is a subclass of IOException.
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        try {
            long sysMillisecs = System.currentTimeMillis();
            playlistStore.readHeader(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                long dataAge = sysMillisecs - playlistStore.timestamp;
                if (maxDataAge > 0 && (dataAge < 0 || dataAge > maxDataAge))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException x) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException x) {
            x.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the playlist manager's status stored in the preferences
     * @param context The context to get the preferences from
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when the key has never been written; a stored name matching no
        // enum constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(
                        PREF_FILE,
                        Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Checks the playlist manager availability
     * @param contextWrapper the context to read the status from
     * @return true if the playlist manager is saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, which remains after the service stops, so this reports the
        // last status written rather than live activity.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks the playlist manager availability
     * @param contextWrapper the context to read the status from
     * @return true if the playlist manager is loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks the playlist manager availability
     * @param contextWrapper the context to read the status from
     * @return true if the playlist manager is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playList) {
        currentPlaylist = playList;
    }

    /**
     * Locally perform the save operation
     * @param playlist the playlist to be saved
     * @param filename the filename to be used for saving
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected input still sets ERROR_SAVING before broadcasting, because broadcastError sends
        // the current status.
        if (playlist == null || filename == null || "".equals(filename))  {
            setStatus( PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus( PlaylistStatus.SAVING);
        // Assigned to the field, but onDestroy skips aborting it while status is SAVING; only an
        // explicit cancel in onStartCommand aborts a save.
        playlistStore = new Playlist.PlaylistStore(playlist);
        try {
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together so in-process readers and readStatus
     * callers agree.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref (String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // Missing preferences or editor leave the stored status unchanged even though the field
        // was already updated by setStatus.
        if (settings == null) return;
        SharedPreferences.Editor prefEdit = settings.edit();
        if (prefEdit == null) return;
        prefEdit.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        prefEdit.commit();
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to all receivers.
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast; onCreate always runs before the first onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Work still in flight when the service is destroyed is aborted, except a store that is
        // saving, which is left to finish.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isStarted() || playlistStore.isRunning())) {
            playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.ABORT;
        }
        if (expander != null
                && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the IntentService worker thread, in the order they
        // were started.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means the 24-hour default; createLoadIntent passes 0 for no limit.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins over any result, so a playlist that finished loading is discarded;
            // the expander check also sees an expander left by an earlier EXPAND in this instance.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast so receivers calling
                // getCurrentPlaylist get this playlist.
                currentPlaylist = playlist;
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                // Broadcasts the Intent to all receivers.
                broadcastManager.sendBroadcast(resultIntent);
                return;
            }

            // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
            // store failed after the header; receivers tell these apart by EXTRA_STATUS.
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_STATUS, status.name());
            resultIntent.putExtra(EXTRA_FILENAME, filename);

            // Broadcasts the Intent to all receivers.
            broadcastManager.sendBroadcast(resultIntent);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            Playlist playlist = currentPlaylist;
            // Expanding needs a playlist from a previous load or setCurrentPlaylist.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // Resource ids of four string arrays (files, titles, descriptions, track types) that
            // are fed to addTracks together.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off here; a null filename with the flag set
            // still reaches savePlaylist, which ends in ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else {
                // If resources are unavailable no expander is built, expandedPlaylist stays null
                // and the request ends as ERROR_EXPANDING.
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    String [] fileUrls = resources.getStringArray(filesResId);
                    String [] titles = resources.getStringArray(titlesResId);
                    String [] descriptions = resources.getStringArray(descriptionsResId);
                    String [] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.description = playlist.description;
                    expander.artwork = playlist.artwork;
                    expander.artist = playlist.artist;
                    expander.genre = playlist.genre;
                    expandedPlaylist = expander
                            .addTracks(fileUrls, titles, descriptions, trackTypes).build();
                }
            }
            // A cancel that arrived during build is checked before the result is used, so a built
            // playlist is dropped.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then currentPlaylist is replaced before the expanded
                // broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                // Broadcasts the Intent to all receivers
                broadcastManager.sendBroadcast(resultIntent);
                if (saveAfterExpanding) {
                    // The save sets its own SAVING, SAVED or ERROR_SAVING status and sends a
                    // separate saved or error broadcast after the expanded one.
                    savePlaylist(expandedPlaylist, filename);
                    return;
                }

            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // A null currentPlaylist or missing filename makes savePlaylist switch this to
            // ERROR_SAVING.
            setStatus( PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag makes the running handler report CANCELLED_LOADING or
                // CANCELLED_EXPANDING at its next check; stopSelf then leads to onDestroy, which
                // aborts again.
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.ABORT;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The superclass queues the intent, so a cancel intent also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

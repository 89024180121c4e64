/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, one queued intent
 * at a time, and reports each step both as a status saved in private SharedPreferences and as a
 * local broadcast. A load reads a header and then the playlist through Playlist.PlaylistStore and
 * stores the result in the static currentPlaylist. An expand builds a fuller playlist from four
 * string-array resources on top of currentPlaylist, and a save writes currentPlaylist, so a load
 * or setCurrentPlaylist must come first. Cancel intents are acted on in onStartCommand on the main
 * thread, which is why the fields it touches are volatile.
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

public class Audioplayer_1611663826_b88e4e19fb_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds only the STATUS key, written by putStoredStatus and read by
	 * getStoredStatus.
	 */
	private static final String PREFS_NAME = "com.pridarex.justinbieber.song.Audioplayer_1611663826_b88e4e19fb.PlaylistManager";
	private static final String ACTION_PREFIX = "com.pridarex.justinbieber.song.Audioplayer_1611663826_b88e4e19fb.PlaylistManager.";
	/**
	 * onHandleIntent dispatches on these actions; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String STATUS = "STATUS";

	/**
	 * These go through LocalBroadcastManager, so only receivers registered in this app's process
	 * get them.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Extras use their own prefix, separate from ACTION_PREFIX, so senders and receivers must use
	 * these constants rather than build the keys themselves.
	 */
	private static final String EXTRA_PREFIX= "com.pridarex.justinbieber.song.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy;
	 * volatile makes each new store or expander visible there.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Mirrors the last value given to setStatus; the broadcasts read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean shouldStop = false;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance between queued intents; expand and save
	 * both start from it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1611663826_b88e4e19fb_PlaylistManager() {
		super("Audioplayer_1611663826_b88e4e19fb_PlaylistManager");
	}
	
	/**
	 * Builds the intent that onHandleIntent treats as a load of the given file.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611663826_b88e4e19fb_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 accepts the saved playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/*
	 * loadPlaylist - Loads the playlist stored in the given file.
	 *
	 * @param filename The filename to use.
	 * @param maxAge The milliseconds the playlist can be old and still be loaded.
	 * @return The playlist, or null if it is missing, stale, cancelled or unreadable.
	 */
    private Playlist loadPlaylist(String filename, long maxAge) {
		// Replacing the field on each call means a cancel from onStartCommand reaches the store of
		// the read in progress.
		playlistStore = new Playlist.PlaylistStore();
		Playlist playlist = null;
		try {
			// Taken before the header is read, so the time spent reading does not count towards
			// the age.
			long now = System.currentTimeMillis();
			playlistStore.readHeader(this, filename);
			// If the store was cancelled or failed, the status is left as LOADING and null is
			// returned; onHandleIntent then checks for cancellation.
			if (!playlistStore.isCancelled()) {
				if (!playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// Example: maxAge 86400000 and a timestamp 1000 ms before now gives age 1000,
					// so the playlist loads; a timestamp in the future gives a negative age and
					// STALE; maxAge 0 skips the check.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass, so a missing file gets NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Like the two checks below, this reads the persisted status, so callers need only a context
	 * and no service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus ps = getStoredStatus(contextWrapper);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus ps = getStoredStatus(contextWrapper);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING with an error broadcast; a successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preferences together, so in-process broadcasts and outside readers
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStoredStatus(STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	private void putStoredStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStoredStatus call made right after sees the
				// new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// A store that is saving is not aborted, so a write already under way can finish; a load
		// in progress is aborted.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null) && (playlistStore.isStarted() || playlistStore.isRunning())) {
				playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.ABORT;
			}
		}
		if ((expandTask != null) && (expandTask.isStarted() || expandTask.isRunning()))
			// Tell the task to abort
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default of 86400000 ms (24 hours) applies.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
	                Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a cancel wins even if loadPlaylist
					// already set FRESH and passed the playlist to AudioService.
					if (shouldStop || ((playlistStore != null) && playlistStore.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						} else {
							Intent notFoundIntent = new Intent();
							notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Carries the status loadPlaylist left: STALE, NOT_FOUND,
		                    // ERROR_LOADING, or LOADING when the store failed.
		                    notFoundIntent.putExtra(EXTRA_STATUS, status.name());
							notFoundIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notFoundIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
				// Reads the static playlist once; with no prior load this is null and the expand
				// ends with ERROR_EXPANDING.
				Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist != null) {
                    String partialId = partialPlaylist.id;
                    // Defaults of 0 make getStringArray() throw Resources.NotFoundException if the extras were not set
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The stop flag is checked before any resources are read, so a cancel queued
                    // earlier ends the expand at once.
                    if (shouldStop) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the partial playlist's id and title and
                            // copies its other metadata below.
                            expandTask = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expandTask.description = partialPlaylist.description;
                            expandTask.genre = partialPlaylist.genre;
                            expandTask.artist = partialPlaylist.artist;
                            expandTask.artwork = partialPlaylist.artwork;
                            // The four arrays are passed side by side as the tracks to add;
                            // build() gives the expanded playlist.
                            playlist = expandTask.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // expandTask may still hold an expander from an earlier intent when resources
                    // was null; cancel() from onStartCommand or onDestroy lands here.
                    if ((expandTask != null) && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when expanding succeeds, so a
                            // failed expand leaves the partial playlist in place.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, partialId);
						}
                    }
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist so that outside readers see SAVING
                // before the filename is checked.
                setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow either extra
	 * to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * Tells receivers which file the playlist was written to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here so they take effect while onHandleIntent() is busy
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// shouldStop is never reset, so it stops any load or expand that this instance
				// still handles.
				shouldStop = true;
				if (playlistStore != null)
					playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.ABORT;
				if (expandTask != null)
					// Tell the expandTask to abort
					expandTask.cancel();
				// Terminate this IntentService
                stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Robolectric tests of the two playlist manager services, run through Host as Android would run
 * them. Each test records the local broadcasts under one manager's action prefix, sets the static
 * current playlist and starts the manager with action intents. After settling, it checks broadcast
 * names and status extras, the stored status and the files in the app's private storage. Some
 * cases build a manager directly and call onStartCommand or onHandleIntent themselves. The last
 * part drives the playlist store and expander directly.
 */
package com.pridarex.justinbieber.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefixes of the two manager classes: requests are the prefix plus "action." and
     * broadcasts the prefix plus "broadcast.".
     */
    static final String FIRST = Audioplayer_1611663830_cc68f9fef2_PlaylistManager.getActionPrefix();
    static final String SECOND = Audioplayer_1611663826_b88e4e19fb_PlaylistManager.getActionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();

    private List<Intent> record(String prefix) {
        // Settles before registering, so broadcasts from work still pending are not recorded.
        Host.settle();
        return Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private static Intent request(String prefix, String action, String filename) {
        // The filename extra is always put, holding null when none is given, as the CANCEL and
        // null-filename SAVE requests use.
        return new Intent(prefix + "action." + action)
                .putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_FILENAME, filename);
    }

    private static Intent expand(String prefix) {
        // Expands into "songs" from four parallel resource arrays with saving after expansion
        // turned on, which is why expansions end with PLAYLIST_SAVED.
        return request(prefix, "EXPAND", "songs")
                .putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * A playlist with header fields but no tracks; expansion must keep these fields, as the
     * artwork check shows.
     */
    private static Playlist partial() {
        Playlist playlist = new Playlist();
        playlist.id = "mix";
        playlist.title = "Mix";
        playlist.artist = "Artist";
        playlist.artwork = "cover.png";
        return playlist;
    }

    private static List<String> statuses(List<Intent> received) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            // An intent without a status extra adds null.
            statuses.add(intent.getStringExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_STATUS));
        }
        return statuses;
    }

    @Test
    public void expandBuildsTheTracksSavesThemAndLoadReadsThemBack() {
        List<Intent> received = record(SECOND);
        // The current playlist is static on the manager class, so it is set before the start and
        // read back after settling.
        Audioplayer_1611663826_b88e4e19fb_PlaylistManager.setCurrentPlaylist(partial());
        Host.start(Audioplayer_1611663826_b88e4e19fb_PlaylistManager.class, expand(SECOND));
        Host.settle();
        // Expansion is broadcast first, then the save that EXTRA_SAVE_AFTER_EXPANDING asks for.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.names(received));
        Playlist expanded = Audioplayer_1611663826_b88e4e19fb_PlaylistManager.getCurrentPlaylist();
        assertEquals("Track Two", expanded.tracks.get(1).title);
        assertEquals("/sdcard/Music/track02.mp3", expanded.tracks.get(1).path);
        assertEquals("cover.png", expanded.artwork);
        // The manager hands AudioService the very same playlist object, so the player and the
        // manager share it.
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1611663826_b88e4e19fb_PlaylistManager.getStoredStatus(app));

        // Cleared so that the load below has to read the saved file instead of seeing the expanded
        // playlist.
        Audioplayer_1611663826_b88e4e19fb_PlaylistManager.setCurrentPlaylist(null);
        Host.start(Audioplayer_1611663826_b88e4e19fb_PlaylistManager.class,
                Audioplayer_1611663826_b88e4e19fb_PlaylistManager.createLoadIntent(app, "songs"));
        Host.settle();
        // Index 2, because the two expansion broadcasts are still in the same list.
        assertEquals("PLAYLIST_LOADED", Host.names(received).get(2));
        Playlist loaded = Audioplayer_1611663826_b88e4e19fb_PlaylistManager.getCurrentPlaylist();
        assertEquals("mix", loaded.id);
        assertEquals("Artist", loaded.artist);
        assertEquals("The third track", loaded.tracks.get(2).description);
        assertEquals("audio/mpeg", loaded.tracks.get(2).trackType);
        assertSame(loaded, AudioService.playlist);
        // The stored status is SAVED after a save and FRESH after a load from it.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1611663826_b88e4e19fb_PlaylistManager.getStoredStatus(app));
    }

    @Test
    public void loadTellsStaleMissingAndDamagedFilesApart() throws IOException, InterruptedException {
        List<Intent> received = record(FIRST);
        Audioplayer_1611663830_cc68f9fef2_PlaylistManager.setCurrentPlaylist(partial());
        // The save is only queued here and runs at the settle below, after the damaged file is
        // written.
        Host.start(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class, request(FIRST, "SAVE", "old"));
        try (FileOutputStream out = app.openFileOutput("damaged", 0)) {
            out.write("not a playlist".getBytes());
        }
        Host.settle();
        // Makes the saved file older than the 20 ms max age given to the first load, which then
        // reports STALE.
        Thread.sleep(50);
        Host.start(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class, request(FIRST, "LOAD", "old")
                .putExtra(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 20L));
        // All three loads are queued before a single settle and run in start order, so the
        // statuses line up as stale, missing and damaged.
        Host.start(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class, request(FIRST, "LOAD", "none"));
        Host.start(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class, request(FIRST, "LOAD", "damaged"));
        Host.settle();
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), Host.names(received));
        // subList(1, 4) skips the status of the save broadcast.
        assertEquals(List.of("STALE", "NOT_FOUND", "ERROR_LOADING"), statuses(received).subList(1, 4));
    }

    @Test
    public void saveWithoutAPlaylistOrAFilenameIsAnError() {
        List<Intent> received = record(FIRST);
        Audioplayer_1611663830_cc68f9fef2_PlaylistManager.setCurrentPlaylist(null);
        // The first save has no current playlist and the second has no filename; both must fail
        // without writing a file.
        Host.start(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class, request(FIRST, "SAVE", "songs"));
        Host.settle();
        Audioplayer_1611663830_cc68f9fef2_PlaylistManager.setCurrentPlaylist(partial());
        Host.start(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class, request(FIRST, "SAVE", null));
        Host.settle();
        assertEquals(List.of("ERROR", "ERROR"), Host.names(received));
        assertEquals(List.of("ERROR_SAVING", "ERROR_SAVING"), statuses(received));
        assertFalse(app.getFileStreamPath("songs").exists());
    }

    @Test
    public void cancelStopsTheManagerAndLoadsAndExpansionsItReaches() throws IOException {
        List<Intent> received = record(FIRST);
        Audioplayer_1611663830_cc68f9fef2_PlaylistManager.setCurrentPlaylist(partial());
        // Writes the file that the load after the cancel reads successfully.
        Host.start(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class, request(FIRST, "SAVE", "songs"));
        Host.settle();
        // The cancelled manager is destroyed: a later load goes to a new one.
        Host.start(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class, request(FIRST, "CANCEL", null));
        Host.start(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class, request(FIRST, "LOAD", "songs"));
        Host.settle();
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), Host.names(received));

        Audioplayer_1611663830_cc68f9fef2_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class).create().get();
        manager.onStartCommand(request(FIRST, "CANCEL", null), 0, 1);
        manager.onHandleIntent(request(FIRST, "LOAD", "songs"));
        manager.onHandleIntent(expand(FIRST));
        Host.settle();
        // Entries 2 and 3 follow the save and load above; both are ERROR, with cancelled statuses.
        assertEquals(List.of("ERROR", "ERROR"), Host.names(received).subList(2, 4));
        assertEquals(List.of("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses(received).subList(2, 4));

        // The store's and the expander's cancel stop them mid-way.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // With the header already read and ABORT chosen, readPlaylist returns null.
        store.readHeader(app, "songs");
        store.cancelMode = Playlist.PlaylistStore.CancelMode.ABORT;
        assertNull(store.readPlaylist(app));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", "Mix");
        expander.cancel();
        // A cancelled expander builds null even from a complete set of one-track arrays.
        assertNull(expander.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {""}).build());
    }

    @Test
    public void aMissingArrayIdFailsTheExpansion() {
        Audioplayer_1611663830_cc68f9fef2_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.class).create().get();
        Audioplayer_1611663830_cc68f9fef2_PlaylistManager.setCurrentPlaylist(partial());
        assertThrows(Resources.NotFoundException.class, () -> manager.onHandleIntent(request(FIRST, "EXPAND", null)));
        // After the throw the expanding status is still set, and every combined query and
        // readStatus report it.
        assertTrue(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1611663830_cc68f9fef2_PlaylistManager.isSavingOrExpanding(app));
        assertEquals(PlaylistStatus.EXPANDING, Audioplayer_1611663830_cc68f9fef2_PlaylistManager.readStatus(app));
    }
}

/*
 * Drives AudioCacheService directly under Robolectric. Each test gets a started service from Host,
 * records the cache broadcasts it sends, and checks saves, loads, switches between named caches,
 * merges, deletes, the size bound, intent handling and binding. The tests call Host.settle before
 * checking broadcasts or files, expecting the work started so far to have ended. useCache clears
 * the record, so each test counts only its own broadcasts.
 */
package com.pridarex.justinbieber.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are these prefixes plus a suffix, e.g. ACTION +
     * "SAVE_CACHE". DownloadTest reuses them.
     */
    static final String ACTION = "com.pridarex.justinbieber.song.AudioCache.action.";
    static final String BROADCAST = "com.pridarex.justinbieber.song.AudioCache.broadcast.";
    static final String EXTRA = "com.pridarex.justinbieber.song.extra.";
    /**
     * Used only as a key here; no test in this class fetches it.
     */
    static final String URI = "http://localhost/songs/a.mp3";

    private final Context app = RuntimeEnvironment.getApplication();
    private AudioCacheService service;
    private List<Intent> received;

    @Before
    public void startService() {
        service = Host.service(AudioCacheService.class);
        // Only these five broadcasts are recorded, in the order they are sent. Host.names gives
        // back their suffixes, e.g. "SAVED".
        received = Host.record(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE");
    }

    private void send(String action, String filename) {
        Intent intent = new Intent(ACTION + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // The intent goes straight to onStartCommand, with no start through the system.
        service.onStartCommand(intent, 0, 0);
    }

    /** Makes the cache current and lets its first load (of no file) end. */
    private void useCache(String name) {
        service.setCurrentCache(name);
        Host.settle();
        // Clearing drops that load's broadcast, which is an ERROR when no file with the name
        // exists yet.
        received.clear();
    }

    /**
     * Makes an empty file at the service's path for the URI and sets the item's flag, which the
     * tests treat as an item with a cached file.
     */
    private File cachedFile(String uri) throws IOException {
        File file = new File(service.getCacheFilePath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
        service.setItemFlag(uri, true);
        return file;
    }

    @Test
    public void saveWritesTheCurrentCacheAndOnlyIfChangedWaitsForAChange() throws InterruptedException {
        useCache("save");
        service.setItemState(URI, CacheItem.State.DOWNLOADED);
        send("SAVE_CACHE", null);
        Host.settle();
        assertEquals(List.of("STATUS_CHANGE", "SAVED"), Host.names(received));
        // The save goes to a file named after the cache, in the app's file area.
        assertTrue(app.getFileStreamPath("save").exists());

        Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 0);
        Host.settle();
        // Nothing has changed since the last save, so the ONLY_IF_CHANGED request adds no
        // broadcast.
        assertEquals(List.of("STATUS_CHANGE", "SAVED"), Host.names(received));

        // The pause puts the next change at a later time than the save just made.
        Thread.sleep(5);
        service.setItemState(URI, CacheItem.State.READY);
        service.onStartCommand(onlyIfChanged, 0, 0);
        Host.settle();
        // After a real change, the same request saves, adding the change's STATUS_CHANGE and a
        // SAVED.
        assertEquals(List.of("STATUS_CHANGE", "SAVED", "STATUS_CHANGE", "SAVED"), Host.names(received));

        // A change made while a save runs is still unsaved when that save ends.
        send("SAVE_CACHE", null);
        Thread.sleep(5);
        service.setItemState(URI, CacheItem.State.DOWNLOADED);
        Host.settle();
        service.onStartCommand(onlyIfChanged, 0, 0);
        Host.settle();
        List<String> names = Host.names(received);
        // subList(4, ...) skips the four broadcasts checked above. What follows is the change's
        // STATUS_CHANGE and two SAVED; the second comes from the ONLY_IF_CHANGED request, which
        // still finds the change unsaved.
        assertEquals(List.of("STATUS_CHANGE", "SAVED", "SAVED"), names.subList(4, names.size()));
    }

    @Test
    public void loadBringsSavedItemsBackAndAMissingFileIsAnError() {
        service.setCurrentCache("load");
        Host.settle();
        // Without useCache, the first load is seen: no file named load exists yet, so it reports
        // ERROR.
        assertEquals(List.of("ERROR"), Host.names(received));

        service.setItemState(URI, CacheItem.State.DOWNLOADED);
        send("SAVE_CACHE", "load");
        Host.settle();
        // A new process: no service and no map held in memory.
        Host.stop(AudioCacheService.class);
        AudioCacheService.registerCacheMap("load", null);
        // startService makes a new recording list, so the ERROR and SAVED above are no longer in
        // received.
        startService();

        service.setCurrentCache("load");
        Host.settle();
        // The saved state is back before any LOAD_CACHE request, so setCurrentCache alone reads
        // the file.
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(URI).state);
        send("LOAD_CACHE", null);
        Host.settle();
        // Two LOADED: one from setCurrentCache and one from the LOAD_CACHE request.
        assertEquals(List.of("LOADED", "LOADED"), Host.names(received));
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        useCache("queued");
        send("SAVE_CACHE", null);
        send("LOAD_CACHE", null);
        // The save is handed to an AudioCacheSaver service that Robolectric only records, so it
        // has not run yet. A null peek shows the load started no service of its own.
        Intent saver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(saver.getComponent().getClassName().endsWith("AudioCacheSaver"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // Starting the saver by hand lets the save run, and the held load follows it, giving SAVED
        // before LOADED.
        app.startService(saver);
        Host.settle();
        assertEquals(List.of("SAVED", "LOADED"), Host.names(received));
    }

    @Test
    public void switchingSavesTheOldCacheAndSwitchingBackFindsItsItems() {
        // The first cache chosen adopts the items already held.
        service.setItemState("http://localhost/held.mp3", CacheItem.State.QUEUED);
        useCache("first");
        assertTrue(service.isCached("http://localhost/held.mp3"));
        service.setItemState(URI, CacheItem.State.DOWNLOADED);
        useCache("second");
        // Switching away wrote the old cache to its file.
        assertTrue(app.getFileStreamPath("first").exists());
        // The new cache does not hold the old one's items.
        assertFalse(service.isCached(URI));
        service.setItemState("http://localhost/b.mp3", CacheItem.State.QUEUED);

        // No settle follows, so first's items must already be in place when setCurrentCache
        // returns.
        service.setCurrentCache("first");
        assertTrue(service.isCached(URI));
        assertFalse(service.isCached("http://localhost/b.mp3"));
    }

    @Test
    public void mergeTakesTheOldCachesItemsDeletesItsFileAndIsNotAskedAgain() {
        useCache("old");
        service.setItemState("http://localhost/old.mp3", CacheItem.State.DOWNLOADED);
        useCache("new");
        service.setItemState(URI, CacheItem.State.DOWNLOADED);
        Host.settle();
        // Settling and clearing drop the STATUS_CHANGE of the item above, so only the merge's
        // broadcasts remain.
        received.clear();

        service.mergeAndDeleteCache("old");
        // The merge finishes in the background; the test waits until the old file is gone.
        Host.until(() -> !app.getFileStreamPath("old").exists());
        // The merge reports a single LOADED, and the items of both caches are then present.
        assertEquals(List.of("LOADED"), Host.names(received));
        assertTrue(service.isCached("http://localhost/old.mp3"));
        assertTrue(service.isCached(URI));

        service.mergeAndDeleteCache("old");
        // No service is started for a name that was already merged and deleted.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheItemReadyButNotOffline() throws IOException {
        useCache("delete");
        File file = cachedFile(URI);
        service.setItemState(URI, CacheItem.State.DOWNLOADED);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, deleteCache returns false and leaves the file in place.
        assertFalse(service.deleteCache(URI));
        assertTrue(file.exists());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", URI), 0, 0);
        // The DELETED is the third broadcast, after two earlier ones.
        Host.until(() -> received.size() == 3);
        assertEquals("DELETED", Host.names(received).get(2));
        assertFalse(file.exists());
        // The item is kept and set to READY, but hasCachedFile is false.
        assertEquals(CacheItem.State.READY, service.getCacheItem(URI).state);
        assertFalse(service.hasCachedFile(URI));

        // A delete that ends after the service is gone clears the item of its map.
        cachedFile(URI);
        service.deleteCache(URI);
        Host.stop(AudioCacheService.class);
        // The check goes through the static getCacheMap, since the service instance is stopped.
        Host.until(() -> !AudioCacheService.getCacheMap("delete").hasFile(URI));
    }

    @Test
    public void theSizeBoundPushesOutTheOldestItemsAndDeletesTheirFiles() throws IOException {
        useCache("bound");
        File file = cachedFile(URI);
        // gone.mp3 is flagged but has no file, so deleting it fails and yields the ERROR checked
        // below.
        service.setItemFlag("http://localhost/gone.mp3", true);
        String gonePath = service.getCacheFilePath("http://localhost/gone.mp3");
        // Adds getDefaultCacheSize() new items, sized 0 up to that count minus one, after the two
        // flagged ones, so those two are the oldest.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemSize("http://localhost/" + i, i);
        }
        Host.until(() -> received.size() == 2);
        assertFalse(service.isCached(URI));
        assertFalse(file.exists());
        // URI's file is deleted (DELETED). gone.mp3 has no file, so its delete fails (ERROR), with
        // a message naming its path.
        assertEquals(List.of("DELETED", "ERROR"), Host.names(received));
        assertEquals(app.getString(R.string.unable_to_delete_file, gonePath), received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void setItemSetsTheItemFromTheIntent() {
        useCache("set");
        // STATUS is given as the name of the enum constant, here DOWNLOADED.
        service.onStartCommand(new Intent(ACTION + "SET_ITEM").putExtra(EXTRA + "FROM_URI", URI)
                .putExtra(EXTRA + "STATUS", "DOWNLOADED").putExtra(EXTRA + "FLAG", true).putExtra(EXTRA + "SIZE", 42), 0, 0);
        CacheItem item = service.getCacheItem(URI);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.flag);
        assertEquals(42, item.size);
        // The item is set as soon as onStartCommand returns. Only its STATUS_CHANGE broadcast,
        // which carries the new state, needs the settle.
        Host.settle();
        assertEquals("DOWNLOADED", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aBoundClientGetsTheServiceAndItsQueries() {
        useCache("bind");
        // onBind returns a LocalServiceBinder whose getService gives back the same instance, so a
        // bound client calls the service's methods directly.
        AudioCacheService bound = ((LocalServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertSame(service, bound);
        bound.setItemSizeAndState(URI, 7, CacheItem.State.DOWNLOADING);
        assertEquals(7, bound.getCacheItem(URI).size);
        // Cache files live in an audio folder under the app's cache dir, under a name that ends
        // with the URI's file name.
        assertEquals(new File(app.getCacheDir(), "audio").getPath(), bound.getCacheDirectory());
        assertEquals(new File(bound.getCacheDirectory(), bound.getCacheFileName(URI)).getPath(), bound.getCacheFilePath(URI));
        assertTrue(bound.getCacheFileName(URI).endsWith("a.mp3"));
        Host.settle();
        // One STATUS_CHANGE covers both the size and the state set together.
        assertEquals(List.of("STATUS_CHANGE"), Host.names(received));
    }
}

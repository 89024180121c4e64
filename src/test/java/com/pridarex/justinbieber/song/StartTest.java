/*
 * Runs the launcher activity twice in one test. The first launch shows the expanded playlist,
 * stored as SAVED; the second reads that save back, stored as FRESH. Both must show the same three
 * tracks and leave the audio cache service running. shownTracks reads the titles from the list's
 * attached child views and is shared with the screen tests.
 */
package com.pridarex.justinbieber.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: the launcher activity as Android creates it, the services it starts run by the
 * host, and what the screen then shows printed. `mvn -B test -Dtest=StartTest` runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static List<String> shownTracks(Audioplayer_1611663830_cc68f9fef2 activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView tracks = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Only attached child views are read, so rows the list has not laid out are not counted.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startShowsThePlaylistThenLoadsItsSave() {
        Host.settle();
        // Both passes share one application and its files, so the save made during the first pass
        // is there for the second to load.
        for (PlaylistStatus expected : new PlaylistStatus[] {PlaylistStatus.SAVED, PlaylistStatus.FRESH}) {
            Audioplayer_1611663830_cc68f9fef2 activity =
                    Robolectric.buildActivity(Audioplayer_1611663830_cc68f9fef2.class).setup().get();
            // The tracks appear only after the started services finish, so the test waits instead
            // of reading at once.
            Host.until(() -> shownTracks(activity).size() == 3);
            System.out.println("Screen: " + activity.getTitle() + " " + shownTracks(activity));
            assertEquals(List.of("Track One", "Track Two", "Track Three"), shownTracks(activity));
            // The player plays the playlist that the screen shows, expanded or loaded.
            assertEquals(3, AudioService.playlist.tracks.size());
            assertEquals(expected, Audioplayer_1611663830_cc68f9fef2_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
            System.out.println("Audio cache service running: " + Host.isRunning(AudioCacheService.class));
            // Still running after settling, so it did not stop itself during startup.
            assertTrue(Host.isRunning(AudioCacheService.class));
        }
    }
}

/*
 * Robolectric tests of the Audioplayer_1611663830_cc68f9fef2 screen. Each builds the activity
 * after the host has settled and waits until its list shows three tracks. It then clicks tracks,
 * feeds statuses to a lookup listener, or changes screen qualifiers. It checks the dialogs,
 * toasts, activity fields and grid column count that result. Track tags come from Robolectric's
 * shadow MediaMetadataRetriever, primed per path before the screen starts.
 */
package com.pridarex.justinbieber.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Settles first so work left pending is delivered before the activity exists, then waits
     * because the list fills only after the started services run.
     */
    private static Audioplayer_1611663830_cc68f9fef2 start() {
        Host.settle();
        Audioplayer_1611663830_cc68f9fef2 activity = Robolectric.buildActivity(Audioplayer_1611663830_cc68f9fef2.class).setup().get();
        Host.until(() -> StartTest.shownTracks(activity).size() == 3);
        return activity;
    }

    private static RecyclerView trackList(Audioplayer_1611663830_cc68f9fef2 activity) {
        // The list is the first child of the content view, the same layout that
        // StartTest.shownTracks relies on.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void choosingATrackShowsItsTagsOrItsPathOrThatItCannotBeRead() {
        // Track one gets three tags, track two none, and reading track three throws, which gives
        // the three outcomes checked below.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/track01.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/track01.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/track01.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/track03.mp3"), new IllegalArgumentException());
        Audioplayer_1611663830_cc68f9fef2 activity = start();
        RecyclerView tracks = trackList(activity);

        tracks.getChildAt(0).performClick();
        // The first dialog is the in-progress one; the info dialog replaces it when the lookup
        // finishes, so the wait below compares identity.
        AlertDialog lookup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.getting_track_info), message(lookup));
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != lookup);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track One", activity.infoTitle);
        // Tags that are not set, such as the comment, show as empty after their label.
        assertEquals("Artist: The Band\nAlbum: First Album\nYear: 1999\nComment: \nPath: /sdcard/Music/track01.mp3", message(info));

        tracks.getChildAt(1).performClick();
        // Both conditions are needed, since a new dialog on its own could still be track two's
        // in-progress dialog.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != info && activity.infoTitle.equals("Track Two"));
        assertEquals("Artist: \nAlbum: \nYear: \nComment: \nPath: /sdcard/Music/track02.mp3",
                message(ShadowAlertDialog.getLatestAlertDialog()));

        tracks.getChildAt(2).performClick();
        Host.until(() -> ShadowToast.getLatestToast() != null);
        // A failed read shows a toast and leaves infoTitle at the track shown before.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Track Two", activity.infoTitle);
    }

    @Test
    public void onlyTheArtStatusesKeepTheArtUrl() {
        Audioplayer_1611663830_cc68f9fef2 activity = start();
        TrackLookup.Listener listener = new TrackLookupListener(activity, new AudioItem());
        // ART_SAVED sets albumArtUrl, and status 2048 leaves it unchanged; status -3 with a null
        // url then replaces it.
        listener.onStatus("file:///art", TrackLookup.ART_SAVED);
        listener.onStatus("file:///other", 2048);
        assertEquals("file:///art", activity.albumArtUrl);
        listener.onStatus(null, -3);
        assertEquals(null, activity.albumArtUrl);
    }

    @Test
    public void aLargeScreenPicksItsColumnCountAndANormalOneKeepsTheAskedCount() {
        // The default qualifiers give a normal screen, which keeps the asked count of 2.
        RecyclerView normal = trackList(start());
        assertEquals(2, ((GridLayoutManager) normal.getLayoutManager()).getSpanCount());
        // Qualifiers apply to activities built afterwards, so the next start gets the large
        // landscape screen.
        RuntimeEnvironment.setQualifiers("xlarge-land");
        RecyclerView large = trackList(start());
        // Columns about as wide as half the upright screen: 960 / 2 across 1280.
        assertEquals(3, ((GridLayoutManager) large.getLayoutManager()).getSpanCount());
        // Attached again, as on a return to the screen, it picks the same count.
        ViewGroup parent = (ViewGroup) large.getParent();
        parent.removeView(large);
        parent.addView(large);
        assertEquals(3, ((GridLayoutManager) large.getLayoutManager()).getSpanCount());
    }
}

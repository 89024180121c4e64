/*
 * Runs real downloads through AudioCacheService against a JDK HTTP server on a free local port.
 * The server's answer depends on the path: .html gets a text/html type, /missing gets a 404, and
 * /slow pauses after its first 1000 bytes until the test lets it go. The latches requested and
 * release link that server thread to the test. Each test binds to the service, makes downloads the
 * current cache and records the download broadcasts, then checks files, item states, notifications
 * and the foreground state.
 */
package com.pridarex.justinbieber.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static final String EXTRA = AudioCacheServiceTest.EXTRA;
    /**
     * 20000 bytes, so the server can send a first 1000 and then the rest.
     */
    static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private List<Intent> received;

    @Before
    public void startServerAndService() throws IOException {
        for (int i = 0; i < SONG.length; i++) {
            // Byte i holds i cast to a byte, so a reordered or shortened copy fails
            // assertArrayEquals; e.g. byte 300 is 44.
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Even a 404 declares the full length and sends the whole body, so the error comes
            // from the status, not from a short body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
            OutputStream out = exchange.getResponseBody();
            out.write(SONG, 0, 1000);
            out.flush();
            // Only /slow paths block here. requested tells the test the first 1000 bytes are out,
            // and the wait holds back the rest until release or ten seconds.
            if (path.startsWith("/slow")) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupt ends the exchange with an IOException instead of sending the
                    // rest.
                    throw new IOException(e);
                }
            }
            out.write(SONG, 1000, SONG.length - 1000);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A client binds to the cache service, as the README shows, and gets the one that runs.
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((LocalServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.settle();
        // The bound instance is the same one Host reports as running.
        assertSame(Host.service(AudioCacheService.class), service);
        service.setCurrentCache("downloads");
        Host.settle();
        // Recording starts after the first load, so its broadcast is not counted. CANCELLED is
        // sent under the FileDownloader prefix, not the cache's.
        received = Host.record(AudioCacheServiceTest.BROADCAST + "DOWNLOADING", AudioCacheServiceTest.BROADCAST + "DOWNLOADED",
                AudioCacheServiceTest.BROADCAST + "ALREADY_IN_CACHE", AudioCacheServiceTest.BROADCAST + "ERROR",
                "com.pridarex.justinbieber.song.FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void stopServer() {
        // Releasing first lets a /slow handler that is still blocked finish, so no server thread
        // is left waiting.
        release.countDown();
        server.stop(0);
    }

    private Intent download(String uri) {
        return new Intent(AudioCacheServiceTest.ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadFetchesTheFileAutoplaysAndLeavesTheForeground() throws IOException {
        String uri = base + "song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent request = download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        service.onStartCommand(request, 0, 0);
        // A repeated request for a pending download is not counted twice.
        service.onStartCommand(request, 0, 0);
        // The foreground notification is already set when onStartCommand returns, before any
        // settle.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        Host.settle();

        // The two requests give only one DOWNLOADING and one DOWNLOADED.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), Host.names(received));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCacheFilePath(uri)).toPath()));
        assertTrue(service.hasCachedFile(uri));
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(uri).state);
        // The AUTOPLAY PendingIntent was sent as a broadcast once the download ended.
        assertEquals("AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void requestsThatStartNoDownloadLeaveNoForeground() throws IOException {
        String uri = base + "cached.mp3";
        File file = new File(service.getCacheFilePath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
        service.setItemFlag(uri, true);
        // A flagged item with a file counts as already cached: download returns true and sends
        // ALREADY_IN_CACHE without fetching.
        assertTrue(service.download(uri));
        // An empty URI is refused.
        assertFalse(service.download(""));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, download returns false.
        assertFalse(service.download(base + "song.mp3"));
        Host.settle();

        assertEquals(List.of("ALREADY_IN_CACHE"), Host.names(received));
        // None of the three started a service or posted a foreground notification.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anHtmlReplyOrAnHttpErrorIsAnErrorAndLeavesNoFile() {
        // Each URI is settled before the next, so the two ERROR broadcasts arrive in this order.
        for (String uri : new String[] {base + "page.html", base + "missing.mp3"}) {
            service.download(uri);
            Host.settle();
            assertFalse(new File(service.getCacheFilePath(uri)).exists());
            assertEquals(CacheItem.State.ERROR, service.getCacheItem(uri).state);
            assertTrue(shadowOf(service).isForegroundStopped());
        }
        // The ERROR's FILE extra carries the reason: the content type for the page and the status
        // line for the 404.
        assertEquals("Unacceptable type text/html", received.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("HTTP 404 Not Found", received.get(1).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws InterruptedException {
        String uri = base + "slow.mp3";
        service.download(uri);
        // deliver is used instead of settle, since the download stays blocked in the server until
        // release.
        Host.deliver();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress shows in the foreground notification.
        for (int wait = 0; shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) != 1000; wait++) {
            // Allows up to 2000 rounds of 5 ms, about ten seconds, idling the main looper each
            // time so posted progress updates run, until the notification shows the 1000 bytes
            // sent before the pause.
            assertTrue(wait < 2000);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The maximum is the declared length, 20000.
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.State.DOWNLOADING, service.getCacheItem(uri).state);

        // Cancelled while the server holds back the rest. Release then lets the connection finish
        // so the task can end.
        service.cancelDownload(uri);
        Host.deliver();
        release.countDown();
        Host.settle();

        assertEquals(List.of("DOWNLOADING", "CANCELLED"), Host.names(received));
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getCacheFilePath(uri)).exists());
        // Neither the final file nor its .part file remains.
        assertFalse(new File(service.getCacheFilePath(uri) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForTheCacheSwitchedFromIsRecordedInItsFile() throws IOException {
        String uri = base + "song.mp3";
        service.download(uri);
        service.download(base + "missing.mp3");
        // The switch comes before any settle, while both downloads are still pending or running.
        service.setCurrentCache("other");
        Host.settle();

        // The ERROR is the new cache's load, of no file; it may come first or last.
        assertTrue(Host.names(received).contains("DOWNLOADED"));
        assertFalse(service.isCached(uri));
        // Reading the old cache's file shows the finished download recorded in downloads, not in
        // other.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("downloads"), 10).hasFile(uri));
        // The failed one is not taken into the new cache, and neither keeps the foreground.
        assertFalse(service.isCached(base + "missing.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}

/*
 * Tests AudioCacheService by sending it action intents and waiting for its local broadcasts.
 * Before each test the index map is registered with null, and a loopback HttpServer on a free port
 * serves SONG as audio/mpeg for paths ending in .mp3 and an HTML page otherwise. A
 * LocalBroadcastManager receiver appends each ERROR, DELETED, SAVED or LOADED broadcast to
 * broadcasts, which received searches; tests then inspect the service instance to check files,
 * entries and states.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's extra names; the action and broadcast names use their own prefixes.
     */
    private static final String EXTRA = "com.belrelix.smhamobeka.extra.";
    private static final String BROADCAST = "com.belrelix.smhamobeka.AudioCache.broadcast.";
    /**
     * Body served for .mp3 paths; it is compared byte for byte with the saved file.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        AudioCacheService.registerMap("audio_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean song = exchange.getRequestURI().getPath().endsWith(".mp3");
            byte[] body = song ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", song ? "audio/mpeg" : "text/html; charset=utf-8");
            // Passing body.length sends a fixed Content-Length, so the client reads exactly these
            // bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if every one of its categories is listed, so DEFAULT is
        // added next to the four actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadKeepsTheFileAndSavesTheIndexWhichTheNextServiceLoadsAndDeleteRemoves() {
        String url = baseUrl + "song.mp3";
        // An immutable broadcast PendingIntent whose firing is checked later as the app's first
        // broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Device device = new Device();
        app.startService(intent("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        device.runUntil(() -> received("SAVED", null) != null);

        AudioCacheService first = device.service(AudioCacheService.class);
        String path = first.getFilePath(url);
        // The saved file must sit directly in the cache map's directory and hold exactly SONG.
        assertEquals(first.cacheMap.getDirectory(), new File(path).getParent());
        assertArrayEquals(SONG, readFile(path));
        assertTrue(first.isCached(url));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A new process: nothing is registered, so the index comes from its file.
        first.onDestroy();
        // Destroying the first service and clearing the started-service record lets the next start
        // create a new instance.
        shadowOf(app).clearStartedServices();
        AudioCacheService.registerMap("audio_cache.dat", null);
        Device restarted = new Device();
        app.startService(intent("START", null));
        restarted.runUntil(() -> received("LOADED", null) != null);
        AudioCacheService next = restarted.service(AudioCacheService.class);
        assertTrue(next.isCached(url));
        assertEquals(path, next.getFilePath(url));

        // Already cached: nothing is queued, so no download notification is left in the foreground.
        app.startService(intent("DOWNLOAD", url));
        restarted.run();
        assertNull(shadowOf(next).getLastForegroundNotification());

        // Deleting removes both the file on disk and the cached state of the URL.
        app.startService(intent("DELETE", url));
        restarted.runUntil(() -> received("DELETED", null) != null);
        assertFalse(new File(path).exists());
        assertFalse(next.isCached(url));
    }

    @Test
    public void firstSelectedIndexKeepsTheEntriesAlreadyInMemory() {
        String url = baseUrl + "song.mp3";
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).get();
        // The URL is marked QUEUED in memory before any index file is selected, and selecting the
        // file must keep that entry.
        service.cacheMap.setState(url, CacheItem.CacheState.QUEUED);
        service.selectFile("audio_cache.dat");
        assertTrue(service.hasEntry(url));
    }

    @Test
    public void refusedContentTypeEndsInErrorWithNothingKept() {
        // A path without .mp3 gets the text/html response, which the service must refuse.
        String url = baseUrl + "page";
        Device device = new Device();
        app.startService(intent("DOWNLOAD", url));
        device.runUntil(() -> received("ERROR", url) != null);

        AudioCacheService service = device.service(AudioCacheService.class);
        assertTrue(received("ERROR", url).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        // Nothing from the refused download may remain in the cache directory.
        assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
    }

    /**
     * An explicit intent for the service with the action appended to the prefix; a null url still
     * puts a null FROM_URI extra.
     */
    private Intent intent(String action, String url) {
        return new Intent("com.belrelix.smhamobeka.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    /** The cache's broadcast of that kind (for FILE, if given), or null. */
    private Intent received(String name, String file) {
        // Returns the first match in arrival order, so a repeated broadcast of the same kind is
        // not told apart.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name) && (file == null || file.equals(intent.getStringExtra(EXTRA + "FILE")))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Turns an IOException into an AssertionError, so a read failure fails the test from inside an
     * expression.
     */
    private static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}

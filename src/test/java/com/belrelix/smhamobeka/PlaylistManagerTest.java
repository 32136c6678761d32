/*
 * Tests each of eight playlist manager classes, loaded by name for each parameter and driven
 * through onStartCommand. A local HttpServer, set as the HTTP proxy, answers every remote fetch
 * with a fixed PLS or M3U list of two entries. It can also hold a request until release counts
 * down, so that a CANCEL arrives during a fetch. A local receiver records the manager's
 * broadcasts, and await idles the looper and takes the first one that matches. Each class has its
 * own static hooks, so callStatic finds them by return type and arguments through reflection.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The eight playlist managers, each through its own code. The screens' remote entries are on
 * localhost:8000; a server started here answers for them as the HTTP proxy.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.belrelix.smhamobeka.PlaylistManager.extra.";

	/**
	 * Each parameter is the last two digits, so the classes run as Audio457969 to Audio457983 in
	 * the listed order.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio4579{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (String nn : new String[] {"69", "70", "73", "74", "78", "79", "82", "83"})
			screens.add(new Object[] {nn});
		return screens;
	}

	private final String name;
	private final String prefix;
	private final Class<?> manager;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Released by the first request the proxy gets; cancelDuringExpandStopsIt uses it to know that
	 * the fetch has begun.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * While hold is set, each proxy request waits on this latch for up to ten seconds; tearDown
	 * releases it so that proxy.stop does not wait.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Volatile because the proxy's handler thread reads it.
	 */
	private volatile boolean hold;
	private HttpServer proxy;
	private int startId;

	public PlaylistManagerTest(String nn) throws ClassNotFoundException {
		name = "Audio4579" + nn;
		prefix = "com.belrelix.smhamobeka." + name + ".PlaylistManager.";
		manager = Class.forName("com.belrelix.smhamobeka." + name + "_PlaylistManager");
	}

	@Before
	public void setUp() throws Exception {
		proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/", exchange -> {
			requested.countDown();
			try {
				if (hold)
					release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A path ending in .pls gets a PLS body and any other path gets an M3U body; both list
			// the same two URLs, the second one with unknown length.
			byte[] body = (exchange.getRequestURI().getPath().endsWith(".pls")
					? "[playlist]\nFile1=http://localhost:8000/one.mp3\nFile2=http://localhost:8000/two\nLength2=-1\n"
					: "#EXTM3U\n#EXTINF:30,One\nhttp://localhost:8000/one.mp3\n#EXTINF:-1,Two\nhttp://localhost:8000/two\n")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		// An empty list replaces the default exclusions, so requests to localhost also go through
		// the proxy.
		System.setProperty("http.nonProxyHosts", "");

		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		release.countDown();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
		proxy.stop(0);
	}

	private Service start() {
		return (Service) Robolectric.buildService(manager.asSubclass(Service.class)).create().get();
	}

	private void send(Service service, Intent intent) {
		// Each command gets a new start id, starting from 1.
		service.onStartCommand(intent, 0, ++startId);
	}

	private Intent action(String action) {
		return new Intent(prefix + "action." + action, null, app, manager);
	}

	/** Waits (at most ten seconds) for the next broadcast of that kind. */
	private Intent await(String broadcast) throws InterruptedException {
		// Polls every 10 ms for up to ten seconds, idling the looper each time; broadcasts that do
		// not match stay in the list for later calls.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received)
				if (intent.getAction().equals(prefix + "broadcast." + broadcast)) {
					received.remove(intent);
					return intent;
				}
		}
		throw new AssertionError("no " + broadcast + " broadcast; got " + received);
	}

	/**
	 * Takes the first static method whose return type and parameter count match and whose first
	 * parameter accepts the first argument; a null first argument fits any method with that count.
	 */
	private Object callStatic(Class<?> returns, Object... args) throws Exception {
		for (Method m : manager.getDeclaredMethods())
			if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
					&& m.getParameterTypes().length == args.length
					&& (args.length == 0 || args[0] == null || m.getParameterTypes()[0].isInstance(args[0]))) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new AssertionError("no such static method");
	}

	/** Hands the manager the seed list, as the screen does before EXPAND, and asks for it. */
	private Intent expand(String screen, String id) throws Exception {
		// The void static method that takes a Playlist receives a seed list with only an id;
		// expandSavesWhatLoadReadsBack later passes null to the same hook.
		callStatic(void.class, new Playlist.PlaylistExpander(id, null).build());
		Intent intent = action("EXPAND");
		for (String[] extra : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}})
			intent.putExtra(EXTRA + extra[0] + "_RES_ID", R.array.class.getField(screen + "_track_" + extra[1]).getInt(null));
		return intent;
	}

	private int array(String kind) throws Exception {
		return R.array.class.getField(name + "_track_" + kind).getInt(null);
	}

	@Test
	public void expandSavesWhatLoadReadsBack() throws Exception {
		// The list id is built from the manager's name, so every parameter checks its own id in
		// the EXPANDED and LOADED broadcasts.
		String id = name + "/playlist_885155_532887_" + name.substring(5);
		Service service = start();
		String file = name + "_playlist.json";
		send(service, expand(name, id).putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(id, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(file, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		callStatic(void.class, (Object) null);
		// The static method taking an app and a file name returns the LOAD intent for that file.
		send(service, (Intent) callStatic(Intent.class, app, file));
		assertEquals(id, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// After the load, the static no-argument method returning a Playlist gives the list that
		// was read back.
		Playlist loaded = (Playlist) callStatic(Playlist.class);
		int tracks = app.getResources().getStringArray(array("files")).length;
		boolean expandable = Playlist.isExpandable(app, array("types"), array("files"));
		// An expandable list entry is replaced by the two entries of the list served here.
		assertEquals(expandable ? tracks + 1 : tracks, loaded.size());
		assertEquals(name, loaded.folder);
		// Only these five screens have an expandable entry, and for them the loaded list is one
		// longer than the arrays.
		assertEquals("70 74 78 79 82".contains(name.substring(9)), expandable);
	}

	@Test
	public void loadOfMissingStaleOrUnreadableFileIsRefused() throws Exception {
		Service service = start();
		send(service, action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// Saved, then 20 ms pass, which is older than the 10 ms maximum age allowed by the LOAD,
		// so the status is STALE.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(name + "/x", null).build()).save(app, "old.json");
		Thread.sleep(20);
		send(service, action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// A file that does not parse as a playlist gives ERROR_LOADING rather than NOT_FOUND.
		try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		send(service, action("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
		assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelDuringExpandStopsIt() throws Exception {
		hold = true;
		Service service = start();
		// Screen 457970's arrays hold a remote list, whose fetch waits here until the CANCEL.
		send(service, expand("Audio457970", name + "/x").putExtra(EXTRA + "FILENAME", "x.json"));
		// The CANCEL is sent only once the fetch has reached the proxy, and the held request is
		// released only after it.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		send(service, action("CANCEL"));
		release.countDown();
		assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		// After 100 ms and an idle looper, the manager must have sent nothing beyond the
		// cancellation error.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("after the cancel: " + received, received.isEmpty());
	}
}

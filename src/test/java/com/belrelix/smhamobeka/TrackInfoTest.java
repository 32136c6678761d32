/*
 * Covers three track-info sources. Parsing a stream server's comma-separated status page, fetching
 * that page from a stream URL with HtmlFetchTask, and reading file tags with FileInfoLoader. Each
 * task reports through a listener, so the fetch and load helpers collect what the listener
 * receives and call await. Await drives the main looper until the final callback sets a done flag.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Seven fields: six numbers, then a title that holds a comma and an HTML entity. Parsing is
	 * expected to keep "Tom &amp; Jerry - Song, Part 2" whole after the sixth comma and unescape
	 * it.
	 */
	private static final String PAGE = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
			+ "<body>12,1,30,100,9,128,Tom &amp; Jerry - Song, Part 2</body></html>";

	@Test
	public void parsesStatusLineAndRefusesOtherPages() {
		ShoutcastInfo info = ShoutcastInfo.parse(PAGE);
		assertEquals("12 1 30 100 9 128", info.currentListeners + " " + info.status + " " + info.peakListeners
				+ " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
		assertEquals("Tom & Jerry - Song, Part 2", info.getSongTitle());
		// A page with no status line parses to null, as does one whose third field, "x", is not a
		// number.
		assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
		assertNull(ShoutcastInfo.parse("<body>12,1,x,100,9,128,Song</body>"));
	}

	@Test
	public void fetchesStatusPageOfStream() throws Exception {
		// A one-element array lets the handler serve a different body on later requests.
		final String[] body = {PAGE};
		final List<String> agents = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Records each request's User-Agent so the test can check it starts with "Mozilla/".
			agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		try {
			// The server only serves /7.html, so a successful fetch from this stream URL shows the
			// task requests /7.html on the stream's host and port.
			String stream = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
			List<Object> got = fetch(stream);
			// Exactly one element means only onInfoLoaded was called and onPathResult was not.
			assertEquals(1, got.size());
			assertEquals("Tom & Jerry - Song, Part 2", ((ShoutcastInfo) got.get(0)).getSongTitle());
			assertTrue(agents.get(0).startsWith("Mozilla/"));

			body[0] = "<html><body>audio/mpeg stream</body></html>";
			// A page without a status line yields the url, code -3 and then a null info.
			assertEquals(Arrays.asList(stream, -3, null), fetch(stream));
		} finally {
			server.stop(0);
		}
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String dead = "http://localhost:" + closed.getLocalPort() + "/stream";
		// A refused connection yields the url, code -1 and a null info.
		assertEquals(Arrays.asList(dead, -1, null), fetch(dead));
	}

	/** Runs a fetch and returns what its listener got: the info, or the url, code and null info. */
	private static List<Object> fetch(String url) {
		final List<Object> got = new ArrayList<>();
		// Only onInfoLoaded sets done, so fetch waits for the info callback. Any path and code
		// arrive earlier in the list.
		final boolean[] done = {false};
		new HtmlFetchTask(new HtmlFetchTask.LoadListener() {
			@Override
			public void onInfoLoaded(ShoutcastInfo info) {
				got.add(info);
				done[0] = true;
			}

			@Override
			public void onPathResult(String path, int code) {
				got.add(path);
				got.add(code);
			}
		}).execute(url);
		await(done);
		return got;
	}

	@Test
	public void readsFileTagsOrReportsNull() {
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// b.mp3 has only a full DATE tag, and the test expects its year to come out as "2004".
		ShadowMediaMetadataRetriever.addMetadata("/music/b.mp3", MediaMetadataRetriever.METADATA_KEY_DATE, "20040612T000000.000Z");
		// Reading c.mp3 throws, and the loader is expected to report null details.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/c.mp3"), new IllegalArgumentException());

		TrackDetails a = load("/music/a.mp3");
		assertEquals("Artist Album 1999", a.artist + " " + a.album + " " + a.year);
		assertEquals("2004", load("/music/b.mp3").year);
		assertNull(load("/music/c.mp3"));
	}

	private static TrackDetails load(String path) {
		final TrackDetails[] got = {null};
		final boolean[] done = {false};
		new FileInfoLoader(new DetailsListener() {
			@Override
			public void onTrackInfo(TrackDetails details) {
				got[0] = details;
				done[0] = true;
			}
		}).execute(path);
		await(done);
		return got[0];
	}

	/** Idles the main looper, where the task reports, until it has reported (at most 10 s). */
	private static void await(boolean[] done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done[0] && System.currentTimeMillis() < end) {
			// Runs the tasks queued on the main looper, where the listeners are called. The sleep
			// gives the background work time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Fails the test if the 10 s deadline passed without a report.
		assertTrue("task reported", done[0]);
	}
}

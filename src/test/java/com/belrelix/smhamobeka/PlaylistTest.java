/*
 * Exercises Playlist in three ways: a save and load round trip through the app's private files,
 * expansion of M3U and PLS entries fetched from a local HTTP server, and moving through tracks
 * under each repeat and shuffle mode. The fixed helper builds playlists through PlaylistExpander.
 * The describe helper flattens every playlist and item field into one string, so a single equality
 * check compares two playlists in full.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Uses the same array for uris, titles and descriptions, and needs at least one uri, since
	 * types[0] fails on an empty array. The test below expects the id "Audio1/playlist_1" to load
	 * back with folder "Audio1".
	 */
	private static Playlist fixed(String... uris) {
		String[] types = new String[uris.length];
		java.util.Arrays.fill(types, "REMOTE_FILE");
		// The first entry is an ASSET and the rest are REMOTE_FILE, so both kinds of item pass
		// through save and load.
		types[0] = "ASSET";
		return new Playlist.PlaylistExpander("Audio1/playlist_1", "One")
				.expand(uris, uris, uris, types).build();
	}

	private static String describe(Playlist p) {
		// Playlist-level fields are joined with no separator. A '|' starts each item, so two equal
		// strings mean the same fields in the same item order.
		StringBuilder s = new StringBuilder(p.id + p.name + p.folder + p.shuffleMode + p.repeatMode + p.getCurrentIndex());
		for (int i = 0; i < p.size(); i++) {
			AudioItem a = p.getItem(i);
			s.append('|').append(a.uri).append(a.title).append(a.description).append(a.type).append(a.artist);
		}
		return s.toString();
	}

	@Test
	public void savedPlaylistLoadsBackEqualAndBadFileFails() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist saved = fixed("a.mp3", "http://localhost:8000/b.mp3", "http://localhost:8000/c.mp3");
		// Sets one item's artist to check that a field the expander leaves unset still survives
		// the round trip.
		saved.getItem(1).artist = "Artist";
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(1);
		// Taken before the save, so the loaded timestamp must fall between the start of the save
		// and the end of the load.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "t.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "t.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.toPlaylist(context);
		assertEquals(describe(saved), describe(loaded));
		assertEquals("Audio1", loaded.folder);
		assertTrue(loaded.matches(saved) && loaded.hasSameOrder(saved));

		// Writes malformed content under the same private-file mechanism the loader reads from.
		// Loading it must leave the loader in a failed state rather than throw.
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not json".getBytes(StandardCharsets.UTF_8));
		}
		// Reuses the loader that just succeeded, so a later bad load must still report failure.
		loader.load(context, "bad.json");
		assertTrue(loader.isFailed());
	}

	@Test
	public void expandsM3uAndPlsAndSkipsUnreachableList() throws Exception {
		// Port 0 lets the system pick a free port, and the base URL reads it back afterwards.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The -1 entry is expected to become a LIVE_STREAM and the 120 entry a REMOTE_FILE, as the
		// assertion below shows.
		serve(server, "/a.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://localhost:8000/live\n#EXTINF:120,Song\nhttp://localhost:8000/s.mp3\n");
		serve(server, "/b.pls", "[playlist]\nFile1=http://localhost:8000/p.mp3\nTitle1=Piece\nLength1=60\nNumberOfEntries=1\n");
		server.start();
		int closed;
		// Binds a free port and closes it at once, so a request to that port is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String base = "http://localhost:" + server.getAddress().getPort();
		try {
			Playlist p = new Playlist.PlaylistExpander("Audio2/x", null).expand(
					new String[] {"one.mp3", base + "/a.m3u", "http://localhost:" + closed + "/c.m3u", base + "/b.pls"},
					new String[] {"One", "List A", "Gone", "List B"},
					new String[] {"d1", "dA", "dC", "dB"},
					new String[] {"ASSET", "PLAYLIST", "PLAYLIST", "PLAYLIST"}).build();
			// Expects 1 asset, 2 entries from a.m3u, 0 from the unreachable list and 1 from b.pls,
			// giving 4 in all.
			assertEquals(4, p.size());
			assertEquals("one.mp3 ASSET One|http://localhost:8000/live LIVE_STREAM Radio|"
					+ "http://localhost:8000/s.mp3 REMOTE_FILE Song|http://localhost:8000/p.mp3 REMOTE_FILE Piece|",
					line(p, 0) + line(p, 1) + line(p, 2) + line(p, 3));
			// An entry taken from a list carries the list row's description, "dA", not a value
			// parsed from the M3U.
			assertEquals("dA", p.getItem(1).description);
		} finally {
			server.stop(0);
		}
	}

	private static String line(Playlist p, int i) {
		return p.getItem(i).uri + " " + p.getItem(i).type + " " + p.getItem(i).title + "|";
	}

	private static void serve(HttpServer server, String path, String body) {
		// The length passed to sendResponseHeaders makes this a fixed-length response. Closing the
		// exchange ends it.
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() {
		Playlist p = fixed("a", "b", "c");
		// Uses the default repeat mode at the last index. A track that ends there stops playback,
		// while a manual skip wraps to the start.
		p.setCurrentIndex(2);
		p.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(-1, p.getCurrentIndex()); // OFF: ends after the last track
		p.setCurrentIndex(2);
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex()); // a skip wraps
		// Going back from index 0 wraps to the last index, 2.
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		// ONE_TRACK replays index 2 when it ends, but a manual skip still moves on and wraps to 0.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(2, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());

		// ALL_TRACKS wraps to 0 when the last track ends, unlike the default mode above.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		p.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(0, p.getCurrentIndex());

		// With 20 tracks, a shuffled order that happens to match the sequential one is very
		// unlikely.
		String[] uris = new String[20];
		for (int i = 0; i < uris.length; i++)
			uris[i] = "t" + i;
		Playlist shuffled = fixed(uris);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;	// by field: the first next makes a play order
		shuffled.setCurrentIndex(3);
		List<String> played = new ArrayList<>();
		// Records the current track and then advances, 20 times. That is 20 records and 20 steps,
		// so the loop ends on the track it started from.
		for (int i = 0; i < 20; i++, shuffled.next(Playlist.AdvanceReason.MANUAL))
			played.add(shuffled.getCurrentItem().uri);
		// 20 distinct uris show that one round of the shuffle plays each track exactly once.
		assertEquals(20, new HashSet<>(played).size());
		assertEquals("t3", shuffled.getCurrentItem().uri);	// a whole round of the play order
		// Compares the first 17 tracks played with t3 to t19 in row order. They must differ, so
		// the order really is shuffled.
		assertNotEquals(Arrays.asList(uris).subList(3, 20), played.subList(0, 17));
		// Going back from the start of a new round returns to the last track of the previous
		// round.
		shuffled.previous();
		assertEquals(played.get(19), shuffled.getCurrentItem().uri);
		assertEquals("t4", shuffled.getItem(4).uri);	// the rows keep their order
	}
}

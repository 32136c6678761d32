package com.belrelix.smhamobeka;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with the current track, the play order and the play modes. Shared
 * between the screen, its playlist manager and AudioService, so reads and writes are synchronized.
 * Identity (equals) is object identity; matches() tells whether two objects are the same list.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	/** MANUAL: the user skipped. TRACK_ENDED: the player finished the track. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** Storage key "AudioNN/playlist_…", kept through save, load and expansion. */
	public String id;
	public String name;
	/** Asset folder of the ASSET items: the part of id before its last '/'. */
	public String folder = "";
	public String ownerClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String description;
	public String author;
	public String artwork;
	public String category;

	private final List<AudioItem> items = new ArrayList<>();
	/** Item indexes in the shuffled play order, or null before shuffle(); the items keep their order. */
	private List<Integer> playOrder;
	private int currentIndex = -1;

	/**
	 * True if the track arrays hold an entry that must be fetched (a remote list), so the list is
	 * expanded by the screen's playlist manager and saved, instead of built from the arrays.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		for (String type : context.getResources().getStringArray(typesRes))
			if (AudioItem.Type.valueOf(type) == AudioItem.Type.PLAYLIST)
				return true;
		return false;
	}

	/** Nothing to prepare: every Playlist is complete once built. */
	public static void ensureInitialized() {
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public synchronized boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public synchronized boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public synchronized String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public synchronized int indexOf(AudioItem item) {
		int index = items.indexOf(item);
		return index != -1 || item == null ? index : indexOfUri(item.uri);
	}

	public synchronized int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/** The same logical list (same id), whatever object holds it. */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public synchronized boolean hasSameOrder(Playlist other) {
		if (other == this)
			return true;
		if (other == null || other.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!AudioItem.areSame(items.get(orderedIndex(i)), other.getItem(other.orderedIndex(i))))
				return false;
		return true;
	}

	/** The index of the item at a position of the play order: the shuffled one under SHUFFLE, else the rows'. */
	private synchronized int orderedIndex(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE && playOrder != null ? playOrder.get(position) : position;
	}

	/** Makes a new random play order; the items, and so the rows and the current index, keep theirs. */
	public synchronized void shuffle() {
		playOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			playOrder.add(i);
		Collections.shuffle(playOrder);
	}

	/** Where the current item stands in play order; under SHUFFLE, a list with no play order gets one. */
	private int playPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return currentIndex;
		if (playOrder == null)
			shuffle();
		return playOrder.indexOf(currentIndex);
	}

	/** Goes to the track before the current one in play order, from the first to the last. */
	public synchronized void previous() {
		if (!items.isEmpty()) {
			int position = playPosition();
			currentIndex = orderedIndex(position <= 0 ? items.size() - 1 : position - 1);
		}
	}

	/**
	 * Goes to the next track in play order. At a track's end, ONE_TRACK stays on it and OFF ends
	 * after the last track (current index -1). A MANUAL skip always moves, wrapping to the first.
	 */
	public synchronized void next(AdvanceReason reason) {
		if (items.isEmpty())
			return;
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
			return;
		int position = playPosition();
		if (position + 1 < items.size())
			currentIndex = orderedIndex(position + 1);
		else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = orderedIndex(0);
		else
			currentIndex = -1;
	}

	/**
	 * Builds a Playlist: from the four parallel track arrays (fromResources), or from them with
	 * each remote M3U or PLS list replaced by its entries (expand, which fetches over HTTP and
	 * can be cancelled from another thread). A bare expander builds an empty seed list.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String path, name, ownerClassName;
		public String description, author, artwork, category;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.path = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int files, int titles, int descs, int types) {
			Resources res = context.getResources();
			String[] fileNames = res.getStringArray(files);
			String[] trackTitles = res.getStringArray(titles);
			String[] trackDescriptions = res.getStringArray(descs);
			String[] trackTypes = res.getStringArray(types);
			for (int i = 0; i < fileNames.length; i++)
				items.add(new AudioItem(fileNames[i], trackTitles[i], trackDescriptions[i], AudioItem.Type.valueOf(trackTypes[i])));
			return this;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
			if (state == State.PENDING)
				state = State.RUNNING;
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
				if (type != AudioItem.Type.PLAYLIST) {
					items.add(new AudioItem(files[i], titles[i], descs[i], type));
					continue;
				}
				try {
					String text = fetch(files[i]);
					if (state == State.RUNNING)
						parseList(text, titles[i], descs[i]);
				} catch (IOException e) {
					// This entry is left out; the rest of the list still builds.
					e.printStackTrace();
				}
			}
			if (state == State.RUNNING)
				state = State.DONE;
			return this;
		}

		private static String fetch(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() / 100 != 2)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
				return out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Adds the entries of an M3U (#EXTINF:length,title before each URL) or a PLS
		 * (FileN=, TitleN=, LengthN=) list. A length of -1 marks a live stream.
		 */
		private void parseList(String text, String listTitle, String listDescription) {
			String[] lines = text.split("\r?\n");
			boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
			String title = null;
			boolean live = false;
			for (String line : lines) {
				line = line.trim();
				if (pls) {
					if (line.toLowerCase().startsWith("file")) {
						String n = line.substring(4, line.indexOf('=') < 0 ? 4 : line.indexOf('='));
						String entryTitle = plsValue(lines, "Title" + n);
						items.add(new AudioItem(line.substring(line.indexOf('=') + 1).trim(),
								entryTitle != null ? entryTitle : listTitle, listDescription,
								"-1".equals(plsValue(lines, "Length" + n))
										? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE));
					}
				} else if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
					title = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					items.add(new AudioItem(line, title != null ? title : listTitle, listDescription,
							live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE));
					title = null;
					live = false;
				}
			}
		}

		private static String plsValue(String[] lines, String key) {
			for (String line : lines)
				if (line.trim().toLowerCase().startsWith(key.toLowerCase() + "="))
					return line.substring(line.indexOf('=') + 1).trim();
			return null;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.name = name;
			playlist.folder = path != null && path.lastIndexOf('/') > 0
					? path.substring(0, path.lastIndexOf('/')) : "";
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * Saves a playlist to, and reads one from, a JSON file in internal storage. Reading is in two
	 * phases: load() reads the file and its save time, toPlaylist() builds the list.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file was saved (epoch ms). */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException if there is no file; bad content leaves the state FAILED. */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.READING;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (FileInputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED)
					out.write(buffer, 0, count);
			} catch (IOException e) {
				if (state != LoaderState.CANCELLED)
					state = LoaderState.FAILED;
				throw e;
			}
			if (state == LoaderState.CANCELLED)
				return;
			try {
				json = new JSONObject(out.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		public Playlist toPlaylist(Context context) {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			p.folder = json.optString("folder", "");
			p.ownerClassName = json.optString("ownerClassName", null);
			p.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
			p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			p.currentIndex = json.optInt("currentIndex", -1);
			JSONArray array = json.optJSONArray("items");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
						o.optString("description", null), AudioItem.Type.valueOf(o.optString("type")));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				p.items.add(item);
			}
			return p;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.WRITING;
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				timestamp = System.currentTimeMillis();
				out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
				state = LoaderState.DONE;
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		private JSONObject toJson() throws JSONException {
			JSONObject o = new JSONObject();
			JSONArray array = new JSONArray();
			synchronized (playlist) {
				o.put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
						.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
						.put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex);
				for (AudioItem item : playlist.items)
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			return o.put("items", array);
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}
	}
}

package com.belrelix.smhamobeka;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type comes from the screen's track_types array, by constant name.
 */
public class AudioItem implements Parcelable {

	/** What a track_files entry is. */
	public enum Type {
		/** A file bundled in the app's assets, relative to Playlist.folder. */
		ASSET,
		/** A file on a web server: streamed, or downloaded into the audio cache. */
		REMOTE_FILE,
		/** A live stream (e.g. Shoutcast): never cached, has a status page. */
		LIVE_STREAM,
		/** A remote M3U or PLS list, replaced by its entries when the playlist is expanded. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.REMOTE_FILE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that is the same as no item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote file that can be downloaded into the cache. */
	public boolean isCacheable() {
		return type == Type.REMOTE_FILE;
	}

	/** Played from a web URL, so the URL is worth sharing. */
	public boolean isRemote() {
		return type != Type.ASSET && uri != null
				&& (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString(), title = in.readString(), description = in.readString();
			AudioItem item = new AudioItem(uri, title, description, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

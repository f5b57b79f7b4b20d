package com.mivorio.dev625086.app610955;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (a remote address or an asset path relative to the
 * playlist's folder), its texts and its type.
 */
public class AudioItem implements Parcelable {
	/** The kinds of entry in a playlist's track-types array. */
	public enum TrackType {
		/** An on-demand track. */
		FILE,
		/** A live stream. */
		STREAM,
		/** The address of an RSS 2.0 feed, expanded into one FILE track per episode. */
		PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	String uri;
	String title;
	String description;
	String artist;
	String album;
	String year;
	TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	boolean isRemote() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	boolean isAsset() {
		return uri != null && !isRemote() && !uri.contains(":") && !uri.startsWith("/");
	}

	boolean isShareable() {
		return isRemote();
	}

	boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
			item.artist = source.readString();
			item.album = source.readString();
			item.year = source.readString();
			String type = source.readString();
			item.type = type == null ? null : TrackType.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

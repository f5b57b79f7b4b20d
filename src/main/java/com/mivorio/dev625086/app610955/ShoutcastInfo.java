package com.mivorio.dev625086.app610955;

/**
 * A stream server's status, the seven values of its SHOUTcast 7.html page. empty() is the one
 * shared instance that stands for "no status": callers compare it by reference.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private final String currentSong;

	ShoutcastInfo(String currentSong) {
		this.currentSong = currentSong;
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getCurrentSong() {
		return currentSong;
	}
}

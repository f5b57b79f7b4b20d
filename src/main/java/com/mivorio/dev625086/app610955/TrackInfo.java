package com.mivorio.dev625086.app610955;

/** A track's tags as read from the file; any of them may be null. */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}

package com.mivorio.dev625086.app610955;

/** How the user prefers to play a podcast. */
public enum PlayerType {
	STREAM
}

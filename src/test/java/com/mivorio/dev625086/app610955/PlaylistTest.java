/*
 * Checks how Playlist moves through its tracks under the repeat and shuffle modes, and that a
 * playlist survives a round trip through PlaylistLoader's saved file and an AudioItem one through
 * a Parcel. The helper builds lists whose URIs, titles and descriptions are all "track" plus the
 * index, so an index can be read off a URI.
 */
package com.mivorio.dev625086.app610955;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The play order and the saved playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(int size) {
		String[] uris = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			uris[i] = "track" + i;
			types[i] = "FILE";
		}
		return new Playlist.PlaylistBuilder("id", "name").addTracks(uris, uris, uris, types).build();
	}

	@Test
	public void movesStopAtTheEndsUnlessAllTracksRepeat() {
		Playlist list = playlist(3);
		// At the first track, previous stays at index 0.
		list.previous();
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(0, list.getCurrentIndex());
		list.next(Playlist.PlaylistTrigger.MANUAL);
		list.next(Playlist.PlaylistTrigger.MANUAL);
		// After two moves the list is at index 2; ONE_TRACK keeps a manual next there.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.next(Playlist.PlaylistTrigger.MANUAL);
		assertEquals(2, list.getCurrentIndex());
		// ALL_TRACKS wraps next from 2 to 0, and previous from 0 back to 2.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.next(Playlist.PlaylistTrigger.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void shuffledMovesVisitEveryTrackOnceInANewOrderAndKeepTheList() {
		Playlist list = playlist(10);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		List<Integer> visited = new ArrayList<Integer>();
		List<Integer> sequential = new ArrayList<Integer>();
		for (int i = 0; i < 10; i++) {
			list.next(Playlist.PlaylistTrigger.MANUAL);
			visited.add(list.getCurrentIndex());
			sequential.add(i);
			// Shuffling changes only the play order; the item at each index keeps its URI.
			assertEquals("track" + i, list.getItemUri(i));
		}
		assertEquals(10, new HashSet<Integer>(visited).size());
		assertNotEquals(sequential, visited);
		// Past the last track in shuffled order, next stays where it is.
		list.next(Playlist.PlaylistTrigger.MANUAL);
		assertEquals(visited.get(9).intValue(), list.getCurrentIndex());
		// previous follows the shuffled order back, not the index order.
		list.previous();
		assertEquals(visited.get(8).intValue(), list.getCurrentIndex());
	}

	@Test
	public void aSavedListComesBackWholeAndAFileThatIsNoListFails() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Playlist list = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {"http://host/a.mp3", "http://host/live"},
				new String[] {"A", "Live"}, new String[] {"a", "live"}, new String[] {"file", " stream "}).build();
		list.author = "Author";
		AudioItem item = list.getItem(0);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "2001";
		new Playlist.PlaylistLoader(list).save(app, "list.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "list.json");
		// The saved file's timestamp is the save time, within a minute.
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
		Playlist back = loader.createPlaylist(app);
		assertEquals("id name Author 2", back.id + " " + back.name + " " + back.author + " " + back.size());
		assertTrue(back.getItem(1).type.isLiveStream());
		Parcel parcel = Parcel.obtain();
		back.getItem(0).writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts at the first written value.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals("http://host/a.mp3 A a Artist Album 2001 FILE",
				copy.uri + " " + copy.title + " " + copy.description + " " + copy.artist + " " + copy.album + " " + copy.year + " " + copy.type);

		try (OutputStream out = app.openFileOutput("other.json", 0)) {
			// Valid JSON with no playlist in it loads without throwing but marks the loader
			// failed.
			out.write("{\"timestamp\": 1}".getBytes("UTF-8"));
		}
		loader = new Playlist.PlaylistLoader();
		loader.load(app, "other.json");
		assertTrue(loader.hasFailed());
		try {
			new Playlist.PlaylistLoader().load(app, "missing.json");
			// Reached only if no exception was thrown, and then fails the test.
			assertFalse("no FileNotFoundException", true);
		} catch (FileNotFoundException expected) {
		}
	}
}

/*
 * Robolectric tests of Audio278356_PlaylistManager's jobs: expanding the bundled resource arrays
 * into a playlist, saving it to a file, loading it back, and the stored status that each outcome
 * leaves. The manager is built once per test and its onHandleIntent is called directly, so each
 * job finishes before the next line. Outcomes are read from the last broadcast's action and from
 * getStatus. Because the current playlist is static, it is cleared before each test.
 */
package com.bravenix.batak.romantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Every extra the manager reads shares this prefix.
	 */
	private static final String EXTRA = "com.bravenix.batak.romantis.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built with create() but never started. Jobs go straight to onHandleIntent.
	 */
	private final Audio278356_PlaylistManager manager = Robolectric.buildService(Audio278356_PlaylistManager.class).create().get();

	@Before
	public void noCurrentPlaylist() {
		Audio278356_PlaylistManager.setCurrentPlaylist(null);
	}

	private static Intent intent(final String action, final String filename) {
		Intent intent = new Intent("com.bravenix.batak.romantis.Audio278356.PlaylistManager.action." + action);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private void expandAndSave() {
		// An empty playlist named "id" and "name" is made current first; EXPAND fills it from the
		// four resource arrays.
		Audio278356_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
		Intent expand = intent("EXPAND", "list.dat");
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		// With this flag the expand also saves to list.dat, so a test sees both an expand
		// broadcast and a save broadcast.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		manager.onHandleIntent(expand);
	}

	private String lastBroadcast() {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		String action = intents.get(intents.size() - 1).getAction();
		// Only the last part of the action is kept. For example, "...broadcast.PLAYLIST_SAVED"
		// gives "PLAYLIST_SAVED".
		return action.substring(action.lastIndexOf('.') + 1);
	}

	private static void assertBundledTracks(final Playlist playlist) {
		// Index 1 is the second bundled track, so its title, asset name and type show that the
		// arrays were read in step.
		assertEquals(2, playlist.tracks.size());
		assertEquals("Tone E", playlist.tracks.get(1).title);
		assertEquals("tone_e.wav", playlist.tracks.get(1).fileName);
		assertEquals("asset", playlist.tracks.get(1).trackType);
	}

	@Test
	public void expandSavesAndLoadGivesTheSameTracks() {
		expandAndSave();
		assertEquals("PLAYLIST_SAVED", lastBroadcast());
		// The expand broadcast comes first and the save broadcast last, in that order.
		assertEquals("com.bravenix.batak.romantis.Audio278356.PlaylistManager.broadcast.PLAYLIST_EXPANDED", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertBundledTracks(Audio278356_PlaylistManager.getCurrentPlaylist());

		// Clearing the static playlist makes the manager's LOAD read the file rather than keep
		// what expand left.
		Audio278356_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent("LOAD", "list.dat"));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		assertEquals(PlaylistStatus.FRESH, Audio278356_PlaylistManager.getStatus(app));
		assertBundledTracks(Audio278356_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void staleOrMissingFileIsNotLoaded() throws Exception {
		expandAndSave();
		// The 5 ms sleep makes the saved file older than the 1 ms maximum age, so the load reports
		// STALE.
		Thread.sleep(5);
		Intent load = intent("LOAD", "list.dat");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
		manager.onHandleIntent(load);
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		assertEquals(PlaylistStatus.STALE, Audio278356_PlaylistManager.getStatus(app));

		// A file that was never written reports NOT_FOUND. Both stale and missing files broadcast
		// PLAYLIST_NOT_LOADED.
		manager.onHandleIntent(intent("LOAD", "missing.dat"));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio278356_PlaylistManager.getStatus(app));
	}

	@Test
	public void failedJobsBroadcastError() {
		// SAVE with no file name and no current playlist ends in ERROR_SAVING.
		manager.onHandleIntent(intent("SAVE", null));
		assertEquals("ERROR", lastBroadcast());
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio278356_PlaylistManager.getStatus(app));

		// EXPAND without the four resource id extras ends in ERROR_EXPANDING.
		manager.onHandleIntent(intent("EXPAND", "list.dat"));
		assertEquals("ERROR", lastBroadcast());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio278356_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadAfterCancelIsCancelled() {
		expandAndSave();
		Audio278356_PlaylistManager.setCurrentPlaylist(null);
		// The cancel goes through onStartCommand, not onHandleIntent. The LOAD handled after it
		// ends CANCELLED_LOADING, with an ERROR broadcast and no playlist.
		manager.onStartCommand(intent("CANCEL", null), 0, 1);
		manager.onHandleIntent(intent("LOAD", "list.dat"));
		assertEquals("ERROR", lastBroadcast());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio278356_PlaylistManager.getStatus(app));
		assertNull(Audio278356_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadingAndSavingFollowTheStoredStatus() {
		// Each row gives a stored status, then the expected isLoading and isSaving. EXPANDING
		// counts as both, LOADING and SAVING only as their own, and FRESH as neither.
		String[][] cases = {{"EXPANDING", "true", "true"}, {"LOADING", "true", "false"}, {"SAVING", "false", "true"}, {"FRESH", "false", "false"}};
		for (String[] c : cases) {
			// The status is written straight into the manager's preferences under "STATUS". commit
			// makes it visible before the checks read it.
			app.getSharedPreferences("com.bravenix.batak.romantis.Audio278356.PlaylistManager", 0).edit().putString("STATUS", c[0]).commit();
			// The status string is the assert message, so a failure names its row.
			assertEquals(c[0], Boolean.parseBoolean(c[1]), Audio278356_PlaylistManager.isLoading(app));
			assertEquals(c[0], Boolean.parseBoolean(c[2]), Audio278356_PlaylistManager.isSaving(app));
		}
	}
}

/*
 * Robolectric tests of the Audio278356 screen: building the bundled playlist, playing a tapped
 * track and showing a long-pressed track's tags. Each test builds the activity and then lets
 * ServiceHost run the service jobs it started, so playlist and cache work finish before the
 * asserts. Bundled assets reach the player as the data source TRACK. Remote tracks come from a
 * loopback HTTP server through the audio cache service. The playlist lives in a static field that
 * setUp clears, so each test starts without one.
 */
package com.bravenix.batak.romantis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio278356Test {

	/**
	 * Every asset opened through a file descriptor reaches the player and the metadata retriever
	 * under this one data source, because of the transform set in setUp.
	 */
	private static final DataSource TRACK = DataSource.toDataSource("track");

	private final ServiceHost host = new ServiceHost();
	private HttpServer server;
	private ActivityController<Audio278356> screen;

	@Before
	public void setUp() throws Exception {
		// The current playlist is static and outlives a test, so it is cleared to make the screen
		// load or expand a list of its own.
		Audio278356_PlaylistManager.setCurrentPlaylist(null);
		// The file descriptor transform maps every asset, whatever its offset, to "track". Shadow
		// metadata and TRACK comparisons then hold for each bundled file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "track");
		// Every data source gets a 1000 ms duration and no preparation delay, so a prepared track
		// can start playing at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(1000, 0));
		// AsyncTasks run on the calling thread, so their results are in place when runAll or a tap
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = ServiceHost.startServer();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Audio278356 start() throws Exception {
		// setup() takes the activity through create, start and resume. runAll then runs the
		// playlist and cache jobs those steps started, and any jobs those jobs start.
		screen = Robolectric.buildActivity(Audio278356.class).setup();
		host.runAll();
		return screen.get();
	}

	/** The activity's playlist with a third track. */
	private Audio278356 startWith(final String fileName, final String trackType) throws Exception {
		Audio278356 audio = start();
		// The two bundled tracks take positions 0 and 1, so the added track is at position 2.
		Audio278356_PlaylistManager.getCurrentPlaylist().tracks.add(new AudioItem("Third", fileName, "", trackType));
		return audio;
	}

	private Audio278356 tapThird(final String fileName, final String trackType) throws Exception {
		Audio278356 audio = startWith(fileName, trackType);
		// Position and id are both 2, the added track. runAll lets a remote load finish through
		// the cache service.
		audio.getListView().performItemClick(null, 2, 2);
		host.runAll();
		return audio;
	}

	private static void longPress(final Audio278356 audio, final int position) {
		ListView list = audio.getListView();
		// The long-click listener is called directly. Idling the main looper then lets the tag
		// reading finish and show its dialog or toast.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf(getMainLooper()).idle();
	}

	private static String trackInfo() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void assertBundledTitles(final Audio278356 audio, final PlaylistStatus status) {
		ListAdapter titles = audio.getListAdapter();
		assertEquals(2, titles.getCount());
		assertEquals("Tone A", titles.getItem(0));
		assertEquals("Tone E", titles.getItem(1));
		assertEquals(status, Audio278356_PlaylistManager.getStatus(audio));
	}

	@Test
	public void firstStartExpandsBundledTracksAndSecondLoadsThem() throws Exception {
		// With no saved list, the first start expands the bundled arrays and saves them, which
		// ends in SAVED. Clearing the static playlist makes the second start read that saved file,
		// which ends in FRESH.
		assertBundledTitles(start(), PlaylistStatus.SAVED);

		Audio278356_PlaylistManager.setCurrentPlaylist(null);
		assertBundledTitles(start(), PlaylistStatus.FRESH);
	}

	@Test
	public void tapPlaysTheTrack() throws Exception {
		Audio278356 audio = start();
		// No runAll is needed here: an asset track loads without the cache service, and
		// preparation has no delay.
		audio.getListView().performItemClick(null, 0, 0);

		assertTrue(audio.mediaPlayer.isPlaying());
		assertEquals(TRACK, shadowOf(audio.mediaPlayer).getDataSource());
		assertEquals("Tone A", audio.getTitle());
	}

	@Test
	public void tapOnMissingAssetSetsErrorAndPlaysNothing() throws Exception {
		Audio278356 audio = tapThird("gone.wav", "asset");

		// The missing asset gives an IOException inside TrackLoader, so an error message is set
		// and the player is never given a source and stays IDLE.
		assertNotNull(audio.errorMessage);
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(audio.mediaPlayer).getState());
	}

	@Test
	public void tapOnRemoteTrackPlaysItThroughTheCache() throws Exception {
		String uri = ServiceHost.uri(server, "/tone.wav");
		Audio278356 audio = tapThird(uri, "url");

		// The path comes from the cache's own index for the URL, and the player must have been
		// given that same file.
		String path = host.service(AudioCacheService.class).getFilePath(uri);
		assertArrayEquals(ServiceHost.TONE, Files.readAllBytes(Paths.get(path)));
		assertEquals(DataSource.toDataSource(path), shadowOf(audio.mediaPlayer).getDataSource());
		assertTrue(audio.mediaPlayer.isPlaying());
		assertEquals("Third", audio.getTitle());
	}

	@Test
	public void cacheIndexOutlivesTheScreen() throws Exception {
		String uri = ServiceHost.uri(server, "/tone.wav");
		tapThird(uri, "url");
		// Destroying the screen may start jobs, such as writing the cache index, and runAll lets
		// them finish.
		screen.destroy();
		host.runAll();

		// A new ServiceHost keeps no service instances, so the cache service it creates knows the
		// URL only through what the first screen's jobs stored.
		ServiceHost next = new ServiceHost();
		Robolectric.buildActivity(Audio278356.class).setup();
		next.runAll();
		assertTrue(next.service(AudioCacheService.class).isCached(uri));
	}

	@Test
	public void remoteTrackThatFailsSetsTheDownloadersMessage() throws Exception {
		String uri = ServiceHost.uri(server, "/missing");
		Audio278356 audio = tapThird(uri, "url");

		// The downloader's message for a 404 answer, status text and URL, reaches the screen
		// unchanged through TrackLoader's onError.
		assertEquals("HTTP 404 Not Found: " + uri, audio.errorMessage);
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(audio.mediaPlayer).getState());
	}

	@Test
	public void longPressShowsTrackInfo() throws Exception {
		// Tags are registered against TRACK because every bundled asset reaches the retriever
		// under that data source.
		ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
		Audio278356 audio = start();
		longPress(audio, 0);

		// Comment has no tag registered, so its line stays empty. File shows the asset name rather
		// than a path.
		assertEquals("Title: Tone A\nArtist: Artist\nAlbum: Album\nGenre: Genre\nComment: \nFile: tone_a.wav", trackInfo());
		assertTrue(audio.trackInfoReady);
	}

	@Test
	public void unreadableTagsShowTitleAndFileAlone() throws Exception {
		// The retriever throws for every asset here. The dialog still appears, with title and file
		// filled and the tag lines empty.
		ShadowMediaMetadataRetriever.addException(TRACK, new IllegalArgumentException());
		longPress(start(), 1);

		assertEquals("Title: Tone E\nArtist: \nAlbum: \nGenre: \nComment: \nFile: tone_e.wav", trackInfo());
	}

	@Test
	public void missingAssetShowsToast() throws Exception {
		// A missing asset cannot be opened for reading, so a toast is shown instead of the dialog.
		longPress(startWith("gone.wav", "asset"), 2);

		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}

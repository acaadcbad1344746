package com.bravenix.batak.romantis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;
import android.widget.ListView;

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

	private static final DataSource TRACK = DataSource.toDataSource("track");

	private final ServiceHost host = new ServiceHost();

	@Before
	public void setUp() {
		Audio278356_PlaylistManager.setCurrentPlaylist(null);
		DataSource.setFileDescriptorTransform((fd, offset) -> "track");
		ShadowMediaPlayer.addMediaInfo(TRACK, new MediaInfo(1000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private Audio278356 start() throws Exception {
		ActivityController<Audio278356> controller = Robolectric.buildActivity(Audio278356.class).setup();
		host.runAll();
		return controller.get();
	}

	/** The activity's playlist with a third track, whose asset is missing. */
	private Audio278356 startWithMissingAsset() throws Exception {
		Audio278356 audio = start();
		Audio278356_PlaylistManager.getCurrentPlaylist().tracks.add(new AudioItem("Gone", "gone.wav", "", "asset"));
		return audio;
	}

	private static void longPress(final Audio278356 audio, final int position) {
		ListView list = audio.getListView();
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
		assertBundledTitles(start(), PlaylistStatus.SAVED);

		Audio278356_PlaylistManager.setCurrentPlaylist(null);
		assertBundledTitles(start(), PlaylistStatus.FRESH);
	}

	@Test
	public void tapPlaysTheTrack() throws Exception {
		Audio278356 audio = start();
		audio.getListView().performItemClick(null, 0, 0);

		assertTrue(audio.mediaPlayer.isPlaying());
		assertEquals(TRACK, shadowOf(audio.mediaPlayer).getDataSource());
		assertEquals("Tone A", audio.getTitle());
	}

	@Test
	public void tapOnMissingAssetSetsErrorAndPlaysNothing() throws Exception {
		Audio278356 audio = startWithMissingAsset();
		audio.getListView().performItemClick(null, 2, 2);

		assertNotNull(audio.errorMessage);
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(audio.mediaPlayer).getState());
	}

	@Test
	public void longPressShowsTrackInfo() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
		Audio278356 audio = start();
		longPress(audio, 0);

		assertEquals("Title: Tone A\nArtist: Artist\nAlbum: Album\nGenre: Genre\nComment: \nFile: tone_a.wav", trackInfo());
		assertTrue(audio.trackInfoReady);
	}

	@Test
	public void unreadableTagsShowTitleAndFileAlone() throws Exception {
		ShadowMediaMetadataRetriever.addException(TRACK, new IllegalArgumentException());
		longPress(start(), 1);

		assertEquals("Title: Tone E\nArtist: \nAlbum: \nGenre: \nComment: \nFile: tone_e.wav", trackInfo());
	}

	@Test
	public void missingAssetShowsToast() throws Exception {
		longPress(startWithMissingAsset(), 2);

		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}

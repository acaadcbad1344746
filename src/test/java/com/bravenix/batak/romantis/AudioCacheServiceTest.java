/*
 * Robolectric tests of AudioCacheService: its in-memory index, downloads, deletes, and saving and
 * loading the index file. Jobs are sent as start intents through the application and then run by
 * ServiceHost, which keeps one service instance so index changes made by one job are seen by the
 * next. Results are checked both on the service and in the broadcasts recorded by the application.
 * A loopback HTTP server supplies an audio answer, a web page and 404s.
 */
package com.bravenix.batak.romantis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bravenix.batak.romantis.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = ServiceHost.startServer();
		// AsyncTasks run inline, so a download has finished when runAll returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * The intent is only recorded by the shadow application. Nothing runs until the ServiceHost
	 * takes it from the queue.
	 */
	private void start(final String action, final String fromUri) {
		Intent intent = new Intent(app, AudioCacheService.class);
		intent.setAction("com.bravenix.batak.romantis.AudioCache.action." + action);
		intent.putExtra("com.bravenix.batak.romantis.extra.FROM_URI", fromUri);
		app.startService(intent);
	}

	/**
	 * The same instance the jobs ran in, so its index shows their effects.
	 */
	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	/**
	 * All recorded broadcasts are scanned and the last one with the action wins. The result is
	 * null if no such broadcast was sent.
	 */
	private Intent lastBroadcast(final String name) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (("com.bravenix.batak.romantis.AudioCache.broadcast." + name).equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	@Test
	public void boundServiceSetsEntriesAndReportsStatusChanges() {
		// This service is built and bound on its own, outside ServiceHost, to check the binder
		// route.
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent());
		AudioCacheService service = binder.getService();
		List<String> heard = new ArrayList<>();
		service.setCacheListener((fromUri, status) -> heard.add(fromUri + " " + status));

		service.setFilePath("a", "/cache/a");
		service.setComplete("a", true);
		service.setProgressAndStatus("b", 40, CacheStatus.DOWNLOADING);
		// The listener and broadcast are asserted only after idling the main looper.
		shadowOf(getMainLooper()).idle();

		assertTrue(service.isCached("a"));
		assertEquals("/cache/a", service.getFilePath("a"));
		assertFalse(service.isCached("b"));
		assertEquals(40, service.getCacheItem("b").progress);
		assertEquals(CacheStatus.DOWNLOADING, service.getStatus("b"));
		// A URL never seen reports NONE, and its path is the empty string rather than null.
		assertEquals(CacheStatus.NONE, service.getStatus("c"));
		assertEquals("", service.getFilePath("c"));
		// Only setProgressAndStatus reached the listener. setFilePath and setComplete for "a"
		// produced no status report.
		assertEquals(List.of("b DOWNLOADING"), heard);
		Intent change = lastBroadcast("STATUS_CHANGE");
		assertEquals("DOWNLOADING", change.getStringExtra("com.bravenix.batak.romantis.extra.STATUS"));
		// The status broadcast names the URL under the FILE extra, not FROM_URI.
		assertEquals("b", change.getStringExtra("com.bravenix.batak.romantis.extra.FILE"));
	}

	@Test
	public void downloadCachesTheFileThenAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception {
		String uri = ServiceHost.uri(server, "/tone.wav");
		start("DOWNLOAD", uri);
		host.runAll();

		File file = new File(cache().getFilePath(uri));
		assertArrayEquals(ServiceHost.TONE, Files.readAllBytes(file.toPath()));
		assertTrue(cache().isCached(uri));
		assertEquals(uri, lastBroadcast("DOWNLOADED").getStringExtra("com.bravenix.batak.romantis.extra.FROM_URI"));

		// The second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE.
		start("DOWNLOAD", uri);
		host.runAll();
		assertNotNull(lastBroadcast("ALREADY_IN_CACHE"));

		start("DELETE", uri);
		host.runAll();
		assertFalse(file.exists());
		assertFalse(cache().isCached(uri));
		assertEquals(uri, lastBroadcast("DELETED").getStringExtra("com.bravenix.batak.romantis.extra.FROM_URI"));
	}

	@Test
	public void webPageAnswerEndsInError() throws Exception {
		// The server answers /page with text/html, which the download rejects.
		String uri = ServiceHost.uri(server, "/page");
		start("DOWNLOAD", uri);
		host.runAll();

		assertEquals(CacheStatus.ERROR, cache().getStatus(uri));
		// A rejected download leaves no file behind at the path the index gives.
		assertFalse(new File(cache().getFilePath(uri)).exists());
		assertNotNull(lastBroadcast("ERROR"));
		assertNull(lastBroadcast("DOWNLOADED"));
	}

	@Test
	public void deleteOfVanishedFileMarksEntryReadyWithoutDeleted() throws Exception {
		// The entry claims to be complete, but its file under the cache directory does not exist.
		cache().setFilePath("a", new File(app.getCacheDir(), "gone").getPath());
		cache().setComplete("a", true);
		start("DELETE", "a");
		host.runAll();

		assertFalse(cache().isCached("a"));
		// Deleting an entry whose file is already gone clears its cached flag, leaves it READY and
		// sends no DELETED broadcast.
		assertEquals(CacheStatus.READY, cache().getStatus("a"));
		assertNull(lastBroadcast("DELETED"));
	}

	@Test
	public void savedIndexLoadsIntoFreshService() throws Exception {
		cache().setFilePath("a", "/cache/a");
		cache().setComplete("a", true);
		// An entry that is cancelled partway, with its progress, must also come back from the
		// saved index.
		cache().setProgressAndStatus("b", 30, CacheStatus.CANCELLED);
		// Saving and loading the index take no URL, so FROM_URI is null.
		start("SAVE_CACHE", null);
		host.runAll();
		assertNotNull(lastBroadcast("SAVED"));

		// A fresh ServiceHost creates a new service instance, so what it knows must come from the
		// saved file.
		ServiceHost fresh = new ServiceHost();
		start("LOAD_CACHE", null);
		fresh.runAll();
		AudioCacheService loaded = fresh.service(AudioCacheService.class);
		assertTrue(loaded.isCached("a"));
		assertEquals("/cache/a", loaded.getFilePath("a"));
		assertEquals(30, loaded.getCacheItem("b").progress);
		assertEquals(CacheStatus.CANCELLED, loaded.getStatus("b"));
		assertNotNull(lastBroadcast("LOADED"));
	}

	@Test
	public void loadWaitsForRunningSave() throws Exception {
		// Both commands are queued before either runs.
		start("SAVE_CACHE", null);
		start("LOAD_CACHE", null);
		// The two runNext calls handle the cache service's SAVE_CACHE and LOAD_CACHE commands. The
		// save starts AudioCacheSaver; the load starts nothing while that save is pending.
		host.runNext();
		host.runNext();

		Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertNull(shadowOf(app).peekNextStartedService());
		// run is used because getNextStartedService has already taken the save intent off the
		// queue. Finishing the save is what lets the queued load start AudioCacheLoader.
		host.run(save);
		assertEquals(AudioCacheLoader.class.getName(), host.runNext().getComponent().getClassName());
		assertNotNull(lastBroadcast("LOADED"));
	}

	@Test
	public void loadOfMissingFileEndsInError() throws Exception {
		// No index has been saved in this test, so loading finds no file.
		start("LOAD_CACHE", null);
		host.runAll();

		assertNotNull(lastBroadcast("ERROR"));
		assertNull(lastBroadcast("LOADED"));
	}
}

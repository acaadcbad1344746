/*
 * Tracks audio files cached from remote URIs and runs their download, deletion and the saving and
 * loading of the whole cache table, all from an Android service. Queries and item updates go to a
 * CacheStore, an AudioCacheMap by default, and fall back to empty results once the store is null.
 * Downloads, saves and loads are handed to other services by intent. Their replies arrive as
 * broadcasts at the three inner receivers that onCreate registers; the receivers update item state
 * and rebroadcast under AudioCache action names. The saving and loading fields track the run in
 * flight, and a load asked for during a save waits until the saver replies.
 */
package com.bravenix.batak.romantis;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.bravenix.batak.romantis.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	private final Handler handler = new Handler();
	/**
	 * Replaced as a whole when a load succeeds and set to null in onDestroy, so every delegating
	 * method checks it first.
	 */
	CacheStore cacheStore;
	/**
	 * Outside listener that gets each status change after the STATUS_CHANGE broadcast for it has
	 * gone out.
	 */
	private CacheStoreListener cacheListener;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * True from the start of a save until the saver's reply for savingFileName arrives; loadCache
	 * defers any load while it is set.
	 */
	private boolean saving;
	private String savingFileName;
	/**
	 * File name of the last successful load; onDestroy saves back to it, and while it stays empty
	 * saveCache returns at once, so nothing is saved.
	 */
	String loadedFileName = "";

	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	private String loadingFileName;
	/**
	 * Load request held back by a running save; an empty value means no load is waiting.
	 */
	String pendingLoadFileName = "";

	/**
	 * A map is created here so calls made before onCreate still reach a store; onCreate replaces
	 * it only when it is null or AudioCacheMap.EMPTY.
	 */
	public AudioCacheService() {
		super();
		cacheStore = new AudioCacheMap();
	}

	/**
	 * With no store this answers CacheItem.empty() instead of null, and the other getters below
	 * answer "", false or NONE in the same way.
	 */
	@Override
	public final CacheItem getCacheItem(final String fromUri) {
		if (cacheStore != null) {
			return cacheStore.getCacheItem(fromUri);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final String getCacheDirectory() {
		if (cacheStore != null) {
			return cacheStore.getCacheDirectory();
		} else {
			return "";
		}
	}

	@Override
	public final void setCacheListener(final CacheStore.CacheStoreListener cacheListener) {
		this.cacheListener = cacheListener;
	}

	@Override
	public final void setProgress(final String fromUri, final int progress) {
		if (cacheStore != null) {
			cacheStore.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(final String fromUri, final int progress, final CacheStatus status) {
		if (cacheStore != null) {
			cacheStore.setProgressAndStatus(fromUri, progress, status);
		}
	}

	@Override
	public final void setStatus(final String fromUri, final CacheStatus status) {
		if (cacheStore != null) {
			cacheStore.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setFilePath(final String fromUri, final String toPath) {
		if (cacheStore != null) {
			cacheStore.setFilePath(fromUri, toPath);
		}
	}

	@Override
	public final void setComplete(final String fromUri, final boolean isComplete) {
		if (cacheStore != null) {
			cacheStore.setComplete(fromUri, isComplete);
		}
	}

	/**
	 * Returns false for a null or empty URI, a missing store, or no connectivity. Returns true
	 * either when a cached file already exists or when a download service has been started. The
	 * result of the download itself comes later as a broadcast.
	 */
	public final boolean downloadAudio(final String fromUri, final boolean overwrite, final boolean autoplay) {
		if ((cacheStore == null) || (fromUri == null) || (fromUri.length() <= 0)) {
			return false;
		}

		// A cached entry whose file is gone from disk falls through and is downloaded again.
		// Overwrite skips this check entirely.
		if (!overwrite && cacheStore.isCached(fromUri)) {
			String toPath = cacheStore.getFilePath(fromUri);
			if (new File(toPath).exists()) {
				cacheStore.setStatus(fromUri, CacheStatus.READY);

				Intent complete = new Intent();
				complete.setAction("com.bravenix.batak.romantis.AudioCache.broadcast.ALREADY_IN_CACHE");
				complete.addCategory(Intent.CATEGORY_DEFAULT);
				complete.putExtra("com.bravenix.batak.romantis.extra.FROM_URI", fromUri);
				complete.putExtra("com.bravenix.batak.romantis.extra.TO_PATH", toPath);
				complete.putExtra("com.bravenix.batak.romantis.extra.AUTOPLAY", autoplay);
				sendBroadcast(complete);

				return true;
			}
		}

		// Connectivity is tested only after the cache check, so a file already on disk is still
		// reported with no network.
		if (!ConnectivityChecker.isAvailable()) {
			return false;
		}

		// The item is marked QUEUED before the downloader starts, so the DOWNLOADING broadcast
		// that FileDownloaderReceiver handles later finds the item through hasItem.
		cacheStore.setStatus(fromUri, CacheStatus.QUEUED);

		new File(cacheStore.getCacheDirectory()).mkdirs();
		String toPath = cacheStore.generateFilePath(fromUri);
		cacheStore.setFilePath(fromUri, toPath);

		Intent download = new Intent(this, FileDownloader.class);
		download.putExtra("com.bravenix.batak.romantis.extra.FROM_URI", fromUri);
		download.putExtra("com.bravenix.batak.romantis.extra.TO_PATH", cacheStore.getFilePath(fromUri));
		download.putExtra("com.bravenix.batak.romantis.extra.ACCEPT_HEADER", "audio/*");
		download.putExtra("com.bravenix.batak.romantis.extra.AUTOPLAY", autoplay);
		// The overwrite argument only decides whether the cache check above is skipped; the
		// downloader is always given false here.
		download.putExtra("com.bravenix.batak.romantis.extra.OVERWRITE", false);

		// text/html is listed so the downloader can refuse an HTML page served where audio was
		// expected.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		download.putStringArrayListExtra("com.bravenix.batak.romantis.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		startService(download);

		return true;
	}

	/**
	 * Returns false only for bad input, a missing store or an uncached URI. Otherwise it returns
	 * true even though the file may still be deleted, or fail to be, later; that outcome arrives
	 * as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteAudio(final String fromUri) {
		if ((cacheStore == null) || (fromUri == null) || (fromUri.length() <= 0)) {
			return false;
		}
		if (!cacheStore.isCached(fromUri)) {
			return false;
		}

		final String toPath = cacheStore.getFilePath(fromUri);
		// With no path recorded, the item is left exactly as it is.
		if ((toPath == null) || (toPath.length() <= 0)) {
			return true;
		}
		// The file is already gone, so the item is reset at once and no DELETED broadcast is sent.
		if (!new File(toPath).exists()) {
			cacheStore.setComplete(fromUri, false);
			cacheStore.setStatus(fromUri, CacheStatus.READY);
			return true;
		}

		// The delete runs in FileDeleteTask. Its callback captures the final fromUri and toPath
		// and resets the item the same way as the branch above.
		new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
			@Override
			public final void onFinished(final boolean success) {
				if (success) {
					cacheStore.setComplete(fromUri, false);
					cacheStore.setStatus(fromUri, CacheStatus.READY);

					Intent deleted = new Intent();
					deleted.setAction("com.bravenix.batak.romantis.AudioCache.broadcast.DELETED");
					deleted.addCategory(Intent.CATEGORY_DEFAULT);
					deleted.putExtra("com.bravenix.batak.romantis.extra.FROM_URI", fromUri);
					deleted.putExtra("com.bravenix.batak.romantis.extra.TO_PATH", toPath);
					sendBroadcast(deleted);
				} else {
					// The message is formatted from a string resource with the file path, while
					// the FILE extra carries the URI.
					String errorMessage = getString(R.string.unable_to_delete_file, toPath);

					Intent error = new Intent();
					error.setAction("com.bravenix.batak.romantis.AudioCache.broadcast.ERROR");
					error.addCategory(Intent.CATEGORY_DEFAULT);
					error.putExtra("com.bravenix.batak.romantis.extra.ERROR_MESSAGE", errorMessage);
					error.putExtra("com.bravenix.batak.romantis.extra.FILE", fromUri);
					sendBroadcast(error);
				}
			}
		}).execute(toPath);

		return true;
	}

	/**
	 * Sends the cancelled file name under the AudioCache CANCELLED action; both the saver and
	 * loader receivers use it.
	 */
	final void broadcastCancelled(final String cacheFileName) {
		Intent complete = new Intent();
		complete.setAction("com.bravenix.batak.romantis.AudioCache.broadcast.CANCELLED");
		complete.addCategory(Intent.CATEGORY_DEFAULT);
		complete.putExtra("com.bravenix.batak.romantis.extra.FILENAME", cacheFileName);
		sendBroadcast(complete);
	}

	/**
	 * A generic error carries an empty FILE extra and no ERROR_MESSAGE, so receivers cannot tell
	 * which item failed.
	 */
	final void broadcastError() {
		Intent error = new Intent();
		error.setAction("com.bravenix.batak.romantis.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.bravenix.batak.romantis.extra.FILE", "");
		sendBroadcast(error);
	}

	/**
	 * The status is sent as its enum name, so a receiver can rebuild it with CacheStatus.valueOf.
	 */
	final void broadcastStatusChange(final String fromUri, final CacheStatus status) {
		Intent statusChange = new Intent();
		statusChange.setAction("com.bravenix.batak.romantis.AudioCache.broadcast.STATUS_CHANGE");
		statusChange.addCategory(Intent.CATEGORY_DEFAULT);
		statusChange.putExtra("com.bravenix.batak.romantis.extra.STATUS", status.name());
		statusChange.putExtra("com.bravenix.batak.romantis.extra.FILE", fromUri);
		sendBroadcast(statusChange);
	}

	@Override
	public final boolean hasItem(final String fromUri) {
		if (cacheStore != null) {
			return cacheStore.hasItem(fromUri);
		} else {
			return false;
		}
	}

	@Override
	public final boolean isCached(final String fromUri) {
		if (cacheStore != null) {
			return cacheStore.isCached(fromUri);
		} else {
			return false;
		}
	}

	@Override
	public final CacheStatus getStatus(final String fromUri) {
		if (cacheStore != null) {
			return cacheStore.getStatus(fromUri);
		} else {
			return CacheStatus.NONE;
		}
	}

	@Override
	public final String getFilePath(final String fromUri) {
		if (cacheStore != null) {
			return cacheStore.getFilePath(fromUri);
		} else {
			return "";
		}
	}

	@Override
	public final String getTempPath(final String fromUri) {
		if (cacheStore != null) {
			return cacheStore.getTempPath(fromUri);
		} else {
			return "";
		}
	}

	@Override
	public final String generateFilePath(final String fromUri) {
		if (cacheStore != null) {
			return cacheStore.generateFilePath(fromUri);
		} else {
			return "";
		}
	}

	/**
	 * A request for the file already being saved is dropped. A request for a different file starts
	 * anyway and takes over savingFileName, so the saver receiver then ignores the reply for the
	 * earlier file.
	 */
	final void saveCache(final String fileName) {
		if ((fileName == null) || (fileName.length() <= 0) || (cacheStore == null) || fileName.equals(savingFileName)) {
			return;
		}

		Intent save = new Intent(this, AudioCacheSaver.class);
		// The whole table travels in the intent, so the store must really be an AudioCacheMap, or
		// the cast throws.
		save.putExtra("com.bravenix.batak.romantis.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore);
		save.putExtra("com.bravenix.batak.romantis.extra.FILENAME", fileName);

		// The flags are set before the service starts, so a loadCache call that arrives before the
		// reply sees the save and waits.
		saving = true;
		savingFileName = fileName;

		startService(save);
	}

	/**
	 * Only a repeat of the file now loading is dropped, because loading is not checked. A
	 * different file can start loading, and only the reply that matches loadingFileName is then
	 * accepted.
	 */
	final void loadCache(final String fileName) {
		if ((fileName == null) || (fileName.length() <= 0) || (cacheStore == null) || fileName.equals(loadingFileName)) {
			return;
		}
		// While a save runs, the load waits in pendingLoadFileName; the saver's reply starts it.
		if (saving) {
			pendingLoadFileName = fileName;
			return;
		}

		Intent load = new Intent(this, AudioCacheLoader.class);
		load.putExtra("com.bravenix.batak.romantis.extra.FILENAME", fileName);

		loading = true;
		loadingFileName = fileName;

		startService(load);

		// Starting the waiting file here clears the wait, so the saver receiver does not start it
		// a second time.
		if (fileName.equals(pendingLoadFileName)) {
			pendingLoadFileName = "";
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Bound clients get a ServiceBinder built around this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		if ((cacheStore == null) || (cacheStore == AudioCacheMap.EMPTY)) {
			cacheStore = new AudioCacheMap();
		}

		// Every status change becomes a STATUS_CHANGE broadcast and is then passed on to the
		// outside listener, if one is set.
		cacheStore.setCacheListener(new CacheStoreListener() {
			@Override
			public final void setStatus(final String fromUri, final CacheStatus status) {
				broadcastStatusChange(fromUri ,status);
				if (cacheListener != null) {
					cacheListener.setStatus(fromUri, status);
				}
			}
		});

		// Each receiver is registered only while its field is null, so a second onCreate does not
		// register it twice.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.batak.romantis.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.bravenix.batak.romantis.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.bravenix.batak.romantis.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.bravenix.batak.romantis.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			registerAppReceiver(this, downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.batak.romantis.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.bravenix.batak.romantis.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.bravenix.batak.romantis.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			registerAppReceiver(this, saverReceiver, intentFilter);

			// The saving state is reset together with registering its receiver, so no reply can be
			// missing for a save still marked as running.
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.batak.romantis.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.bravenix.batak.romantis.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.bravenix.batak.romantis.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			registerAppReceiver(this, loaderReceiver, intentFilter);

			loading = false;
			loadingFileName = "";
		}
	}

	/**
	 * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
	 * from other apps do not reach it; older releases use the two-argument form.
	 */
	static void registerAppReceiver(final Context context, final BroadcastReceiver receiver, final IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Order matters here. The saving state is cleared before saveCache, so an old savingFileName
	 * cannot block the final save, and the store is set to null only after that save has read it.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// The receivers are already unregistered, so this service instance does not handle the
		// saver's reply to this last save.
		saveCache(loadedFileName);

		if (cacheStore != null) {
			cacheStore.setCacheListener(null);
		}
		// After this the delegating methods return their empty defaults, and downloadAudio and
		// deleteAudio return false.
		cacheStore = null;
	}

	/**
	 * The work is picked by action. START and SET_ITEM do nothing, and save and load fall back to
	 * a default file name when FILENAME is missing or empty.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String action = intent.getAction();
		if (action.equals("com.bravenix.batak.romantis.AudioCache.action.START")) {

		} else if (action.equals("com.bravenix.batak.romantis.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.bravenix.batak.romantis.extra.FILENAME");
			if ((fileName == null) || (fileName.length() <= 0)) {
				fileName = "com.bravenix.batak.romantis_cache.dat";
			}
			saveCache(fileName);

		} else if (action.equals("com.bravenix.batak.romantis.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.bravenix.batak.romantis.extra.FILENAME");
			if ((fileName == null) || (fileName.length() <= 0)) {
				fileName = "com.bravenix.batak.romantis_cache.dat";
			}
			loadCache(fileName);

		} else if (action.equals("com.bravenix.batak.romantis.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.bravenix.batak.romantis.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.bravenix.batak.romantis.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.bravenix.batak.romantis.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.bravenix.batak.romantis.extra.AUTOPLAY", false);
			downloadAudio(fromUri, overwrite, autoplay);

		} else if (action.equals("com.bravenix.batak.romantis.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.bravenix.batak.romantis.extra.FROM_URI");
			deleteAudio(fromUri);
		}

		// START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
		// command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 * Each branch first drops replies whose file name does not match savingFileName, such as one
	 * for a save that another has replaced. It then clears the saving state and starts any load
	 * that was waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.batak.romantis.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.batak.romantis.extra.FILENAME");
				if ((fileName == null) || !fileName.equals(savingFileName)) {
					return;
				}
				Intent complete = new Intent();
				complete.setAction("com.bravenix.batak.romantis.AudioCache.broadcast.SAVED");
				complete.addCategory(Intent.CATEGORY_DEFAULT);
				complete.putExtra("com.bravenix.batak.romantis.extra.FILENAME", fileName);
				sendBroadcast(complete);

				saving = false;
				savingFileName = "";

				// saving is cleared before this call; otherwise loadCache would only put the same
				// file back into pendingLoadFileName.
				if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
					loadCache(pendingLoadFileName);
					// Cleared even when loadCache returned early, for example when the same file
					// was already loading, so a waiting load never outlives the save.
					pendingLoadFileName = "";
				}

			} else if ("com.bravenix.batak.romantis.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.batak.romantis.extra.FILENAME");
				if ((fileName == null) || !fileName.equals(savingFileName)) {
					return;
				}
				broadcastCancelled(fileName);

				saving = false;
				savingFileName = "";

				if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}

			} else if ("com.bravenix.batak.romantis.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.batak.romantis.extra.FILENAME");
				if ((fileName == null) || !fileName.equals(savingFileName)) {
					return;
				}
				broadcastError();

				saving = false;
				savingFileName = "";

				if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
		}
	}

	/**
	 * Every branch ignores URIs the store has no item for, so broadcasts about items dropped or
	 * replaced by a load change nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.batak.romantis.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.bravenix.batak.romantis.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || !cacheStore.hasItem(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra("com.bravenix.batak.romantis.extra.TO_PATH");

				cacheStore.setStatus(fromUri, CacheStatus.DOWNLOADING);

				Intent downloading = new Intent();
				downloading.setAction("com.bravenix.batak.romantis.AudioCache.broadcast.DOWNLOADING");
				downloading.addCategory(Intent.CATEGORY_DEFAULT);
				downloading.putExtra("com.bravenix.batak.romantis.extra.FROM_URI", fromUri);
				downloading.putExtra("com.bravenix.batak.romantis.extra.TO_PATH", toPath);
				sendBroadcast(downloading);
			}

			if ("com.bravenix.batak.romantis.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bravenix.batak.romantis.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || !cacheStore.hasItem(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra("com.bravenix.batak.romantis.extra.TO_PATH");

				// Complete is set before the DOWNLOADED status, so a status listener already sees
				// the item as complete.
				cacheStore.setComplete(fromUri, true);
				cacheStore.setStatus(fromUri, CacheStatus.DOWNLOADED);

				boolean autoplay =  intent.getBooleanExtra("com.bravenix.batak.romantis.extra.AUTOPLAY", false);

				Intent complete = new Intent();
				complete.setAction("com.bravenix.batak.romantis.AudioCache.broadcast.DOWNLOADED");
				complete.addCategory(Intent.CATEGORY_DEFAULT);
				complete.putExtra("com.bravenix.batak.romantis.extra.FROM_URI", fromUri);
				complete.putExtra("com.bravenix.batak.romantis.extra.TO_PATH", toPath);
				complete.putExtra("com.bravenix.batak.romantis.extra.AUTOPLAY", autoplay);
				sendBroadcast(complete);
			} else if ("com.bravenix.batak.romantis.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.bravenix.batak.romantis.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || !cacheStore.hasItem(fromUri)) {
					return;
				}

				// A cancel only changes the status; the STATUS_CHANGE broadcast is the only notice
				// sent.
				cacheStore.setStatus(fromUri, CacheStatus.CANCELLED);
			} else if ("com.bravenix.batak.romantis.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.bravenix.batak.romantis.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || !cacheStore.hasItem(fromUri)) {
					return;
				}

				cacheStore.setStatus(fromUri, CacheStatus.ERROR);

				String errorMessage = intent.getStringExtra("com.bravenix.batak.romantis.extra.ERROR_MESSAGE");
				// The downloader's message is forwarded when it has one; otherwise the generic
				// error with an empty FILE is sent.
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Intent error = new Intent();
					error.setAction("com.bravenix.batak.romantis.AudioCache.broadcast.ERROR");
					error.addCategory(Intent.CATEGORY_DEFAULT);
					error.putExtra("com.bravenix.batak.romantis.extra.ERROR_MESSAGE", errorMessage);
					error.putExtra("com.bravenix.batak.romantis.extra.FILE", fromUri);
					sendBroadcast(error);
				} else {
					broadcastError();
				}
			}
		}
	}

	/**
	 * As in the saver receiver, any reply whose name does not match loadingFileName is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.batak.romantis.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.batak.romantis.extra.FILENAME");
				if ((fileName == null) || !fileName.equals(loadingFileName)) {
					return;
				}
				loadedFileName = fileName;
				// The loaded map replaces the current store entirely, so items that were added
				// since the last save are gone.
				cacheStore = (AudioCacheMap) intent.getParcelableExtra("com.bravenix.batak.romantis.extra.AUDIO_CACHE");
				if (fileName.equals(pendingLoadFileName)) {
					pendingLoadFileName = "";
				}

				// The incoming map is given the same status listener that onCreate installs, so
				// status broadcasts go on after a load.
				cacheStore.setCacheListener(new CacheStoreListener() {
					@Override
					public final void setStatus(final String fromUri, final CacheStatus status) {
						broadcastStatusChange(fromUri, status);
						if (cacheListener != null) {
							cacheListener.setStatus(fromUri, status);
						}
					}
				});

				Intent complete = new Intent();
				complete.setAction("com.bravenix.batak.romantis.AudioCache.broadcast.LOADED");
				complete.addCategory(Intent.CATEGORY_DEFAULT);
				complete.putExtra("com.bravenix.batak.romantis.extra.FILENAME", fileName);
				sendBroadcast(complete);

				loading = false;
				loadingFileName = "";

			} else if ("com.bravenix.batak.romantis.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.batak.romantis.extra.FILENAME");
				if ((fileName == null) || !fileName.equals(loadingFileName)) {
					return;
				}
				broadcastCancelled(fileName);

				loading = false;
				loadingFileName = "";

			} else if ("com.bravenix.batak.romantis.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.batak.romantis.extra.FILENAME");
				if ((fileName == null) || !fileName.equals(loadingFileName)) {
					return;
				}
				broadcastError();

				loading = false;
				loadingFileName = "";

			}
		}
	}

}

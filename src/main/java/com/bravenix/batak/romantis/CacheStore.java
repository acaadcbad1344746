/*
 * Holds the cache entries for each download URI; AudioCacheMap implements it, with setters that
 * create entries and getters that fall back to defaults.
 */
package com.bravenix.batak.romantis;

import com.bravenix.batak.romantis.CacheItem.CacheStatus;

/**
 * The audio cache entries, by the URI that each file is downloaded from.
 */
public interface CacheStore {

	/**
	 * AudioCacheMap calls this from setStatus, and so also from setProgressAndStatus, but not from
	 * the other setters.
	 */
	interface CacheStoreListener {
		void setStatus(String fromUri, CacheStatus status);
	}

	CacheItem getCacheItem(String fromUri);

	String getCacheDirectory();

	void setCacheListener(CacheStoreListener cacheListener);

	void setProgress(String fromUri, int progress);

	void setProgressAndStatus(String fromUri, int progress, CacheStatus status);

	void setStatus(String fromUri, CacheStatus status);

	void setFilePath(String fromUri, String toPath);

	void setComplete(String fromUri, boolean isComplete);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	CacheStatus getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getTempPath(String fromUri);

	String generateFilePath(String fromUri);
}

/*
 * Plain mutable record; its defaults (empty path, 0, NONE, false) are what an unknown URI reads
 * back as, and the status is saved by name.
 */
package com.bravenix.batak.romantis;

/**
 * One entry of the audio cache: the path of its file, how far its download got, its status and
 * whether the file is complete.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String filePath = "";
	int progress;
	CacheStatus status = CacheStatus.NONE;
	boolean complete;

	static CacheItem empty() {
		return new CacheItem();
	}
}

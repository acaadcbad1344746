/*
 * Counterpart of AudioCacheLoader: it writes in AudioCacheMap's format on IntentService's worker
 * thread and echoes FILENAME in its reply.
 */
package com.bravenix.batak.romantis;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given as AUDIO_CACHE to the app-private file FILENAME and broadcasts
 * SAVED, or ERROR when the write fails.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		AudioCacheMap audioCache = intent.getParcelableExtra("com.bravenix.batak.romantis.extra.AUDIO_CACHE");
		String fileName = intent.getStringExtra("com.bravenix.batak.romantis.extra.FILENAME");

		Intent reply = new Intent();
		// SAVED is set first and is replaced only in the catch.
		reply.setAction("com.bravenix.batak.romantis.AudioCacheSaver.broadcast.SAVED");
		// MODE_PRIVATE replaces any existing file; closing the stream flushes the buffer, so a
		// failed flush also leads to ERROR.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
			audioCache.write(out);
		} catch (IOException e) {
			e.printStackTrace();
			reply.setAction("com.bravenix.batak.romantis.AudioCacheSaver.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.bravenix.batak.romantis.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}

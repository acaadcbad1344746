/*
 * Services requests one at a time on IntentService's worker thread, reading the file in the format
 * that AudioCacheMap.write produces. The reply always echoes FILENAME, so a receiver can tell
 * which file it concerns.
 */
package com.bravenix.batak.romantis;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap back from the app-private file FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE, or ERROR for a missing or unreadable file.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String fileName = intent.getStringExtra("com.bravenix.batak.romantis.extra.FILENAME");

		Intent reply = new Intent();
		// The stream is closed on both outcomes; a file that opens but ends too early also goes to
		// ERROR.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
			// The map travels in the broadcast through its writeToParcel.
			reply.putExtra("com.bravenix.batak.romantis.extra.AUDIO_CACHE", new AudioCacheMap(in));
			reply.setAction("com.bravenix.batak.romantis.AudioCacheLoader.broadcast.LOADED");
		} catch (IOException e) {
			reply.setAction("com.bravenix.batak.romantis.AudioCacheLoader.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.bravenix.batak.romantis.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}

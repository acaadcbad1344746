/*
 * Runs on IntentService's worker thread, so download requests queue up and run one at a time.
 * Every broadcast carries FROM_URI and CATEGORY_DEFAULT; DOWNLOADED also carries TO_PATH and the
 * AUTOPLAY flag from the request.
 */
package com.bravenix.batak.romantis;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to the file TO_PATH. It broadcasts DOWNLOADING as it starts, then DOWNLOADED,
 * or ERROR with no file left behind.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String fromUri = intent.getStringExtra("com.bravenix.batak.romantis.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.bravenix.batak.romantis.extra.TO_PATH");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.bravenix.batak.romantis.extra.UNACCEPTABLE_MIME_TYPES");

		// Sent before any connection is made, so a receiver can see DOWNLOADING followed by ERROR.
		Intent downloading = new Intent();
		downloading.setAction("com.bravenix.batak.romantis.FileDownloader.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra("com.bravenix.batak.romantis.extra.FROM_URI", fromUri);
		downloading.putExtra("com.bravenix.batak.romantis.extra.TO_PATH", toPath);
		sendBroadcast(downloading);

		File file = new File(toPath);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			try {
				connection.setRequestProperty("Accept", intent.getStringExtra("com.bravenix.batak.romantis.extra.ACCEPT_HEADER"));
				int responseCode = connection.getResponseCode();
				// Any 2xx code passes: 206 / 100 is 2; 304 gives 3 and -1 gives 0, and both throw.
				if ((responseCode / 100) != 2) {
					throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
				}
				String contentType = connection.getContentType();
				// Only the media type before any ';' is compared, exactly and case-sensitively:
				// "text/html; charset=utf-8" becomes "text/html". A missing type or a missing list
				// skips the check.
				if ((contentType != null) && (unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
					throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
				}
				// The bytes go straight to TO_PATH, not to a temporary file.
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					// read returns -1 at the end of the stream; a read of 0 bytes writes nothing
					// and the loop goes on.
					for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
						out.write(buffer, 0, count);
					}
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Removes any partial file, including one left by a failure in the middle of the copy.
			file.delete();

			Intent error = new Intent();
			error.setAction("com.bravenix.batak.romantis.FileDownloader.broadcast.ERROR");
			error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra("com.bravenix.batak.romantis.extra.FROM_URI", fromUri);
			error.putExtra("com.bravenix.batak.romantis.extra.ERROR_MESSAGE", e.getMessage());
			sendBroadcast(error);
			return;
		}

		Intent downloaded = new Intent();
		downloaded.setAction("com.bravenix.batak.romantis.FileDownloader.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.bravenix.batak.romantis.extra.FROM_URI", fromUri);
		downloaded.putExtra("com.bravenix.batak.romantis.extra.TO_PATH", toPath);
		downloaded.putExtra("com.bravenix.batak.romantis.extra.AUTOPLAY", intent.getBooleanExtra("com.bravenix.batak.romantis.extra.AUTOPLAY", false));
		sendBroadcast(downloaded);
	}
}

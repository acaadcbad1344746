/*
 * Keeps the audio cache state for each source URI. Setters create missing entries through item();
 * getters go through getCacheItem, which hands back a fresh default item for an unknown URI
 * without storing it. Only status changes reach the listener. The parcel wraps the same bytes that
 * write produces, so the file and the IPC copy share one format.
 */
package com.bravenix.batak.romantis;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.bravenix.batak.romantis.CacheItem.CacheStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache store: a map from URI to CacheItem. A setter on an unknown URI creates its entry. The
 * entries are written in one form for both the saved file and the parcel; the listener is not.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Neither written nor parceled, so a map read from a file or a parcel has no listener until
	 * setCacheListener is called.
	 */
	private CacheStoreListener cacheListener;

	public AudioCacheMap() {
	}

	/**
	 * Reads the entries that write wrote.
	 */
	AudioCacheMap(final DataInput in) throws IOException {
		// The format is an int count, then for each entry the URI, the file path, the progress,
		// the status name and the complete flag; a count of zero or less reads nothing, and a URI
		// that repeats keeps its last entry.
		for (int count = in.readInt(); count > 0; count--) {
			String fromUri = in.readUTF();
			CacheItem item = new CacheItem();
			item.filePath = in.readUTF();
			item.progress = in.readInt();
			// An unknown status name makes valueOf throw IllegalArgumentException, not
			// IOException.
			item.status = CacheStatus.valueOf(in.readUTF());
			item.complete = in.readBoolean();
			items.put(fromUri, item);
		}
	}

	final void write(final DataOutput out) throws IOException {
		out.writeInt(items.size());
		// The entries come out in HashMap order, which is unspecified; the reader does not depend
		// on the order.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.complete);
		}
	}

	private CacheItem item(final String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public final CacheItem getCacheItem(final String fromUri) {
		CacheItem item = items.get(fromUri);
		// The empty item is not stored, so changing it changes nothing, and hasItem stays false.
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * The map has no Context, so this is the app's own cache folder on external storage.
	 */
	@Override
	public final String getCacheDirectory() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.bravenix.batak.romantis/cache";
	}

	@Override
	public final void setCacheListener(final CacheStoreListener cacheListener) {
		this.cacheListener = cacheListener;
	}

	@Override
	public final void setProgress(final String fromUri, final int progress) {
		// Unlike setStatus, this does not notify the listener.
		item(fromUri).progress = progress;
	}

	@Override
	public final void setProgressAndStatus(final String fromUri, final int progress, final CacheStatus status) {
		item(fromUri).progress = progress;
		// The progress is stored before setStatus notifies the listener, so the listener already
		// sees the new progress.
		setStatus(fromUri, status);
	}

	@Override
	public final void setStatus(final String fromUri, final CacheStatus status) {
		item(fromUri).status = status;
		if (cacheListener != null) {
			cacheListener.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setFilePath(final String fromUri, final String toPath) {
		item(fromUri).filePath = toPath;
	}

	@Override
	public final void setComplete(final String fromUri, final boolean isComplete) {
		item(fromUri).complete = isComplete;
	}

	@Override
	public final boolean hasItem(final String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public final boolean isCached(final String fromUri) {
		return getCacheItem(fromUri).complete;
	}

	@Override
	public final CacheStatus getStatus(final String fromUri) {
		return getCacheItem(fromUri).status;
	}

	@Override
	public final String getFilePath(final String fromUri) {
		return getCacheItem(fromUri).filePath;
	}

	@Override
	public final String getTempPath(final String fromUri) {
		// For an unknown URI the file path is the empty default, so this returns just ".tmp".
		return getFilePath(fromUri) + ".tmp";
	}

	/**
	 * The same URI always gives the same file name.
	 */
	@Override
	public final String generateFilePath(final String fromUri) {
		// nameUUIDFromBytes makes a name-based (MD5) UUID, so the file name is a 36-character UUID
		// string; getBytes uses the platform's default charset.
		return getCacheDirectory() + "/" + UUID.nameUUIDFromBytes(fromUri.getBytes());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			// Writing to a ByteArrayOutputStream is not expected to throw, so an IOException is
			// turned into an unchecked exception.
			throw new IllegalStateException(e);
		}
		parcel.writeByteArray(bytes.toByteArray());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel parcel) {
			try {
				return new AudioCacheMap(new DataInputStream(new ByteArrayInputStream(parcel.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}

/*
 * Maps track URIs to CacheItems in a LinkedHashMap ordered by access, so every get and put moves
 * an entry to the most-recent end. Once a put pushes the size past maxItems, the eldest entry is
 * removed and its downloaded file is deleted in the background through FileDeleter, which then
 * reports through deleteListener. Most accessors are synchronized on the map. setStatus calls
 * statusListener only after releasing the lock, and mergeFrom copies the other map's entries under
 * that map's lock before taking its own. readFile and writeFile share one binary layout, which
 * starts with FILE_VERSION.
 */
package plato.quotes.dubapps;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: track URI to CacheItem, at most maxItems of them. The least
 * recently used item goes first when the map is full, and its downloaded file is deleted with it.
 * Its methods may be called from the loader, saver and updater threads as well.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String fromUri, String toPath, boolean deleted);
	}

	/**
	 * With maxItems 0, each new item is evicted as soon as it is put, so EMPTY never holds an
	 * entry. A new item is not available, so no file is deleted. Setters called on EMPTY change an
	 * item that is thrown away at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int FILE_VERSION = 1;

	/**
	 * Read once into a local in setStatus, so it can be replaced from another thread between the
	 * check and the call.
	 */
	public AdapterSource.Listener statusListener;
	public DeleteListener deleteListener;

	private final int maxItems;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
		// The third argument, true, selects access order; because of it, getItem, getStatus and
		// the other get-based reads count as use and delay eviction, while hasItem's containsKey
		// does not.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Evicts one entry per put, the least recently used one, and only once the size is
				// past the limit; with maxItems 3, the fourth distinct URI pushes out the oldest.
				if (size() <= AudioCacheMap.this.maxItems) {
					return false;
				}
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void deleteFile(final String uri, CacheItem item) {
		// Only a file recorded as downloaded is deleted; the deletion happens off the calling
		// thread, and the outcome comes back through deleteListener, if one is set.
		if (item.available && item.fileName.length() > 0) {
			final String path = new File(getCacheDirectory(), item.fileName).getPath();
			new FileDeleter(new FileDeleter.Listener() {
				@Override
				public void onDeleteResult(boolean deleted) {
					if (deleteListener != null) {
						deleteListener.onDelete(uri, path, deleted);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * Creates the item if it is missing; the put can evict another entry, so callers hold the
	 * lock, except readFile, which works on a map no one else has yet.
	 */
	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Copies the other map's items into this one. For a URI in both, what the other item holds
	 * (a file, a state other than NONE, a position) replaces this item's.
	 */
	public void mergeFrom(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		// A snapshot is taken under the other map's lock and released before this map's lock is
		// taken, so the two locks are never held together.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem from = entry.getValue();
				CacheItem item = itemFor(entry.getKey());
				// Empty file names, NONE states and -1 positions count as unset, so they never
				// overwrite what this map already holds.
				if (from.fileName.length() > 0) {
					item.fileName = from.fileName;
					item.available = from.available;
				}
				if (from.state != CacheItem.CacheState.NONE) {
					item.state = from.state;
				}
				if (from.size != -1) {
					item.size = from.size;
				}
			}
		}
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	/** The item of the URI, or an empty item when there is none. */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Callers always get an item; the empty one is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	public void setStatus(String uri, CacheItem.CacheState state) {
		// The state is written under the lock, and the listener is called after the lock is
		// released, so a listener that calls back into the map cannot deadlock.
		synchronized (this) {
			itemFor(uri).state = state;
		}
		AdapterSource.Listener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	public synchronized CacheItem.CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setAvailable(String uri, boolean available) {
		itemFor(uri).available = available;
	}

	public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.available;
	}

	/** Stores the playback position (ms) of the track. */
	public synchronized void setSize(String uri, int size) {
		itemFor(uri).size = size;
	}

	/** The stored playback position (ms), -1 = none. */
	public synchronized int getSize(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.size : -1;
	}

	public void setWithStatus(String uri, int size, CacheItem.CacheState state) {
		setSize(uri, size);
		setStatus(uri, state);
	}

	/** Where the downloaded tracks are kept; empty when external storage is not available. */
	public String getCacheDirectory() {
		// The external podcasts directory for the app; getExternalFilesDir gives null when the
		// storage is not mounted, and that becomes "".
		File dir = AndromoApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
		return dir != null ? dir.getPath() : "";
	}

	/** A path in the cache directory for the track, named after its URI. */
	public String createFilePath(String uri) {
		// The hex hash code keeps apart URIs whose guessed file names are the same; only a hash
		// collision together with the same name would produce the same path.
		String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
		return new File(getCacheDirectory(), name).getPath();
	}

	/** Records the file the track is downloaded to; the path is in the cache directory. */
	public synchronized void setPath(String uri, String path) {
		itemFor(uri).fileName = new File(path).getName();
	}

	/** The path of the URI's file, or of a file name in the cache directory (CacheItem.fileName). */
	public synchronized String getFilePath(String uriOrFileName) {
		CacheItem item = items.get(uriOrFileName);
		// A key that is not in the map is treated as a bare file name, so both a URI and a stored
		// fileName resolve to a path in the cache directory.
		String name = item != null ? item.fileName : uriOrFileName;
		String dir = getCacheDirectory();
		// Without a name or a cache directory, no path can be built, and callers check for "".
		if (name == null || name.length() == 0 || dir.length() == 0) {
			return "";
		}
		return new File(dir, name).getPath();
	}

	public synchronized String getItemName(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.fileName : "";
	}

	/** Reads a map written by writeFile from the app's files; FileNotFoundException when missing. */
	static AudioCacheMap readFile(Context context, String filename) throws IOException {
		// Built with the default size; items are added through itemFor, so the same eviction rule
		// applies while the file is read.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			// Any other version stops the read with an IOException before any item is read.
			if (in.readInt() != FILE_VERSION) {
				throw new IOException("Unknown audio cache file version: " + filename);
			}
			// Reads the fields in the same order writeFile writes them: key, fileName, available,
			// state name, position.
			for (int count = in.readInt(); count > 0; --count) {
				CacheItem item = map.itemFor(in.readUTF());
				item.fileName = in.readUTF();
				item.available = in.readBoolean();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.size = in.readInt();
			}
		} finally {
			in.close();
		}
		return map;
	}

	/** Writes the map into the app's files, through a temporary file so a reader never sees half. */
	synchronized void writeFile(Context context, String filename) throws IOException {
		String tempName = filename + ".tmp";
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
		try {
			// Layout: version int, item count int, then for each item two UTF strings, a boolean,
			// a UTF state name and an int.
			out.writeInt(FILE_VERSION);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.available);
				out.writeUTF(item.state.name());
				out.writeInt(item.size);
			}
		} finally {
			out.close();
		}
		// The finished temporary file replaces the old one only after all of it has been written;
		// if the rename fails, the old file stays and an IOException is thrown.
		if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
			throw new IOException("Unable to write " + filename);
		}
	}
}

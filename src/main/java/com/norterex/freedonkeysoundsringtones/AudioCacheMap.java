package com.norterex.freedonkeysoundsringtones;

import android.net.Uri;
import android.os.Environment;

import com.norterex.freedonkeysoundsringtones.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a key (the URL of a sound) to its CacheItem. It holds at most capacity entries: past that
 * the least recently used entry is removed and its file deleted. Its methods are synchronized
 * because AudioCacheSaver writes it out on another thread while the service changes it.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onFileDelete(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, every put makes size 1 > 0 and evicts the entry just added. The map stays
	 * empty, and an empty path means no file is deleted.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public DeleteListener deleteListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		// Access order is on, so get and put move an entry to the end and the eldest is the least
		// recently used. containsKey and entrySet iteration do not reorder.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each put, so at most one entry goes per insert. With capacity 3,
				// adding a fourth key drops the least recently used one.
				if (size() <= AudioCacheMap.this.capacity) {
					return false;
				}
				String path = eldest.getValue().path;
				File file = new File(path);
				// An entry with no path, or whose file is gone, is dropped without telling
				// deleteListener.
				if (path.length() > 0 && file.exists()) {
					boolean success = file.delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onFileDelete(eldest.getKey(), path, success);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Not synchronized itself; called only from synchronized methods. Setters on an unknown key
	 * add an entry here, which can evict another.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// For an unknown key this returns a new empty item that is not in the map, so changes to
		// it are lost.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isStored(String key) {
		CacheItem item = items.get(key);
		return item != null && item.stored;
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}

	/**
	 * Returns the key whose file is at path, or an empty string.
	 */
	public synchronized String getName(String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (entry.getValue().path.equals(path)) {
				return entry.getKey();
			}
		}
		return "";
	}

	public synchronized void setPath(String key, String path) {
		item(key).path = path;
	}

	public synchronized void setFlag(String key, boolean stored) {
		item(key).stored = stored;
	}

	public synchronized void setSize(String key, int size) {
		item(key).size = size;
	}

	public synchronized void setSizeAndStatus(String key, int size, CacheStatus status) {
		setSize(key, size);
		setStatus(key, status);
	}

	/**
	 * Makes a missing entry, and tells statusListener when the status changes.
	 */
	public synchronized void setStatus(String key, CacheStatus status) {
		CacheItem item = item(key);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	/**
	 * Takes in the entries of other, which win over entries of the same key here.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// Locks this map, then other. put may evict entries here and delete their files. Copies
		// are made, so the two maps share no CacheItem.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem item = entry.getValue();
				items.put(entry.getKey(), new CacheItem(item.path, item.stored, item.status, item.size));
			}
		}
	}

	/**
	 * The folder on external storage where the downloaded files are kept.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "freedonkeysoundsringtones").getAbsolutePath();
	}

	/**
	 * Returns a path in getDirectory() that no file and no other entry uses, named after the last
	 * segment of key.
	 */
	public synchronized String createPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String path = new File(getDirectory(), name).getAbsolutePath();
		// getName is checked too, so a path already given to an entry whose file is not yet
		// written is not handed out again.
		for (int i = 1; new File(path).exists() || getName(path).length() > 0; i++) {
			path = new File(getDirectory(), base + "-" + i + extension).getAbsolutePath();
		}
		return path;
	}

	/**
	 * Writes the entries, least recently used first, in the form that read takes.
	 */
	public synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.stored);
			out.writeUTF(item.status.name());
			out.writeInt(item.size);
		}
		out.flush();
	}

	public static AudioCacheMap read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// Capacity is taken when reading. A file with more entries keeps only the last capacity of
		// them and deletes the files of the rest, since puts evict.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		// A count of zero or less gives an empty map.
		for (int count = in.readInt(); count > 0; count--) {
			String key = in.readUTF();
			String path = in.readUTF();
			boolean stored = in.readBoolean();
			CacheStatus status;
			try {
				// An unknown status name becomes an IOException, which AudioCacheLoader reports as
				// ERROR.
				status = CacheStatus.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			// Entries were written least recently used first, so putting them in file order
			// restores the same access order.
			cache.items.put(key, new CacheItem(path, stored, status, in.readInt()));
		}
		return cache;
	}
}

package com.norterex.freedonkeysoundsringtones;

/**
 * One entry of an AudioCacheMap: where the downloaded file is kept, whether it is stored there,
 * its status and its size in bytes.
 */
public class CacheItem {

	public enum CacheStatus {
		/**
		 * Cache files store these by name. Adding or reordering constants keeps old files
		 * readable; renaming one does not.
		 */
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path;
	public boolean stored;
	public CacheStatus status;
	/**
	 * An int, so sizes above Integer.MAX_VALUE bytes do not fit.
	 */
	public int size;

	public CacheItem(String path, boolean stored, CacheStatus status, int size) {
		this.path = path;
		this.stored = stored;
		this.status = status;
		this.size = size;
	}

	public static CacheItem empty() {
		return new CacheItem("", false, CacheStatus.READY, 0);
	}
}

package com.norterex.freedonkeysoundsringtones;

import com.norterex.freedonkeysoundsringtones.CacheItem.CacheStatus;

/**
 * Told by an AudioCacheMap when the status of one of its keys changes.
 */
public interface StatusListener {
	/**
	 * newStatus is the status the key has after the change.
	 */
	void onStatusChanged(String filename, CacheStatus newStatus);
}

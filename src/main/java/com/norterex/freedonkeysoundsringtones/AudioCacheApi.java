/*
 * Operations of the audio cache that a caller reaches by binding the service, keyed by a sound's
 * URI: queue or start downloads, look up and update entries, and map between keys and the paths
 * where downloads are kept.
 */
package com.norterex.freedonkeysoundsringtones;

import android.app.PendingIntent;

import com.norterex.freedonkeysoundsringtones.CacheItem.CacheStatus;

/**
 * The operations that AudioCacheService offers a bound caller.
 */
public interface AudioCacheApi {
	boolean download(String key, boolean force, boolean autoplay, PendingIntent pendingIntent);
	boolean queueDownload(String key);
	boolean deleteItem(String key);
	CacheItem getItem(String key);
	boolean hasItem(String key);
	boolean isCached(String key);
	String getItemPath(String key);
	String getItemName(String path);
	void setItemFlag(String key, boolean value);
	void setItemSize(String key, int size);
	void setItemSizeAndStatus(String key, int size, CacheStatus status);
	void setItemStatus(String key, CacheStatus status);
	String getCacheDirectory();
}

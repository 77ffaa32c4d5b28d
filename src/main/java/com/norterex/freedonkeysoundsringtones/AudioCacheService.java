/*
 * Keeps the active audio cache map, lets callers download, look up and delete items in it, and
 * runs the download, load, save and update work in other services. download() marks a key pending,
 * counts it as active, puts up a foreground notification and starts FileDownloader.
 * FileDownloaderReceiver then updates the item's status, sends the event on as an AudioCache
 * broadcast and lowers the active count. When the count reaches zero, the cache is saved if a
 * status change is newer than the last confirmed save, and foreground mode ends. Loads and saves
 * are tracked one at a time through loadingFilename and savingFilename. A static table holds cache
 * maps by filename, and startSaver publishes the map there before it starts the saver.
 */
package com.norterex.freedonkeysoundsringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.norterex.freedonkeysoundsringtones.AudioCacheMap.DeleteListener;
import com.norterex.freedonkeysoundsringtones.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service keeps a dictionary with the local storage paths of all the files
 * it downloads. The key (an URL) is used as a lookup key, so there is only one
 * file downloaded for each URL. The dictionary is saved to disk before shutting
 * down if it has changed. The service sends local broadcasts, so it is possible
 * to respond when a download is complete.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Optional outside listener. When set, it is called after the STATUS_CHANGE broadcast for each
	 * status change in the active map.
	 */
	private StatusListener statusListener;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the cache file being loaded. loadCache ignores a second request for this name, and
	 * loader replies for other names are mostly ignored. It is reset to "" when the load finishes,
	 * is cancelled or fails.
	 */
	private String loadingFilename;
	/**
	 * Name of the cache file being saved. startSaver refuses a second save of the same name until
	 * AudioCacheSaverReceiver clears it on any outcome.
	 */
	private String savingFilename;
	/**
	 * Timestamp from the TIMESTAMP extra of the last SAVED reply; 0 if the reply had none.
	 * Example: a status change at 1500 and a confirmed save stamped 1000 still count as changed,
	 * because 1500 > 1000.
	 */
	private long lastSaveTime;
	/**
	 * Set on every status change in the active map and after each load or merge, so the next
	 * saveIfChanged writes the data.
	 */
	private long lastChangeTime;
	/**
	 * Downloads started by download() that have not ended. It goes up in
	 * showForegroundNotification and down on each finished, cancelled or failed download, and it
	 * is clamped at zero.
	 */
	private int activeDownloads;
	/**
	 * Keys of downloads in flight. It is set back to null whenever its last key is removed, so
	 * isPending can start with a null check.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Built once and reused, so that progress updates change one notification instead of building
	 * new ones.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance of the service. putCache creates it lazily as a
	 * ConcurrentHashMap, and getCache returns null until then.
	 */
	private static Map<String, AudioCacheMap> caches;
	
	String currentFilename = ""; // The filename of the currently active audio cache
	private String queuedFilename = ""; // The filename of the next audio cache to load
	
	/**
	 * Turns each per-file delete reported by a cache map into a DELETED broadcast, or into an
	 * ERROR broadcast that carries the file path.
	 */
	private DeleteListener deleteListener = new DeleteListener() {
		
		public final void onFileDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * First map, built when the object is constructed. onCreate replaces it only if it is null or
	 * the shared EMPTY_CACHE, and then attaches the status listener.
	 */
	AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
	
	/**
	 * Fixed capacity given to every map this service creates.
	 */
	static int getCacheCapacity() {
		return 1024;
	}
	
	/**
	 * Attached to the active map. It stamps lastChangeTime so the next saveIfChanged writes, then
	 * broadcasts the new status name with the item's filename.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		
		public final void onStatusChanged(String filename, CacheStatus newStatus) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.norterex.freedonkeysoundsringtones.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.STATUS", newStatus.name());
			intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FILE", filename);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) statusListener.onStatusChanged(filename, newStatus);
		}
	};
	
	/**
	 * Handles FileDownloader events. An event is accepted when it names the current cache file, or
	 * when its key is already in the active map, so downloads started for a cache that has since
	 * been switched out are still followed when the key exists here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The flag stays false when the event has no cache filename; then only the key lookup
			// can accept it.
			boolean isCurrentFilename = false;
			String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.AUDIO_CACHE_FILENAME");
			if (filename != null && filename.equals(currentFilename)) {
				isCurrentFilename = true;
			}
			// A download has begun. The key is marked pending even if it was queued by someone
			// else, and the event is sent on under this service's own DOWNLOADING action.
			if ("com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentFilename || cache.contains(key))) {
					String path = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.TO_PATH");
					cache.setStatus(key, CacheStatus.DOWNLOADING);
					addPending(key);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.norterex.freedonkeysoundsringtones.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI", key);
					downloadingIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
				
			}
			// A download has completed. The flag is set to true and the status to DOWNLOADED, and
			// the optional autoplay PendingIntent is fired.
			if ("com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentFilename || cache.contains(key)) {
						String path = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.TO_PATH");
						cache.setFlag(key, true);
						cache.setStatus(key, CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.norterex.freedonkeysoundsringtones.extra.AUTOPLAY", false)) {
							PendingIntent pending = intent.getParcelableExtra("com.norterex.freedonkeysoundsringtones.extra.AUTOPLAY_INTENT");
							if (pending != null) {
								try {
									// A PendingIntent that has been cancelled is skipped without
									// further action.
									pending.send();
								}
								catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// The decision is taken before the key leaves pendingDownloads, because
						// isPending would be false afterwards. Only events for the current file or
						// for keys pending here lower the count, so that a foreign completion does
						// not end the foreground mode of this service's own downloads.
						boolean decrement = false;
						if (isCurrentFilename || isPending(key)) {
							decrement = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (decrement) {
							activeDownloads--;
							// The last active download has ended: the clamp guards against counts
							// driven below zero, the cache is written if it changed, and the
							// notification is removed with the foreground state.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A completion for another cache file goes to AudioCacheUpdater, which records
					// it in that file. Its replies arrive at AudioCacheUpdaterReceiver. This
					// branch also runs when the key was accepted above through the active map.
					if (!isCurrentFilename) {
						String path = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && path != null && path.length() > 0)
						{
							Intent serviceIntent = new Intent("com.norterex.freedonkeysoundsringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// Every extra of the downloader broadcast is copied, then the cache
							// filename, key and path are set under the updater's own extra names.
							// Nothing is started if the filename or the path is empty.
							serviceIntent.putExtras(intent.getExtras());
							serviceIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.AUDIO_CACHE_FILENAME", filename);
							serviceIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.KEY", key);
							serviceIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.PATH", path);
							// From API 26 on, a background app must start services with
							// startForegroundService, and that service must then call
							// startForeground.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								startForegroundService(serviceIntent);
							}
							else {
								startService(serviceIntent);
							}
						}
					}
				}
			}
			// Progress update. Only the last segment of the path is shown, as in "/a/b/song.mp3"
			// becoming "song.mp3". A backslash is tried only when there is no slash, and the whole
			// path is used when neither is found. Missing byte counts default to 0.
			if ("com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentFilename || cache.contains(key))) {
					long progress = intent.getLongExtra("com.norterex.freedonkeysoundsringtones.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.norterex.freedonkeysoundsringtones.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.TO_PATH");
					String fileInfo = "";
					if (path != null) {
						int lastSeparator = path.lastIndexOf('/');
						if (lastSeparator < 0) {
							lastSeparator = path.lastIndexOf('\\');
						}
						fileInfo = path;
						if (lastSeparator >= 0) {
							fileInfo = path.substring(lastSeparator + 1);
						}
					}
					Notification notification = getNotificationBuilder()
							.setContentText(fileInfo)
							.setProgress((int)total, (int)progress, false)
							.build();
					// Uses the same id as the foreground notification, so it updates that one in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// Cancellation sets the item's status. The pending entry and the count are released
			// only for the current file or for keys pending here, as with completions.
			if ("com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentFilename || cache.contains(key))) {
					cache.setStatus(key, CacheStatus.CANCELLED);
					if (isCurrentFilename || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// The downloader's message, if any, goes on under the FILE extra; without one,
			// broadcastError sends an empty FILE. Pending and count are then released as on
			// cancellation.
			if ("com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentFilename || cache.contains(key))) {
					cache.setStatus(key, CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.norterex.freedonkeysoundsringtones.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}
					if (isCurrentFilename || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles replies from AudioCacheUpdater after it records a download in another cache file.
	 * SAVED fires the optional autoplay intent and always broadcasts DOWNLOADED. Only keys pending
	 * here also release their slot and lower the count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norterex.freedonkeysoundsringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.PATH");
					if (intent.getBooleanExtra("com.norterex.freedonkeysoundsringtones.extra.AUTOPLAY", false)) {
						PendingIntent pending = intent.getParcelableExtra("com.norterex.freedonkeysoundsringtones.extra.AUTOPLAY_INTENT");
						if (pending != null) {
							try {
								pending.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.norterex.freedonkeysoundsringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.norterex.freedonkeysoundsringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles saver replies, counting only those for savingFilename. Every outcome frees the save
	 * slot and starts any load waiting in queuedFilename. Only SAVED moves lastSaveTime forward,
	 * so after a cancel or error hasChanged stays true and a later saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norterex.freedonkeysoundsringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = intent.getLongExtra("com.norterex.freedonkeysoundsringtones.extra.TIMESTAMP", 0);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.norterex.freedonkeysoundsringtones.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.norterex.freedonkeysoundsringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.norterex.freedonkeysoundsringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Each call counts one more active download. The same notification id is used for progress, so
	 * later updates replace this notification.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * A null map removes the entry, and a null or empty filename is ignored. The table is created
	 * on first use.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (caches == null) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (caches != null) {
			if (cache != null) {
				caches.put(filename, cache);
			}
			else {
				caches.remove(filename);
			}
		}
	}
	
	/**
	 * The filename must not be null. An empty name returns false without reading preferences. The
	 * flag is the one written by markNotFound.
	 */
	static boolean isNotFound(Context context, String filename) {
		if (filename.length() <= 0) return false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		boolean notFound = false;
		if (prefs != null) {
			notFound = prefs.getBoolean("notfound_" + filename, false);
		}
		return notFound;
	}
	
	/**
	 * Does nothing for an empty filename, a null map, or a file whose save is already in flight. A
	 * different filename may start while another save is running; that overwrites savingFilename,
	 * so the earlier reply will no longer match.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (cache == null) return;
		if (filename.equals(savingFilename)) return;
		Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
		// The map is published in the static table under the filename before the saver starts, and
		// the start time goes with it as TIMESTAMP.
		AudioCacheService.putCache(filename, cache);
		serviceIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME", filename);
		serviceIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.TIMESTAMP", System.currentTimeMillis());
		savingFilename = filename;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(serviceIntent);
		}
		else {
			startService(serviceIntent);
		}
	}
	
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0 || caches == null) return null;
		return caches.get(filename);
	}

	/**
	 * Stores a lasting flag "notfound_" plus the filename in the service's private preferences.
	 * apply() writes it to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Always saves under currentFilename; with an empty current name startSaver returns at once.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFilename, cache);
		}
	}
	
	/**
	 * Handles loader replies. A normal load of the current file makes its map active. A load with
	 * MERGE_AND_DELETE instead folds another file into the active cache and then retires that
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norterex.freedonkeysoundsringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge path: the loaded map takes the listeners and absorbs the active map's
					// entries. It then becomes the active map under currentFilename, its own file
					// is deleted from app storage and flagged not found, and its table entry is
					// removed.
					if (intent.getBooleanExtra("com.norterex.freedonkeysoundsringtones.extra.MERGE_AND_DELETE", false)) {
						boolean renamed = false;
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap renamedCache = getCache(filename);
							if (renamedCache != null) {
				                renamedCache.deleteListener = deleteListener;
				                renamedCache.statusListener = cacheStatusListener;
								if (renamedCache != cache && cache != null) {
									renamedCache.mergeFrom(cache);
								}
								cache = renamedCache;
								putCache(currentFilename, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs in the background, and its
								// result is not used.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										public void onResult(boolean success) {
										}
									});
									task.execute(path);
								}
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (caches != null) {
									caches.remove(filename);
								}
								renamed = true;
							}
						}
						// The change time is stamped only when a merge really happened, so that
						// the merged data gets saved.
						if (renamed) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						switchCache(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if (filename.equals(loadingFilename)) {
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.norterex.freedonkeysoundsringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.norterex.freedonkeysoundsringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME");
				if (intent.getBooleanExtra("com.norterex.freedonkeysoundsringtones.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.norterex.freedonkeysoundsringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME");
				if (!intent.getBooleanExtra("com.norterex.freedonkeysoundsringtones.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.norterex.freedonkeysoundsringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI", key);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The cache counts as changed when its last status change or load is newer than the start of
	 * its last confirmed save. Equal times count as unchanged.
	 */
	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Uses the "audio_cache" channel that onCreate creates on API 26 and later. It is ongoing and
	 * alerts only once, so progress updates don't sound again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * A set, so marking the same key twice keeps one entry.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Saves the active map under the given name, which may differ from currentFilename.
	 */
	final void saveCache(String filename) {
		startSaver(filename, cache);
	}
	
	/**
	 * Each item setter passes through to the active map and does nothing once onDestroy has
	 * cleared it.
	 */
	public final void setItemSize(String key, int size) {
		if (cache != null) {
			cache.setSize(key, size);
		}
	}

	public final void setItemSizeAndStatus(String key, int size, CacheStatus status) {
		if (cache != null) {
			cache.setSizeAndStatus(key, size, status);
		}
	}
	
	public final void setItemStatus(String key, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.norterex.freedonkeysoundsringtones.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI", key);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Makes the map for filename active. If the table has none, a fresh empty map is registered
	 * and a load is started to fill it. Otherwise the found map takes the listeners and, if merge
	 * is set, first absorbs the entries of the previous active map.
	 */
	final void switchCache(String filename, boolean merge) {
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
			cache.statusListener = cacheStatusListener;
			putCache(filename, cache);
			loadCache(filename);
		}
		else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
			if (merge && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		currentFilename = filename;
	}
	
	/**
	 * Returns true when the key is already pending, when a stored copy still exists on disk, or
	 * when a download was started. It returns false with no active map, an empty key or no
	 * network. force skips the stored-copy check and downloads again.
	 */
	public final boolean download(String key, boolean force, boolean autoplay, PendingIntent pendingIntent)
	{
		if (isPending(key)) {
			return true;
		}
		if (cache == null) return false;
		if (key == null || key.length() <= 0) return false;
		// If the recorded file has vanished, the code falls through and downloads again.
		if (!force && cache.isStored(key)) {
			String path = cache.getPath(key);
			File file = new File(path);
			if (file.exists()) {
				cache.setStatus(key, CacheStatus.READY);
				broadcastAlreadyInCache(key, path);
				return true;
			}
		}
		if (!ConnectivityChecker.isConnected()) return false;
		cache.setStatus(key, CacheStatus.QUEUED);
		String path;
		// The directory is made before a path inside it is created and recorded for the key.
		File dir = new File(cache.getDirectory());
		dir.mkdirs();
		path = cache.createPath(key);
		cache.setPath(key, path);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI", key);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.TO_PATH", cache.getPath(key));
		// The downloader is asked to accept audio, reject text/html responses and not overwrite.
		// The current filename goes along so that the receivers can later tell whether an event
		// belongs to the active cache.
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.TIMESTAMP", System.currentTimeMillis());
		if (pendingIntent != null) {
			intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.AUTOPLAY_INTENT", pendingIntent);
		}
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.OVERWRITE", false);
		ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.norterex.freedonkeysoundsringtones.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		// The foreground notification goes up, and the active count is raised, only for a download
		// that is started, so that its end lowers the count again.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		showForegroundNotification(notification);
		startService(intent);
		addPending(key);
		return true;
	}

	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	/**
	 * Ignores an empty name and a repeat of the load in flight. A different name replaces
	 * loadingFilename, so the earlier load's reply will no longer be matched. A queued request for
	 * the same name is cleared because it is now running.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		if (filename.equals(loadingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.norterex.freedonkeysoundsringtones.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.norterex.freedonkeysoundsringtones.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends an empty FILE extra, unlike broadcastErrorMessage, which carries both the key and a
	 * message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.norterex.freedonkeysoundsringtones.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FILE","");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.norterex.freedonkeysoundsringtones.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI", key);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.norterex.freedonkeysoundsringtones.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null-safe in both the set and the key, so it can run before download validates its key.
	 */
	final boolean isPending(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}
	
	/**
	 * Plain download: uses a stored copy when there is one, with no autoplay.
	 */
	public final boolean queueDownload(String key)
	{
		return download(key, false, false, null);
	}
	
	/**
	 * Returns false with no map, an empty key or no network, and false when the key is not stored.
	 * Otherwise it returns true at once, before any background delete has finished; the outcome
	 * then arrives as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(String key) {
		if (cache == null) return false;
		if (key == null || key.length() <= 0) return false;
		if (!ConnectivityChecker.isConnected()) return false;
		if (cache.isStored(key)) {
			String path = cache.getPath(key);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The callback runs later and uses whatever map is active at that moment.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						public void onResult(boolean success) {
							if (success) {
								cache.setFlag(key, false);
								cache.setStatus(key, CacheStatus.READY);
								broadcastDeleted(key, path);
							}
							else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				}
				else {
					// The file is already gone: the item is reset right away and no broadcast is
					// sent.
					cache.setFlag(key, false);
					cache.setStatus(key, CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns CacheItem.empty() instead of null when there is no active map.
	 */
	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}
	
	public final boolean hasItem(String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		else return false;
	}
	
	public final boolean isCached(String key) {
		if (cache != null) {
			return cache.isStored(key);
		}
		else return false;
	}
	
	public final String getItemPath(String key) {
		if (cache != null) {
			return cache.getPath(key);
		}
		else return "";
	}
	
	public final String getItemName(String path) {
		if (cache != null) {
			return cache.getName(path);
		}
		return "";
	}
	
	public final void setItemFlag(String key, boolean value) {
		if (cache != null) {
			cache.setFlag(key, value);
		}
	}
	
	/**
	 * Binders get a ServiceBinder around this instance, so they can call the AudioCacheApi methods
	 * directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
		}
		cache.statusListener = cacheStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norterex.freedonkeysoundsringtones.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.norterex.freedonkeysoundsringtones.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.norterex.freedonkeysoundsringtones.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norterex.freedonkeysoundsringtones.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.norterex.freedonkeysoundsringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.norterex.freedonkeysoundsringtones.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.norterex.freedonkeysoundsringtones.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norterex.freedonkeysoundsringtones.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.norterex.freedonkeysoundsringtones.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.norterex.freedonkeysoundsringtones.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		String action = intent.getAction();
		if (action.equals("com.norterex.freedonkeysoundsringtones.AudioCache.action.START")) {
		}
		else if (action.equals("com.norterex.freedonkeysoundsringtones.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			if (!intent.getBooleanExtra("com.norterex.freedonkeysoundsringtones.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.norterex.freedonkeysoundsringtones.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadCache(filename);
		}
		else if (action.equals("com.norterex.freedonkeysoundsringtones.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.norterex.freedonkeysoundsringtones.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI");
			boolean force = intent.getBooleanExtra("com.norterex.freedonkeysoundsringtones.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.norterex.freedonkeysoundsringtones.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.norterex.freedonkeysoundsringtones.extra.AUTOPLAY_INTENT");
			download(key, force, autoplay, pendingIntent);
		}
		else if (action.equals("com.norterex.freedonkeysoundsringtones.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI"));
		}
		// With START_NOT_STICKY the system does not recreate the service after a kill unless
		// starts are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
}

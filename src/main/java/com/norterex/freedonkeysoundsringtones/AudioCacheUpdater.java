package com.norterex.freedonkeysoundsringtones;

import android.app.PendingIntent;
import android.content.Intent;

import com.norterex.freedonkeysoundsringtones.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in a cache file that is not the active one. SET_DOWNLOADED marks KEY as
 * stored at PATH and DOWNLOADED in the cache AUDIO_CACHE_FILENAME, saves that file and answers
 * SAVED with KEY, PATH and the autoplay extras, or CANCELLED or ERROR with KEY.
 */
public class AudioCacheUpdater extends CancellableIntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground();
	}

	@Override
	void handle(Intent intent) {
		// Other actions are ignored without any broadcast.
		if (!"com.norterex.freedonkeysoundsringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.KEY");
		String path = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.PATH");
		// The result starts as ERROR, so an IOException anywhere below answers ERROR carrying only
		// KEY.
		Intent resultIntent = new Intent("com.norterex.freedonkeysoundsringtones.AudioCacheUpdater.broadcast.ERROR");
		// A cache that is registered in memory is updated there; otherwise its file is read.
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		try {
			// A missing file gives a fresh map of the service's capacity, so the first update
			// creates the file.
			if (cache == null) {
				try (InputStream in = openFileInput(filename)) {
					cache = AudioCacheMap.read(in);
				}
				catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				}
			}
			// The cancel is checked after reading and before any change, so a cancelled update
			// leaves the file untouched.
			if (cancelled) {
				resultIntent.setAction("com.norterex.freedonkeysoundsringtones.AudioCacheUpdater.broadcast.CANCELLED");
			}
			else {
				// Each setter creates the entry if it is missing. setStatus notifies only on a
				// change, and a map read from file has no statusListener.
				cache.setPath(key, path);
				cache.setFlag(key, true);
				cache.setStatus(key, CacheStatus.DOWNLOADED);
				// A map registered in memory is changed in place and also saved here.
				try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					cache.write(out);
				}
				resultIntent.setAction("com.norterex.freedonkeysoundsringtones.AudioCacheUpdater.broadcast.SAVED");
				// PATH and the autoplay extras go only on SAVED. AUTOPLAY defaults to false.
				resultIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.PATH", path);
				resultIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.AUTOPLAY", intent.getBooleanExtra("com.norterex.freedonkeysoundsringtones.extra.AUTOPLAY", false));
				resultIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.norterex.freedonkeysoundsringtones.extra.AUTOPLAY_INTENT"));
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY goes on every result, whichever action was set.
		resultIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.KEY", key);
		broadcastManager.sendBroadcast(resultIntent);
	}
}

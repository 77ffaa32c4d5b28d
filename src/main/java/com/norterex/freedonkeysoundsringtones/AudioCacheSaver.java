package com.norterex.freedonkeysoundsringtones;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService published under FILENAME to the app's private file
 * of that name, and answers SAVED, CANCELLED or ERROR with the FILENAME and the TIMESTAMP of the
 * request.
 */
public class AudioCacheSaver extends CancellableIntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Goes to the foreground in onCreate, before any intent is handled.
		startForeground();
	}

	@Override
	void handle(Intent intent) {
		String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME");
		String result = "ERROR";
		// null when nothing is published under filename; the result then stays ERROR.
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// The cancel is checked only before writing; a write that has started runs to the end.
		if (cancelled) {
			result = "CANCELLED";
		}
		else if (cache != null) {
			// MODE_PRIVATE replaces the file. A write that fails partway leaves it partial and
			// answers ERROR.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cache.write(out);
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent resultIntent = new Intent("com.norterex.freedonkeysoundsringtones.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME", filename);
		// The TIMESTAMP is echoed back, 0 when the request had none.
		resultIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.TIMESTAMP", intent.getLongExtra("com.norterex.freedonkeysoundsringtones.extra.TIMESTAMP", 0));
		broadcastManager.sendBroadcast(resultIntent);
	}
}

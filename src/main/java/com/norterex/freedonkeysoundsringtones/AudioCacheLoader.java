package com.norterex.freedonkeysoundsringtones;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a map, publishes it with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the
 * FILENAME and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends CancellableIntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	void handle(Intent intent) {
		String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME");
		String result;
		// try-with-resources closes the file on every outcome, including a cancel.
		try (InputStream in = openFileInput(filename)) {
			AudioCacheMap cache = AudioCacheMap.read(in);
			// The cancel is checked only after the whole file is read, so a cancelled load never
			// replaces the published cache.
			if (cancelled) {
				result = "CANCELLED";
			}
			else {
				AudioCacheService.putCache(filename, cache);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent resultIntent = new Intent("com.norterex.freedonkeysoundsringtones.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME", filename);
		// The flag is echoed back and defaults to false.
		resultIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.norterex.freedonkeysoundsringtones.extra.MERGE_AND_DELETE", false));
		broadcastManager.sendBroadcast(resultIntent);
	}
}

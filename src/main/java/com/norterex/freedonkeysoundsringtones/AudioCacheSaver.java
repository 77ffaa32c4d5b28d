package com.norterex.freedonkeysoundsringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService published under FILENAME to the app's private file
 * of that name, and answers SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Started with startForegroundService, so it has to go to the foreground.
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.norterex.freedonkeysoundsringtones.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || "com.norterex.freedonkeysoundsringtones.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME");
		String result = "ERROR";
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		if (cancelled) {
			result = "CANCELLED";
		}
		else if (cache != null) {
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
		broadcastManager.sendBroadcast(resultIntent);
	}
}

package com.norterex.freedonkeysoundsringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The IntentServices of the audio cache. Each takes its CANCEL action the way
 * Audio105272_PlaylistManager does: on the main thread, because the worker thread is busy with the
 * current intent, which reads the flag set here.
 */
abstract class CancellableIntentService extends IntentService {

	LocalBroadcastManager broadcastManager;
	/**
	 * volatile because onStartCommand sets it on the main thread while handle reads it on the
	 * worker thread.
	 */
	volatile boolean cancelled;
	private final String cancelAction;

	CancellableIntentService(String name) {
		super(name);
		// For example, "FileDownloader" gives
		// "com.norterex.freedonkeysoundsringtones.FileDownloader.action.CANCEL".
		cancelAction = "com.norterex.freedonkeysoundsringtones." + name + ".action.CANCEL";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * For a service started with startForegroundService, which has to go to the foreground.
	 */
	void startForeground() {
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && cancelAction.equals(intent.getAction())) {
			// Never reset on this instance, so intents already queued behind the cancel also see
			// it set.
			cancelled = true;
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && !cancelAction.equals(intent.getAction())) {
			handle(intent);
		}
	}

	/**
	 * Does the work of an intent other than CANCEL, on the worker thread.
	 */
	abstract void handle(Intent intent);
}

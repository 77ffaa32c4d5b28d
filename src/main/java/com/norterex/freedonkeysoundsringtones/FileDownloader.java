/*
 * Runs each download request on the IntentService worker thread, one after another. handle first
 * checks for an existing file, then connects and rejects HTTP errors and listed MIME types. It
 * then streams the body into TO_PATH while broadcasting progress, and each outcome is sent through
 * broadcast, which copies the request's extras into the result. The cancelled flag from
 * CancellableIntentService ends the copy loop between buffers.
 */
package com.norterex.freedonkeysoundsringtones;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH with an HTTP GET, one request at a time on a worker thread. Every
 * broadcast it sends carries the extras of the request: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * ERROR (with ERROR_MESSAGE) or CANCELLED.
 */
public class FileDownloader extends CancellableIntentService {

	private static final String BROADCAST = "com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.";

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	void handle(Intent intent) {
		String fromUri = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.TO_PATH"));
		// Unless OVERWRITE is set, an existing file counts as done: DOWNLOADED is sent with no
		// DOWNLOADING before it, and nothing is fetched.
		if (!intent.getBooleanExtra("com.norterex.freedonkeysoundsringtones.extra.OVERWRITE", false) && file.exists()) {
			broadcast(intent, "DOWNLOADED", null);
			return;
		}
		broadcast(intent, "DOWNLOADING", null);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request; a 404 with message Not Found gives the error text
			// "404 Not Found: " followed by the URI.
			int code = connection.getResponseCode();
			if (code >= 400) {
				broadcast(intent, "ERROR", code + " " + connection.getResponseMessage() + ": " + fromUri);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.norterex.freedonkeysoundsringtones.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: "audio/MPEG; charset=x" becomes "audio/mpeg", so
			// list entries have to be lowercase and carry no parameters.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				broadcast(intent, "ERROR", "Unacceptable type " + type + ": " + fromUri);
				return;
			}
			// getContentLength is -1 when the server sends no length, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long progress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				// Stops at the end of the stream or when cancelled; the flag is checked once per
				// 64 KiB buffer, so one more buffer may be written after a cancel.
				for (int count = in.read(buffer); count >= 0 && !cancelled; count = in.read(buffer)) {
					out.write(buffer, 0, count);
					progress += count;
					Intent progressIntent = new Intent(BROADCAST + "PROGRESS");
					progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
					progressIntent.putExtras(intent);
					progressIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.PROGRESS_BYTES", progress);
					progressIntent.putExtra("com.norterex.freedonkeysoundsringtones.extra.TOTAL_BYTES", total);
					broadcastManager.sendBroadcast(progressIntent);
				}
			}
			// A cancelled copy leaves a partial file, which is deleted before CANCELLED is sent.
			if (cancelled) {
				file.delete();
				broadcast(intent, "CANCELLED", null);
			}
			else {
				broadcast(intent, "DOWNLOADED", null);
			}
		}
		catch (IOException e) {
			// Also catches a malformed URI and failures while connecting; any partial file is
			// deleted.
			file.delete();
			broadcast(intent, "ERROR", e.toString());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * errorMessage is added only when it is not null.
	 */
	private void broadcast(Intent request, String name, String errorMessage) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if (errorMessage != null) {
			intent.putExtra("com.norterex.freedonkeysoundsringtones.extra.ERROR_MESSAGE", errorMessage);
		}
		broadcastManager.sendBroadcast(intent);
	}
}

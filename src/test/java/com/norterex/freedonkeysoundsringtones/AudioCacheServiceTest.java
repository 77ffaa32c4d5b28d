/*
 * Tests AudioCacheService through its start intents and its bound AudioCacheApi, with Host
 * recording broadcasts and running the service's work. setUp switches the service to a fresh
 * test.cache, waits for the error that a missing file gives, and clears the log, so each test sees
 * only its own broadcasts. The tests cover download, error and cancel paths, deletion, saving and
 * loading cache files, merging an older file, recording a download in the cache file it started
 * under, and eviction past the capacity. Most waits are on a broadcast action, on a count of one,
 * or on an entry's status.
 */
package com.norterex.freedonkeysoundsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norterex.freedonkeysoundsringtones.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cache service's jobs, run from its intents and its binder with Robolectric as the host and
 * the sounds served from stubs/sounds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The three prefixes build broadcast action, intent action and extra names; for example CACHE
	 * + "SAVED" is the save broadcast.
	 */
	private static final String CACHE = "com.norterex.freedonkeysoundsringtones.AudioCache.broadcast.";
	private static final String ACTION = "com.norterex.freedonkeysoundsringtones.AudioCache.action.";
	private static final String EXTRA = "com.norterex.freedonkeysoundsringtones.extra.";
	private Host host;
	private AudioCacheService service;
	private AudioCacheApi api;
	private String base;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		host = new Host();
		// Every action a test waits on or counts must be listed here, since only these are
		// recorded.
		host.listen(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "DELETED",
				CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE", "com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.PROGRESS");
		service = host.service(AudioCacheService.class);
		// The binder returns the service itself, so api and service are the same object seen
		// through the API.
		api = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
		base = host.app.getString(R.string.audio_base_uri);
		// A first start finds no cache file and says so.
		service.switchCache("test.cache", false);
		host.runUntil(CACHE + "ERROR");
		// Drops the setUp broadcasts so counts in the tests start at zero.
		host.received.clear();
	}

	private Intent intent(String action, String key) {
		// An explicit intent to the service carrying the key in the FROM_URI extra.
		return new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", key);
	}

	/**
	 * Counts recorded broadcasts with this action, for waits that need a second occurrence.
	 */
	private int count(String action) {
		int count = 0;
		for (Intent intent : host.received) {
			if (action.equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	private Callable<Boolean> status(final String key, final CacheStatus status) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Polled by runUntil, so it reads the live entry each time.
				return service.getItem(key).status == status;
			}
		};
	}

	@Test
	public void downloadCachesTheSoundAndSavesTheCacheAfterTheLastDownload() throws Exception {
		String key = base + "bray.wav";
		// The autoplay PendingIntent is a broadcast that the test later finds as the first
		// broadcast sent.
		host.app.startService(intent("DOWNLOAD", key).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)));
		// SAVED is awaited rather than DOWNLOADED, because the cache file is written after the
		// last download ends.
		host.runUntil(CACHE + "SAVED");
		File file = new File(host.last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(new File("stubs/sounds/bray.wav").length(), file.length());
		assertEquals(file.getPath(), host.last(CACHE + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
		// The last progress broadcast reports the full file length.
		assertEquals(file.length(), host.last("com.norterex.freedonkeysoundsringtones.FileDownloader.broadcast.PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertTrue(api.isCached(key));
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : host.received) {
			if ((CACHE + "STATUS_CHANGE").equals(intent.getAction())) {
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		// Exactly three status changes, in this order, for one download.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
		try (FileInputStream in = new FileInputStream(host.app.getFileStreamPath("test.cache"))) {
			// The file on disk maps the key to the same path the DOWNLOADED broadcast gave.
			assertEquals(file.getPath(), AudioCacheMap.read(in).getPath(key));
		}

		// A stored sound is not fetched again, and what answers so leaves nothing running: the
		// next download ends in a save again.
		host.app.startService(intent("DOWNLOAD", key));
		host.runUntil(CACHE + "ALREADY_IN_CACHE");
		api.queueDownload(base + "snort.wav");
		host.runUntil(status(base + "snort.wav", CacheStatus.DOWNLOADED));
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Two saves: one after the first download and one after snort.wav; the
				// ALREADY_IN_CACHE answer adds none.
				return count(CACHE + "SAVED") == 2;
			}
		});
		// The service leaves the foreground once no download remains.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadErrorsAreBroadcast() throws Exception {
		// The server answers a folder with an HTML listing, and a missing file with 404.
		host.app.startService(intent("DOWNLOAD", base));
		host.runUntil(status(base, CacheStatus.ERROR));
		assertTrue(host.last(CACHE + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
		// The HTML listing is not kept as a cached file.
		assertFalse(new File(api.getItemPath(base)).exists());
		api.queueDownload(base + "missing.wav");
		host.runUntil(status(base + "missing.wav", CacheStatus.ERROR));
		assertTrue(host.last(CACHE + "ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
		// An empty key is refused and queues nothing.
		assertFalse(api.queueDownload(""));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aCancelledDownloadIsMarkedCancelled() throws Exception {
		String key = base + "heehaw.wav";
		// The cancel is sent to FileDownloader before the download is queued, and the key still
		// ends CANCELLED.
		host.app.startService(new Intent("com.norterex.freedonkeysoundsringtones.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
		api.queueDownload(key);
		host.runUntil(status(key, CacheStatus.CANCELLED));
		assertFalse(new File(api.getItemPath(key)).exists());
		// A cancelled download still ends in a save of the cache file.
		host.runUntil(CACHE + "SAVED");
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void boundApiAndDelete() throws Exception {
		String key = base + "heehaw.wav";
		assertTrue(api.queueDownload(key));
		host.runUntil(CACHE + "DOWNLOADED");
		String path = api.getItemPath(key);
		assertTrue(path.startsWith(api.getCacheDirectory()));
		// getItemName reverses getItemPath, giving back the key for a cached path.
		assertEquals(key, api.getItemName(path));

		host.app.startService(intent("DELETE", key));
		assertEquals(path, host.runUntil(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(api.isCached(key));
		// Deletion resets the entry to READY rather than removing it.
		assertEquals(CacheStatus.READY, api.getItem(key).status);
		// An entry whose file is already gone is reset at once, with no DELETED.
		api.setItemFlag(key, true);
		api.setItemStatus(key, CacheStatus.DOWNLOADED);
		assertTrue(api.deleteItem(key));
		assertFalse(api.isCached(key));
		assertEquals(CacheStatus.READY, api.getItem(key).status);
		assertFalse(api.deleteItem(key));
		// The entry is still READY after the second, refused delete.
		host.runUntil(status(key, CacheStatus.READY));
		// Only the first delete, which removed a real file, broadcast DELETED.
		assertEquals(1, count(CACHE + "DELETED"));

		api.setItemSizeAndStatus("other", 7, CacheStatus.QUEUED);
		// setItemSize changes the size alone; the QUEUED status set with 7 stays.
		api.setItemSize("other", 8);
		assertTrue(api.hasItem("other"));
		assertEquals(8, api.getItem("other").size);
		assertEquals(CacheStatus.QUEUED, api.getItem("other").status);
		// hasItem is false for a key that was never set.
		assertFalse(api.hasItem("none"));
	}

	@Test
	public void saveAndLoadTheCacheFile() throws Exception {
		// The QUEUED entry marks the cache as changed, so the ONLY_IF_CHANGED save below runs.
		api.setItemStatus("a", CacheStatus.QUEUED);
		host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		// With no FILENAME extra the save goes to the active file, test.cache.
		assertEquals("test.cache", host.runUntil(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Nothing changed since: only a save without ONLY_IF_CHANGED runs.
		host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "copy.cache"));
		// Two SAVED in all, the first save and the copy, shows the middle request saved nothing.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count(CACHE + "SAVED") == 2;
			}
		});
		assertEquals("copy.cache", host.last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

		// The loaded map becomes the active one and keeps what was made while it loaded.
		AudioCacheMap before = service.cache;
		api.setItemStatus("b", CacheStatus.QUEUED);
		host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
		assertEquals("test.cache", host.runUntil(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		// The load replaces the cache object and registers it under test.cache.
		assertTrue(service.cache != before && AudioCacheService.getCache("test.cache") == service.cache);
		assertTrue(api.hasItem("a"));
		assertTrue(api.hasItem("b"));
		// Another file's load is answered too, and leaves that file free to load again.
		for (int i = 0; i < 2; i++) {
			host.received.clear();
			// Running the load twice shows the first one left copy.cache free to load again.
			host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "copy.cache"));
			assertEquals("copy.cache", host.runUntil(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		}
		// Loading copy.cache does not change which cache is active.
		assertTrue(AudioCacheService.getCache("test.cache") == service.cache);

		host.received.clear();
		host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "missing.cache"));
		// A missing file is answered with ERROR whose FILE extra is empty.
		assertEquals("", host.runUntil(CACHE + "ERROR").getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void mergeAndDeleteTakesInAnOlderCacheFile() throws Exception {
		// Builds and writes an older cache file holding the single entry old.
		AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		old.setStatus("old", CacheStatus.READY);
		try (OutputStream out = host.app.openFileOutput("old.cache", Context.MODE_PRIVATE)) {
			old.write(out);
		}
		api.setItemStatus("new", CacheStatus.QUEUED);
		// Sent to AudioCacheLoader directly with MERGE_AND_DELETE, so its entries join the active
		// cache.
		host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		assertEquals("old.cache", host.runUntil(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(api.hasItem("old"));
		assertTrue(api.hasItem("new"));
		assertTrue(AudioCacheService.getCache("test.cache") == service.cache);
		// The merged file is not registered as a cache of its own and is marked not found.
		assertNull(AudioCacheService.getCache("old.cache"));
		assertTrue(AudioCacheService.isNotFound(host.app, "old.cache"));
		// The file itself is deleted later, so the test waits for it to go.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !host.app.getFileStreamPath("old.cache").exists();
			}
		});
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String key = base + "bray.wav";
		api.queueDownload(key);
		// Switching before the download ends makes the active cache other.cache while the download
		// still belongs to test.cache.
		service.switchCache("other.cache", false);
		assertEquals(key, host.runUntil(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// The new active cache has no entry for the key.
		assertFalse(api.hasItem(key));
		AudioCacheMap cache;
		try (FileInputStream in = new FileInputStream(host.app.getFileStreamPath("test.cache"))) {
			cache = AudioCacheMap.read(in);
		}
		// test.cache on disk records the key as stored, with status DOWNLOADED and an existing
		// file.
		assertTrue(cache.isStored(key));
		assertEquals(CacheStatus.DOWNLOADED, cache.getItem(key).status);
		assertTrue(new File(cache.getPath(key)).exists());
	}

	@Test
	public void theLeastRecentlyUsedEntryGoesPastTheCapacity() throws Exception {
		String key = base + "snort.wav";
		api.queueDownload(key);
		String path = host.runUntil(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		host.received.clear();
		// Adding capacity new keys on top of snort.wav gives capacity + 1 entries, so the least
		// recently used one, snort.wav, is evicted.
		for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) {
			api.setItemStatus("key" + i, CacheStatus.QUEUED);
		}
		// The eviction deletes snort.wav's entry and broadcasts DELETED with its key.
		assertEquals(key, host.runUntil(CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(api.hasItem(key));
		assertTrue(api.hasItem("key0"));
		assertFalse(new File(path).exists());
		// One STATUS_CHANGE per new key, capacity in all, since the log was cleared before the
		// loop and the eviction adds none.
		assertEquals(AudioCacheService.getCacheCapacity(), count(CACHE + "STATUS_CHANGE"));
	}
}

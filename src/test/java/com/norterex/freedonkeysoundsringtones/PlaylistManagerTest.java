/*
 * Tests the playlist manager service only through the intents it is started with, the local
 * broadcasts it sends back, and the static and stored state it leaves behind. Each test gets a new
 * Host, which resets that state and waits for the sound server. The run helper clears the
 * broadcasts recorded so far, starts the service and drives Host until the named broadcast
 * arrives. Checks after a run therefore see only that run's broadcasts. The tests compare
 * playlists by a text rendering of their fields, read the stored status through readStatus, and in
 * the last test write it straight into shared preferences.
 */
package com.norterex.freedonkeysoundsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts Audio105272_PlaylistManager with its intents under Robolectric, with Host running the
 * service, and checks its broadcasts, its loaded playlist and its stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
   private static final String ACTION = Audio105272_PlaylistManager.getPrefix() + "action.";
   private static final String BROADCAST = Audio105272_PlaylistManager.getPrefix() + "broadcast.";
   /**
    * Unlike the action and broadcast prefixes, the extra keys use this fixed string.
    */
   private static final String EXTRA = "com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.";
   private Host host;

   @Before
   public void setUp() throws Exception {
      this.host = new Host();
      // Registered before any start so no broadcast is missed; failure broadcasts are included so
      // a run expecting ERROR or PLAYLIST_NOT_LOADED can finish too.
      this.host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
   }

   @Test
   public void loadsSavedPlaylist() throws Exception {
      // Two tracks, one with a bare file name, so the check covers a track that is not a full URI.
      Playlist saved = donkeys();
      saved.tracks.add(new AudioItem("bray.wav", "Bray", "A short bray", "audio"));
      new Playlist.PlaylistFile(saved).save(this.host.app, "saved.json");
      Intent loaded = this.run(Audio105272_PlaylistManager.createLoadIntent(this.host.app, "saved.json"), "PLAYLIST_LOADED");
      assertEquals("donkeys", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
      assertPlaylist(saved, Audio105272_PlaylistManager.getLoadedPlaylist());
      assertEquals(PlaylistStatus.FRESH, Audio105272_PlaylistManager.readStatus(this.host.app));
      // The manager must hand the same object to AudioService, not a copy.
      assertSame(Audio105272_PlaylistManager.getLoadedPlaylist(), AudioService.playlist);
   }

   @Test
   public void reportsLoadErrors() throws Exception {
      // A timestamp of 1 ms after the epoch is far older than the one-minute MAX_AGE set below, so
      // the load must report STALE.
      this.write("old.json", "{\"timestamp\": 1, \"id\": \"old\"}");
      Intent stale = Audio105272_PlaylistManager.createLoadIntent(this.host.app, "old.json");
      stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
      assertEquals("STALE", this.run(stale, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
      assertEquals("NOT_FOUND", this.run(Audio105272_PlaylistManager.createLoadIntent(this.host.app, "missing.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
      this.write("bad.json", "not json");
      Intent bad = this.run(Audio105272_PlaylistManager.createLoadIntent(this.host.app, "bad.json"), "PLAYLIST_NOT_LOADED");
      assertEquals("ERROR_LOADING", bad.getStringExtra(EXTRA + "STATUS"));
      assertEquals("bad.json", bad.getStringExtra(EXTRA + "FILENAME"));
      // A null file name gives an ERROR broadcast, not PLAYLIST_NOT_LOADED; run cleared received
      // first, so the next check covers this last run only.
      assertEquals("ERROR_LOADING", this.run(Audio105272_PlaylistManager.createLoadIntent(this.host.app, null), "ERROR").getStringExtra(EXTRA + "STATUS"));
      assertNull(this.host.last(BROADCAST + "PLAYLIST_NOT_LOADED"));
      // None of the failed loads above may leave a playlist loaded or pass one to AudioService.
      assertNull(Audio105272_PlaylistManager.getLoadedPlaylist());
      assertNull(AudioService.playlist);
   }

   @Test
   public void expandsSavesAndReloads() throws Exception {
      // Expanded tracks are expected to be this base URI plus the file names, so the test uses the
      // same resource as the manager.
      String baseUri = this.host.app.getString(R.string.audio_base_uri);
      Playlist current = new Playlist("donkeys", "Donkey sounds", baseUri);
      current.category = "animals";
      current.author = "Norterex";
      current.coverUri = "http://example.com/cover.png";
      // Expanding works on the playlist already in memory, so it is set directly and no file is
      // loaded first.
      Audio105272_PlaylistManager.setLoadedPlaylist(current);
      Intent expand = this.intent("EXPAND");
      expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
      expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
      expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
      expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
      expand.putExtra(EXTRA + "FILENAME", "expanded.json");
      // With saving requested, the run waits for PLAYLIST_SAVED; PLAYLIST_EXPANDED comes from the
      // same run, because received is cleared only when a run starts.
      expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
      assertEquals("expanded.json", this.run(expand, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
      assertEquals("donkeys", this.host.last(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
      Playlist expanded = Audio105272_PlaylistManager.getLoadedPlaylist();
      // current becomes the expected playlist: its own fields unchanged plus the four tracks in
      // resource order.
      current.tracks.add(new AudioItem(baseUri + "bray.wav", "Bray", "A short bray", "audio"));
      current.tracks.add(new AudioItem(baseUri + "heehaw.wav", "Hee-haw", "The classic hee-haw", "audio"));
      current.tracks.add(new AudioItem(baseUri + "snort.wav", "Snort", "A donkey snort", "audio"));
      current.tracks.add(new AudioItem(baseUri + "more.m3u", "More donkey sounds", "Caches every sound of this playlist", "playlist"));
      assertPlaylist(current, expanded);
      assertSame(expanded, AudioService.playlist);
      assertEquals(PlaylistStatus.SAVED, Audio105272_PlaylistManager.readStatus(this.host.app));

      // Reloading the saved file must give the same text, so every field that describe covers
      // survives a save and load.
      this.run(Audio105272_PlaylistManager.createLoadIntent(this.host.app, "expanded.json"), "PLAYLIST_LOADED");
      assertPlaylist(current, Audio105272_PlaylistManager.getLoadedPlaylist());

      // With nothing loaded, EXPAND reports ERROR_EXPANDING and sends no PLAYLIST_EXPANDED.
      Audio105272_PlaylistManager.setLoadedPlaylist(null);
      assertEquals("ERROR_EXPANDING", this.run(this.intent("EXPAND"), "ERROR").getStringExtra(EXTRA + "STATUS"));
      assertNull(this.host.last(BROADCAST + "PLAYLIST_EXPANDED"));
   }

   @Test
   public void savesLoadedPlaylist() throws Exception {
      Audio105272_PlaylistManager.setLoadedPlaylist(donkeys());
      Intent save = this.intent("SAVE");
      save.putExtra(EXTRA + "FILENAME", "saved.json");
      assertEquals("saved.json", this.run(save, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
      // openFileOutput and getFileStreamPath both resolve names in the app's files directory.
      assertTrue(this.host.app.getFileStreamPath("saved.json").exists());

      // The same SAVE without FILENAME must fail, and the failure must be stored as the status.
      assertEquals("ERROR_SAVING", this.run(this.intent("SAVE"), "ERROR").getStringExtra(EXTRA + "STATUS"));
      assertNull(this.host.last(BROADCAST + "PLAYLIST_SAVED"));
      assertEquals(PlaylistStatus.ERROR_SAVING, Audio105272_PlaylistManager.readStatus(this.host.app));
   }

   @Test
   public void cancelStopsLoadingAndExpanding() throws Exception {
      new Playlist.PlaylistFile(donkeys()).save(this.host.app, "saved.json");
      // Only queued here; runUntil pops queued intents in order, so CANCEL reaches the service
      // before the load that run starts.
      this.host.app.startService(this.intent("CANCEL"));
      Intent error = this.run(Audio105272_PlaylistManager.createLoadIntent(this.host.app, "saved.json"), "ERROR");
      assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
      assertEquals("saved.json", error.getStringExtra(EXTRA + "FILENAME"));
      assertNull(this.host.last(BROADCAST + "PLAYLIST_LOADED"));
      assertNull(Audio105272_PlaylistManager.getLoadedPlaylist());

      Audio105272_PlaylistManager.setLoadedPlaylist(donkeys());
      // No new CANCEL is sent, so the test expects the earlier cancel to still stop this expand.
      assertEquals("CANCELLED_EXPANDING", this.run(this.intent("EXPAND"), "ERROR").getStringExtra(EXTRA + "STATUS"));
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio105272_PlaylistManager.readStatus(this.host.app));
   }

   @Test
   public void readsStoredStatus() {
      assertEquals(PlaylistStatus.UNKNOWN, Audio105272_PlaylistManager.readStatus(this.host.app));
      this.storeStatus("EXPANDING");
      assertEquals(PlaylistStatus.EXPANDING, Audio105272_PlaylistManager.readStatus(this.host.app));
      assertTrue(Audio105272_PlaylistManager.isExpanding(this.host.app));
      assertTrue(Audio105272_PlaylistManager.isLoadingOrExpanding(this.host.app));
      assertTrue(Audio105272_PlaylistManager.isSavingOrExpanding(this.host.app));
      this.storeStatus("LOADING");
      assertFalse(Audio105272_PlaylistManager.isExpanding(this.host.app));
      assertTrue(Audio105272_PlaylistManager.isLoadingOrExpanding(this.host.app));
      assertFalse(Audio105272_PlaylistManager.isSavingOrExpanding(this.host.app));
      this.storeStatus("SAVING");
      assertFalse(Audio105272_PlaylistManager.isLoadingOrExpanding(this.host.app));
      assertTrue(Audio105272_PlaylistManager.isSavingOrExpanding(this.host.app));
   }

   private static Playlist donkeys() {
      Playlist playlist = new Playlist("donkeys", "Donkey sounds", "http://example.com/sounds/");
      playlist.author = "Norterex";
      playlist.tracks.add(new AudioItem("http://example.com/sounds/snort.wav", "Snort", "A donkey snort", "audio"));
      return playlist;
   }

   private static void assertPlaylist(Playlist expected, Playlist actual) {
      // Comparing text rather than objects makes a failure show which field or track differs.
      assertEquals(describe(expected), describe(actual));
   }

   private static String describe(Playlist playlist) {
      // String concatenation and append write a null field as "null", so unset fields compare
      // equal too.
      StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.title + "|" + playlist.baseUri + "|" + playlist.category + "|" + playlist.author + "|" + playlist.coverUri);
      for(AudioItem track : playlist.tracks) {
         text.append("\n").append(track.file).append("|").append(track.title).append("|").append(track.description).append("|").append(track.type);
      }
      return text.toString();
   }

   /**
    * The explicit component sends the intent to the manager whatever its action; data is null.
    */
   private Intent intent(String action) {
      return new Intent(ACTION + action, null, this.host.app, Audio105272_PlaylistManager.class);
   }

   /**
    * Starts the manager with intent, forgetting earlier broadcasts, and returns the broadcast of
    * action that it sends.
    */
   private Intent run(Intent intent, String action) throws Exception {
      // Without clearing, a broadcast of the same action from an earlier run would end runUntil at
      // once.
      this.host.received.clear();
      this.host.app.startService(intent);
      return this.host.runUntil(BROADCAST + action);
   }

   private void write(String fileName, String text) throws Exception {
      try(OutputStream out = this.host.app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
         out.write(text.getBytes("UTF-8"));
      }
   }

   private void storeStatus(String status) {
      // Writes the status under the preferences name and key that readStatus is expected to read,
      // with commit so it is stored before the next check.
      this.host.app.getSharedPreferences("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", status).commit();
   }
}

/*
 * Drives the launcher activity Audio105272 end to end under Robolectric, with a Host object
 * supplying the application, the bound services and the broadcast log. Each test launches through
 * the package's launch intent and waits until the list adapter exists. It then clicks or
 * long-presses rows and waits on broadcasts, cache state or fields of the screen. List positions
 * are one past adapter indices: clicking position 1 taps the adapter's item 0, Bray.
 */
package com.norterex.freedonkeysoundsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screen's jobs, each run from the app's start: the launcher activity with Robolectric as the
 * host and the sounds served from stubs/sounds.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio105272Test {
   /**
    * Prefix of the playlist manager's broadcast actions; the tests append names such as
    * PLAYLIST_SAVED and PLAYLIST_LOADED.
    */
   private static final String MANAGER = Audio105272_PlaylistManager.getPrefix() + "broadcast.";
   private Host host;
   private String base;

   @Before
   public void setUp() throws Exception {
      this.host = new Host();
      this.base = this.host.app.getString(R.string.audio_base_uri);
   }

   /**
    * Launches the app as its launcher icon does and runs it until the list shows.
    */
   private ActivityController<Audio105272> launch() throws Exception {
      // Uses the same launch intent as the launcher icon, so the manifest's launcher entry is what
      // starts the screen.
      final ActivityController<Audio105272> controller = Robolectric.buildActivity(Audio105272.class, this.host.app.getPackageManager().getLaunchIntentForPackage(this.host.app.getPackageName())).setup();
      // The list is filled asynchronously, so the screen is only usable once its adapter is set.
      this.host.runUntil(new Callable<Boolean>() {
         public Boolean call() {
            return controller.get().getListAdapter() != null;
         }
      });
      return controller;
   }

   /**
    * Waits until every key is cached in AudioCacheService; with no keys the condition is true at
    * once.
    */
   private void runUntilCached(final Audio105272 screen, final String... keys) throws Exception {
      this.host.runUntil(new Callable<Boolean>() {
         public Boolean call() {
            boolean cached = true;
            for(String key : keys) {
               cached &= host.service(AudioCacheService.class).isCached(key);
            }
            return cached;
         }
      });
   }

   private void longPress(Audio105272 screen, int position) {
      ListView list = screen.getListView();
      // Passes position + 1 as the list position and position as the id, matching the offset of
      // one between list rows and adapter items.
      list.getOnItemLongClickListener().onItemLongClick(list, null, position + 1, position);
   }

   @Test
   public void firstLaunchExpandsAndSavesTheBundledPlaylistAndTheNextLoadsIt() throws Exception {
      // Both broadcasts are recorded from the start so the later waits and host.last can find
      // them.
      this.host.listen(MANAGER + "PLAYLIST_SAVED", MANAGER + "PLAYLIST_LOADED");
      ActivityController<Audio105272> controller = this.launch();
      Audio105272 screen = controller.get();
      // Four tracks come from the bundled playlist; item 3 is the playlist-type track.
      assertEquals(4, screen.getListAdapter().getCount());
      assertEquals("Bray", screen.getListAdapter().getItem(0));
      assertEquals("More donkey sounds", screen.getListAdapter().getItem(3));
      assertEquals(this.host.app.getString(R.string.app_name), screen.getTitle());
      this.host.runUntil(MANAGER + "PLAYLIST_SAVED");
      // The cache of earlier versions was looked for once, and is not looked for again.
      assertTrue(AudioCacheService.isNotFound(this.host.app, Audio105272.OLD_CACHE_FILENAME));
      // Destroying the activity unbinds its one service connection, which the count of unbound
      // connections checks.
      controller.destroy();
      assertEquals(1, shadowOf(this.host.app).getUnboundServiceConnections().size());

      // A new Host starts from fresh state, except for the files saved during the first launch, so
      // this launch loads the saved playlist instead of expanding the bundled one again.
      this.host = new Host();
      this.host.listen(MANAGER + "PLAYLIST_LOADED");
      screen = this.launch().get();
      assertEquals(4, screen.getListAdapter().getCount());
      assertEquals("Snort", screen.getListAdapter().getItem(2));
      // The load broadcast carries the id of the saved playlist, bundled.
      assertEquals("bundled", this.host.last(MANAGER + "PLAYLIST_LOADED").getStringExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.PLAYLIST_ID"));
   }

   @Test
   public void theCoverIsSizedFromItsDrawableAndCapped() throws Exception {
      Audio105272 screen = this.launch().get();
      View cover = screen.findViewById(R.id.cover);
      View layout = screen.getListView();
      // The 160x100 cover keeps its shape within 0.4 of the list's height.
      assertTrue(cover.getMeasuredHeight() > 0);
      // The + 1 allows for rounding of the 0.4 limit to whole pixels.
      assertTrue(cover.getMeasuredHeight() <= layout.getMeasuredHeight() * 0.4 + 1);
      // 160 / 100 = 1.6, with 0.02 allowed for rounding of the measured pixels.
      assertEquals(1.6, (double)cover.getMeasuredWidth() / cover.getMeasuredHeight(), 0.02);
   }

   @Test
   public void tappingTracksCachesTheirSounds() throws Exception {
      Audio105272 screen = this.launch().get();
      // Position 1 is Bray, whose sound is bray.wav.
      shadowOf(screen.getListView()).performItemClick(1);
      this.runUntilCached(screen, this.base + "bray.wav");
      assertTrue(new File(this.host.service(AudioCacheService.class).getItemPath(this.base + "bray.wav")).exists());
      // The playlist track caches each sound that more.m3u lists.
      shadowOf(screen.getListView()).performItemClick(4);
      this.runUntilCached(screen, this.base + "snort.wav");
      // heehaw.wav, item 1, was never tapped, and caching more.m3u's sounds did not fetch it.
      assertFalse(this.host.service(AudioCacheService.class).isCached(this.base + "heehaw.wav"));
   }

   @Test
   public void anUnreadableOrEmptyPlaylistLeavesAnErrorMessage() throws Exception {
      // Written under the app's playlist file name before launch, so the screen starts from these
      // two playlist tracks instead of the bundled ones.
      Playlist playlist = new Playlist("bundled", "Errors", this.base);
      playlist.tracks.add(new AudioItem(this.base + "missing.m3u", "Missing", "", "playlist"));
      playlist.tracks.add(new AudioItem(this.base + "empty.m3u", "Empty", "", "playlist"));
      new Playlist.PlaylistFile(playlist).save(this.host.app, Audio105272.PLAYLIST_FILENAME);
      final Audio105272 screen = this.launch().get();
      Callable<Boolean> failed = new Callable<Boolean>() {
         public Boolean call() {
            return screen.errorMessage != null;
         }
      };
      shadowOf(screen.getListView()).performItemClick(1);
      this.host.runUntil(failed);
      assertTrue(screen.errorMessage.contains("missing.m3u"));
      // Clearing the message makes the next wait end only when the second click sets a new error.
      screen.errorMessage = null;
      shadowOf(screen.getListView()).performItemClick(2);
      this.host.runUntil(failed);
      assertTrue(screen.errorMessage.contains("empty.m3u"));
   }

   @Test
   public void longPressShowsTheTrackInfo() throws Exception {
      final Audio105272 screen = this.launch().get();
      shadowOf(screen.getListView()).performItemClick(1);
      this.runUntilCached(screen, this.base + "bray.wav");
      String path = this.host.service(AudioCacheService.class).getItemPath(this.base + "bray.wav");
      // The metadata is keyed by the cached file's path, so it must be added after the download;
      // no album is given, and the expected message has no Album line.
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A donkey");
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
      Callable<Boolean> shown = new Callable<Boolean>() {
         public Boolean call() {
            return screen.trackInfoLoaded;
         }
      };
      this.longPress(screen, 0);
      this.host.runUntil(shown);
      assertEquals("Title: Bray\nArtist: A donkey\nYear: 2012\nDescription: A short bray", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

      // A track that is not cached shows its title and description alone.
      this.longPress(screen, 1);
      this.host.runUntil(shown);
      assertEquals("Title: Hee-haw\nDescription: The classic hee-haw", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

      // Makes reading this path throw, so the third long press fails.
      ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
      this.longPress(screen, 0);
      // The failure is seen through the toast, since trackInfoLoaded does not turn true on this
      // path.
      this.host.runUntil(new Callable<Boolean>() {
         public Boolean call() {
            return ShadowToast.getTextOfLatestToast() != null;
         }
      });
      assertEquals(this.host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
      // trackInfoLoaded was true after the earlier dialogs, so ending false shows the failed read
      // cleared it.
      assertFalse(screen.trackInfoLoaded);
   }
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in the
 * status field and in private shared preferences, so other components can poll progress through
 * readStatus and the isExpanding-style helpers without holding the service. The static
 * loadedPlaylist links the actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it
 * out, so EXPAND and SAVE depend on an earlier successful LOAD. CANCEL is handled on the main
 * thread in onStartCommand, where it flags the running file or expander so the worker can notice
 * and report the cancellation.
 */
package com.norterex.freedonkeysoundsringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio105272_PlaylistManager extends IntentService {
   private static final String PREFIX = "com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager.";
   private LocalBroadcastManager broadcastManager;
   /**
    * These fields are volatile because onStartCommand and onDestroy write or read them on the main
    * thread while onHandleIntent uses them on the worker thread.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so the playlist outlives a single service instance; setLoadedPlaylist and
    * getLoadedPlaylist let other classes share it.
    */
   private static Playlist loadedPlaylist;
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio105272_PlaylistManager() {
      super("Audio105272_PlaylistManager");
   }

   /**
    * Without the max-age extra, onHandleIntent falls back to one day, so intents from this factory
    * skip the age check.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager.action.LOAD", null, context, Audio105272_PlaylistManager.class);
      intent.putExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.FILENAME", fileName);
      // a max age of 0 disables the staleness check
      intent.putExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null on every path except a fresh load, leaving the reason in status: STALE,
    * NOT_FOUND or ERROR_LOADING. A cancelled or FAILED file leaves status at LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.playlistFile = new Playlist.PlaylistFile();

      Playlist playlist = null;
      if(this.playlistFile != null) {
         try {
            // The time is taken before loading, so a slow read does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if(!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
               long age = now - this.playlistFile.timestamp;
               // A negative age, meaning a timestamp in the future, also counts as stale. Example:
               // with a one-day max of 86,400,000 ms, a file saved 25 hours ago is 90,000,000 ms
               // old and is reported STALE.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = new Playlist(this.playlistFile, this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told about the playlist here, before onHandleIntent checks for
               // cancellation and broadcasts.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the persisted status rather than the instance field, so the result reflects the last
    * step taken by any service instance; it is UNKNOWN when nothing has been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", result.name()));
      }

      return result;
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty file name skips straight to ERROR_SAVING with an error
    * broadcast, as does an IOException from save.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistFile = new Playlist.PlaylistFile(playlist);
         if(this.playlistFile == null) {
            return;
         }

         try {
            this.playlistFile.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * The field feeds the broadcasts' STATUS extra, and the preference feeds readStatus. commit
    * writes synchronously, so the new value is stored before the next step runs.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.putStatus("STATUS", newStatus);
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void putStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = this.getSharedPreferences("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra carries the status set just before this call, which tells receivers which
    * operation failed and how.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   public static String getPrefix() {
      return PREFIX;
   }

   /**
    * This helper and the two below read preferences rather than the field, so they can be called
    * from any component.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A pending or running load is marked cancelled unless a save is in progress. A pending or
    * running expansion is always cancelled.
    */
   public void onDestroy() {
      if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.State.PENDING || this.playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
         this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      }

      if(this.expander != null && (this.expander.state == Playlist.PlaylistExpander.State.PENDING || this.expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one intent at a time in arrival order. Each branch sets its
    * in-progress status first, so pollers see activity before any I/O starts.
    */
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.FILENAME");
            // When the extra is missing, a saved playlist older than one day is treated as stale.
            long maxAgeMillis = intent.getLongExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // A cancellation is reported as an error even when loadPlaylist returned a playlist.
            if(this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            // The STATUS extra lets receivers tell a stale, missing or unreadable file apart from
            // one whose load ended without an exception.
            if(playlist == null) {
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory("android.intent.category.DEFAULT");
               notLoadedIntent.putExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }

            if(playlist != null) {
               Intent loadedIntent = new Intent();
               loadedIntent.setAction("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager.broadcast.PLAYLIST_LOADED");
               loadedIntent.addCategory("android.intent.category.DEFAULT");
               // Kept as the source for a later EXPAND or SAVE.
               loadedPlaylist = playlist;
               loadedIntent.putExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.FILENAME", fileName);
               loadedIntent.putExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
               this.broadcastManager.sendBroadcast(loadedIntent);
               return;
            }
         } else if("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager.action.EXPAND".equals(action)) {
            // Expansion works on whatever an earlier LOAD or EXPAND left in loadedPlaylist.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist current = loadedPlaylist;
            if(current == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            String playlistId = current.id;
            // The four resource ids name string arrays that are resolved below and handed to the
            // expander together.
            int filesResId = intent.getIntExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.FILENAME");
            // Only an empty name turns off save-after-expanding; a null name still allows it, and
            // savePlaylist then reports ERROR_SAVING.
            boolean noFileName = "".equals(fileName);
            boolean saveAfterExpanding = false;
            if(!noFileName) {
               saveAfterExpanding = intent.getBooleanExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            Playlist expanded;
            if(this.cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, current.id);
               return;
            } else if(current == null) {
               expanded = null;
            } else {
               Resources resources = this.getResources();
               if(resources == null) {
                  expanded = null;
               } else {
                  // The new expander is stored in the field so that CANCEL and onDestroy can reach
                  // it while it builds. It copies the current playlist's metadata before adding
                  // tracks.
                  this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                  if(this.expander == null) {
                     expanded = null;
                  } else {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     this.expander.baseUri = current.baseUri;
                     this.expander.category = current.category;
                     this.expander.author = current.author;
                     this.expander.coverUri = current.coverUri;
                     expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // Catches a cancel() issued from the main thread while the tracks were being built.
            if(this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            if(expanded != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService gets the expanded playlist before the broadcast, and loadedPlaylist
               // is replaced so that a later SAVE writes the expanded version.
               AudioService.onPlaylistExpanded(expanded);
               if(expanded != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  loadedPlaylist = expanded;
                  expandedIntent.putExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);
               }

               // Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
               if(saveAfterExpanding) {
                  this.savePlaylist(expanded, fileName);
                  return;
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }
         } else if("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever loadedPlaylist holds when the intent is handled, which may be a
            // loaded or an expanded playlist.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.FILENAME"));
            return;
         }
      }
   }

   /**
    * Runs on the main thread before super queues the intent, so CANCEL takes effect while the
    * worker is still busy. The CANCEL intent is queued as well, but onHandleIntent has no branch
    * for it.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.norterex.freedonkeysoundsringtones.Audio105272.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            Playlist.PlaylistFile file = this.playlistFile;
            if(file != null) {
               file.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            Playlist.PlaylistExpander currentExpander = this.expander;
            if(currentExpander != null) {
               currentExpander.cancel();
            }

            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}

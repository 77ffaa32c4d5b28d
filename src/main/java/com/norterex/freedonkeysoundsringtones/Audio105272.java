/*
 * Builds the list screen from Audio105272_PlaylistManager broadcasts and passes taps to a bound
 * AudioCacheService. onCreate registers the playlist receiver, asks the manager to load
 * PLAYLIST_FILENAME, then binds the cache. The receiver either has the bundled playlist expanded
 * and saved, or fills tracks and the adapter. The tap and long-press handlers turn list positions
 * into track indexes by subtracting the header count. Track info goes from showTrackInfo to one of
 * three nested helpers, which set the track fields, compose trackText and swap dialogs 3 and 2;
 * onDestroy undoes the registration and binding and cancels pending work.
 */
package com.norterex.freedonkeysoundsringtones;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: lists the tracks of its playlist under a cover header. A tap caches a sound,
 * or every sound that a playlist track lists; a long press shows the track's info in dialog 2,
 * with dialog 3 up while its tags are read.
 */
public class Audio105272 extends ListActivity {
   /**
    * Name of the app-private file that the manager is asked to load at start, and that the
    * expanded bundled playlist is saved into.
    */
   static final String PLAYLIST_FILENAME = "playlist.json";
   /**
    * Cache file that the bound service is switched to as soon as it connects.
    */
   static final String CACHE_FILENAME = "Audio105272.cache";
   /**
    * The cache file of earlier versions, merged into CACHE_FILENAME and deleted once.
    */
   static final String OLD_CACHE_FILENAME = "audiocache";
   /**
    * Prefix of the extra keys sent with the EXPAND request; each key is this prefix plus a suffix
    * such as FILES_RES_ID.
    */
   private static final String EXTRA = "com.norterex.freedonkeysoundsringtones.PlaylistManager.extra.";
   String errorMessage;
   /**
    * These six fields are joined by composeTrackText in this order, and a null or empty one is
    * left out of dialog 2.
    */
   String trackTitle;
   String trackArtist;
   String trackAlbum;
   String trackYear;
   String trackComment;
   String trackDescription;
   /**
    * Set false when showTrackInfo starts and true once a helper has composed the text; the failure
    * path leaves it false.
    */
   boolean trackInfoLoaded;
   /**
    * Message of dialog 2; it starts empty, so a dialog built before any lookup shows nothing.
    */
   private String trackText = "";
   /**
    * Kept in the same order as the adapter rows, so a row position minus the header count is the
    * index here; the receiver refills it in place and never reassigns it.
    */
   private final List<AudioItem> tracks = new ArrayList<AudioItem>();
   private AudioCacheService cacheService;
   private PlaylistDataLoader playlistDataLoader;
   /**
    * The running tag read, kept so onDestroy can cancel it; the cached and uncached helpers clear
    * it when they show a result.
    */
   private AsyncTask<String, Void, TrackInfo> trackInfoLookup;

   /**
    * cacheService is null until the bind in onCreate connects and again after a disconnect, so
    * each use of it checks for null.
    */
   private final ServiceConnection cacheConnection = new ServiceConnection() {
      @SuppressWarnings("unchecked")
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder is taken to be a ServiceBinder that wraps the service; the cast is
         // unchecked.
         cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
         cacheService.switchCache(CACHE_FILENAME, false);
         // If the old cache file still exists, AudioCacheLoader is asked to read it with
         // MERGE_AND_DELETE set, and the loader echoes that flag in its result broadcast.
         if(!AudioCacheService.isNotFound(Audio105272.this, OLD_CACHE_FILENAME)) {
            Intent merge = new Intent(Audio105272.this, AudioCacheLoader.class);
            merge.putExtra("com.norterex.freedonkeysoundsringtones.extra.FILENAME", OLD_CACHE_FILENAME);
            merge.putExtra("com.norterex.freedonkeysoundsringtones.extra.MERGE_AND_DELETE", true);
            startService(merge);
         }
      }

      public void onServiceDisconnected(ComponentName name) {
         cacheService = null;
      }
   };

   /**
    * Expands the bundled playlist when none is saved, and lists the tracks of the one loaded or
    * expanded.
    */
   private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         // The filter admits three actions: NOT_LOADED means no saved playlist, while LOADED and
         // EXPANDED both go to the else branch.
         if((Audio105272_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
            // The bundled playlist is set as loaded before expansion starts; its title is the app
            // name and its base URI a string resource.
            Audio105272_PlaylistManager.setLoadedPlaylist(new Playlist("bundled", getString(R.string.app_name), getString(R.string.audio_base_uri)));
            Intent expand = new Intent(Audio105272_PlaylistManager.getPrefix() + "action.EXPAND", null, Audio105272.this, Audio105272_PlaylistManager.class);
            // The manager gets the ids of the bundled arrays, not their contents, plus the file to
            // save the result to.
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
            expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            startService(expand);
         } else {
            // The playlist is read from the manager, not from the intent.
            Playlist playlist = Audio105272_PlaylistManager.getLoadedPlaylist();
            setTitle(playlist.title);
            // Clearing before refilling keeps tracks aligned with the new adapter, so a second
            // broadcast does not show each track twice.
            tracks.clear();
            tracks.addAll(playlist.tracks);
            List<String> titles = new ArrayList<String>();
            for(AudioItem track : tracks) {
               titles.add(track.title);
            }
            setListAdapter(new ArrayAdapter<String>(Audio105272.this, android.R.layout.simple_list_item_1, titles));
         }
      }
   };

   /**
    * Caches every entry of the playlist that item points at, an entry without a scheme resolved
    * against the item's file.
    */
   private void cacheEntries(AudioItem item, PlaylistData data) {
      // Entries are queued in playlist order; an entry that comes while the service is unbound is
      // skipped, not retried.
      for(String entry : data.entries) {
         if(this.cacheService != null) {
            this.cacheService.queueDownload(Playlist.resolve(item.file, entry));
         }
      }
   }

   /**
    * Joins the track fields that are not empty into the text that dialog 2 shows.
    */
   private void composeTrackText() {
      // labels[i] names values[i], so track_fields needs at least six strings in this order.
      String[] labels = this.getResources().getStringArray(R.array.track_fields);
      String[] values = new String[]{this.trackTitle, this.trackArtist, this.trackAlbum, this.trackYear, this.trackComment, this.trackDescription};
      StringBuilder text = new StringBuilder();
      for(int i = 0; i < values.length; ++i) {
         if(values[i] != null && values[i].length() > 0) {
            // A newline goes only between lines: with only title Bray and description Loud set,
            // the text is the first label and ": Bray", a newline, then the sixth label and ":
            // Loud".
            text.append(text.length() > 0 ? "\n" : "").append(labels[i]).append(": ").append(values[i]);
         }
      }
      this.trackText = text.toString();
   }

   private void endTrackInfoLookup() {
      this.trackInfoLookup = null;
   }

   private void removeTrackDialog() {
      // onCreateDialog reads trackText only when it builds the dialog, so dialog 2 is removed to
      // make the next showDialog(2) build it again with the new text.
      this.removeDialog(2);
   }

   /**
    * Shows dialog 3, then dialog 2 with the tags of the cached file, or with the title and
    * description alone for a track that is not cached.
    */
   private void showTrackInfo(final AudioItem item) {
      // Dialog 3 goes up at once; each path below takes it down, either right away for an uncached
      // track or from onPostExecute.
      this.trackInfoLoaded = false;
      this.showDialog(3);
      // An unbound service counts as uncached, so dialog 2 then shows the title and description
      // without waiting.
      if(this.cacheService == null || !this.cacheService.isCached(item.file)) {
         new UncachedTrackInfo(this, item).run();
         return;
      }

      final TrackInfoCallback callback = new TrackInfoDialogCallback(this, item);
      this.trackInfoLookup = new AsyncTask<String, Void, TrackInfo>() {
         private boolean failed;

         protected TrackInfo doInBackground(String... paths) {
            try {
               // Runs on the worker thread with the cached file path that was looked up on the
               // main thread.
               return TrackInfo.read(paths[0]);
            } catch (IOException | RuntimeException e) {
               this.failed = true;
               return null;
            }
         }

         protected void onPostExecute(TrackInfo info) {
            if(this.failed) {
               new TrackInfoFailure(Audio105272.this).run();
            } else {
               callback.onTrackInfo(info);
            }
         }
      };
      this.trackInfoLookup.execute(this.cacheService.getItemPath(item.file));
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The header row is not selectable and moves every track down one row, which is why both
      // handlers subtract getHeaderViewsCount.
      this.getListView().addHeaderView(this.getLayoutInflater().inflate(R.layout.cover, this.getListView(), false), null, false);
      this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press.
            showTrackInfo(tracks.get(position - getListView().getHeaderViewsCount()));
            return true;
         }
      });
      IntentFilter filter = new IntentFilter(Audio105272_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
      filter.addAction(Audio105272_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(Audio105272_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // The receiver is registered before the load request is started, so the answer to that
      // request has a receiver waiting for it.
      LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
      this.startService(Audio105272_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
      // BIND_AUTO_CREATE creates the service if it is not running; cacheService stays null until
      // onServiceConnected.
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
   }

   protected Dialog onCreateDialog(int id) {
      if(id == 2) {
         // The message is fixed when the dialog is built; the OK button has no listener, so it
         // only dismisses.
         return new AlertDialog.Builder(this).setMessage(this.trackText).setPositiveButton(android.R.string.ok, null).create();
      } else if(id == 3) {
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(this.getString(R.string.reading_track_info));
         dialog.setIndeterminate(true);
         return dialog;
      }
      // Any other id goes to the platform default, which returns null.
      return super.onCreateDialog(id);
   }

   protected void onDestroy() {
      // Undoes each registration made in onCreate, then cancels the loader, the tag read and the
      // manager's work; a cancelled AsyncTask skips onPostExecute.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
      this.unbindService(this.cacheConnection);
      if(this.playlistDataLoader != null) {
         this.playlistDataLoader.cancel(true);
      }
      if(this.trackInfoLookup != null) {
         this.trackInfoLookup.cancel(true);
      }
      // CANCEL is sent only while the manager is loading or expanding, because startService would
      // otherwise start the service just to cancel nothing.
      if(Audio105272_PlaylistManager.isLoadingOrExpanding(this)) {
         this.startService(new Intent(Audio105272_PlaylistManager.getPrefix() + "action.CANCEL", null, this, Audio105272_PlaylistManager.class));
      }
      super.onDestroy();
   }

   protected void onListItemClick(ListView list, View view, int position, long id) {
      // Row position minus the header count gives the track index.
      AudioItem item = this.tracks.get(position - list.getHeaderViewsCount());
      // A playlist track is fetched and parsed first, and its entries are then queued through
      // PlaylistEntriesCallback; any other type is queued directly, or dropped while the service
      // is unbound.
      if("playlist".equals(item.type)) {
         // Each tap replaces this field, so onDestroy cancels only the latest loader.
         this.playlistDataLoader = new PlaylistDataLoader(new PlaylistEntriesCallback(this, item));
         this.playlistDataLoader.execute(item.file);
      } else if(this.cacheService != null) {
         this.cacheService.queueDownload(item.file);
      }
   }

   /**
    * Carries the results of PlaylistDataLoader back to the activity for one tapped track.
    */
   static final class PlaylistEntriesCallback implements PlaylistDataLoader.PlaylistCallback {
      final Audio105272 audio;
      final AudioItem item;

      PlaylistEntriesCallback(Audio105272 audio, AudioItem item) {
         this.audio = audio;
         this.item = item;
      }

      public final void onError(String message, int code) {
         // Only codes -1 and -3 record the message; other codes are ignored.
         if(code == -1 || code == -3) {
            this.audio.errorMessage = message;
         }

      }

      public final void onLoaded(PlaylistData data) {
         this.audio.cacheEntries(this.item, data);
      }
   }

   static final class TrackInfoDialogCallback implements TrackInfoCallback {
      final Audio105272 audio;
      final AudioItem item;

      TrackInfoDialogCallback(Audio105272 audio, AudioItem item) {
         this.audio = audio;
         this.item = item;
      }

      /**
       * Runs on the main thread from onPostExecute; a null info blanks artist, album and year but
       * still shows the dialog.
       */
      public final void onTrackInfo(TrackInfo info) {
         this.audio.removeDialog(3);
         this.audio.endTrackInfoLookup();
         this.audio.trackTitle = this.item.title;
         if(info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
         } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
         }

         // Comment is always cleared here, so it never shows from this path.
         this.audio.trackComment = "";
         this.audio.trackDescription = this.item.description;
         this.audio.composeTrackText();
         this.audio.trackInfoLoaded = true;
         // Removal comes after composing and before showDialog, so dialog 2 is built again with
         // the new text.
         this.audio.removeTrackDialog();
         this.audio.showDialog(2);
      }
   }

   static final class UncachedTrackInfo implements Runnable {
      final Audio105272 audio;
      final AudioItem item;

      UncachedTrackInfo(Audio105272 audio, AudioItem item) {
         this.audio = audio;
         this.item = item;
      }

      /**
       * Gives the same result as a null TrackInfo: only the title and description reach the text.
       */
      public final void run() {
         this.audio.removeDialog(3);
         this.audio.endTrackInfoLookup();
         this.audio.removeTrackDialog();
         this.audio.trackTitle = this.item.title;
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
         this.audio.trackComment = "";
         this.audio.trackDescription = this.item.description;
         this.audio.composeTrackText();
         this.audio.trackInfoLoaded = true;
         this.audio.showDialog(2);
      }
   }

   /**
    * Failure path: takes down the progress dialog and shows a toast, and leaves the track fields
    * and dialog 2 as they were.
    */
   static final class TrackInfoFailure implements Runnable {
      final Audio105272 audio;

      TrackInfoFailure(Audio105272 audio) {
         this.audio = audio;
      }

      public final void run() {
         this.audio.removeDialog(3);
         Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
}

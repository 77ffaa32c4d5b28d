/*
 * Reads and writes playlists as JSON in the app's private files, and builds them from parallel
 * arrays of track data. PlaylistFile.load fills its json from a file, and the package-private
 * Playlist constructor then turns that json into fields and tracks. PlaylistFile.save goes the
 * other way, writing the playlist it was made with. PlaylistExpander collects resolved tracks and
 * copies them into a new Playlist in build. Both helpers publish their progress through a volatile
 * state that another thread can set to CANCELLED; the loops check it between steps.
 */
package com.norterex.freedonkeysoundsringtones;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, the base URI that its relative track files are resolved against,
 * category, author, cover and tracks.
 */
public class Playlist {
   public final String id;
   public final String title;
   /**
    * Tracks made by the file constructor keep their file strings as stored; only
    * PlaylistExpander.addTracks resolves them against a base.
    */
   public String baseUri;
   public String category;
   public String author;
   public String coverUri;
   public final List<AudioItem> tracks = new ArrayList<AudioItem>();

   public Playlist(String id, String title, String baseUri) {
      this.id = id;
      this.title = title;
      this.baseUri = baseUri;
   }

   /**
    * Makes the playlist that file has loaded.
    */
   Playlist(PlaylistFile file, Context context) {
      // optString with a null fallback gives null for an absent key, and save's put with a null
      // value leaves the key out, so a field saved as null reads back as null.
      this(file.json.optString("id", null), file.json.optString("title", null), file.json.optString("baseUri", null));
      this.category = file.json.optString("category", null);
      this.author = file.json.optString("author", null);
      this.coverUri = file.json.optString("coverUri", null);
      JSONArray items = file.json.optJSONArray("tracks");
      // A missing tracks array leaves the list empty instead of failing.
      for(int i = 0; items != null && i < items.length(); ++i) {
         JSONObject item = items.optJSONObject(i);
         this.tracks.add(new AudioItem(item.optString("file", null), item.optString("title", null), item.optString("description", null), item.optString("type", null)));
      }
   }

   /**
    * Returns file as it is when it has a scheme, else resolved against base.
    */
   static String resolve(String base, String file) {
      // With no base, or a file that already has a scheme such as content: or http:, the string is
      // returned unchanged.
      if(base == null || Uri.parse(file).getScheme() != null) {
         return file;
      }
      // java.net.URI resolution replaces the last path segment of the base: a base path of /a/b/
      // with bray.wav gives /a/b/bray.wav, but /a/b gives /a/bray.wav.
      return URI.create(base).resolve(file).toString();
   }

   /**
    * A playlist in the app's private file of a given name, with the time it was saved.
    */
   public static class PlaylistFile {
      /**
       * The values are written here and read by other threads; CANCELLED is never set by this
       * class itself.
       */
      public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

      /**
       * Volatile, so a CANCELLED written by another thread is seen by the read loop in load.
       */
      public volatile State state = State.PENDING;
      public long timestamp;
      JSONObject json;
      private Playlist playlist;

      public PlaylistFile() {
      }

      public PlaylistFile(Playlist playlist) {
         this.playlist = playlist;
      }

      public boolean isCancelled() {
         return this.state == State.CANCELLED;
      }

      /**
       * A missing file throws FileNotFoundException and one that cannot be parsed IOException;
       * a file that holds no playlist leaves the state FAILED.
       */
      public void load(Context context, String fileName) throws IOException {
         this.state = State.RUNNING;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try(InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // Cancellation is checked after each read of up to 8192 bytes, so a cancel stops the
            // copy at the next buffer.
            for(int count = in.read(buffer); count >= 0 && !this.isCancelled(); count = in.read(buffer)) {
               bytes.write(buffer, 0, count);
            }
         }
         // A cancelled load returns with json and timestamp untouched and the state left
         // CANCELLED.
         if(this.isCancelled()) {
            return;
         }
         String text = bytes.toString("UTF-8");
         try {
            // Blank or whitespace-only text gives a null json, which leads to FAILED below instead
            // of an exception.
            this.json = text.trim().isEmpty() ? null : new JSONObject(text);
         } catch (JSONException e) {
            throw new IOException(e);
         }
         // A file needs an id key to count as a playlist; save leaves id out when the playlist's
         // id is null, so such a file loads as FAILED.
         if(this.json == null || !this.json.has("id")) {
            this.state = State.FAILED;
            return;
         }
         // optLong gives 0 when the file has no timestamp.
         this.timestamp = this.json.optLong("timestamp");
         this.state = State.DONE;
      }

      public void save(Context context, String fileName) throws IOException {
         this.state = State.RUNNING;
         // Stamped before the JSON is built so the stored timestamp and this field match.
         this.timestamp = System.currentTimeMillis();
         try {
            JSONArray items = new JSONArray();
            // Uses the playlist passed to the constructor; the no-argument constructor is for
            // load.
            for(AudioItem track : this.playlist.tracks) {
               items.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
            }
            this.json = new JSONObject().put("timestamp", this.timestamp).put("id", this.playlist.id).put("title", this.playlist.title).put("baseUri", this.playlist.baseUri).put("category", this.playlist.category).put("author", this.playlist.author).put("coverUri", this.playlist.coverUri).put("tracks", items);
         } catch (JSONException e) {
            throw new IOException(e);
         }
         // MODE_PRIVATE replaces any existing file of that name.
         try(OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(this.json.toString().getBytes("UTF-8"));
         }
         // DONE only after the write completes; an exception leaves the state RUNNING.
         this.state = State.DONE;
      }
   }

   /**
    * Builds a playlist from lists of track files, titles, descriptions and types.
    */
   public static class PlaylistExpander {
      public enum State { PENDING, RUNNING, DONE, CANCELLED }

      public volatile State state = State.PENDING;
      public String baseUri;
      public String category;
      public String author;
      public String coverUri;
      private final String id;
      private final String title;
      private final List<AudioItem> tracks = new ArrayList<AudioItem>();

      public PlaylistExpander(String id, String title) {
         this.id = id;
         this.title = title;
      }

      /**
       * Makes one track for each file, a file without a scheme resolved against baseUri, and
       * stops when cancelled.
       */
      public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
         // RUNNING overwrites any earlier CANCELLED, so only a cancel that arrives during this
         // loop stops it.
         this.state = State.RUNNING;
         for(int i = 0; i < files.length && !this.isCancelled(); ++i) {
            // Each of titles, descriptions and trackTypes must be at least as long as files;
            // baseUri is read at this call, so it has to be set before adding tracks.
            this.tracks.add(new AudioItem(resolve(this.baseUri, files[i]), titles[i], descriptions[i], trackTypes[i]));
         }
         return this;
      }

      public Playlist build() {
         Playlist playlist = new Playlist(this.id, this.title, this.baseUri);
         playlist.category = this.category;
         playlist.author = this.author;
         playlist.coverUri = this.coverUri;
         playlist.tracks.addAll(this.tracks);
         // A cancelled expander still returns a playlist holding the tracks added before the
         // cancel, but keeps its CANCELLED state.
         if(!this.isCancelled()) {
            this.state = State.DONE;
         }
         return playlist;
      }

      public void cancel() {
         this.state = State.CANCELLED;
      }

      public boolean isCancelled() {
         return this.state == State.CANCELLED;
      }
   }
}

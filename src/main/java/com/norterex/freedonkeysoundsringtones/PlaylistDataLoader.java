package com.norterex.freedonkeysoundsringtones;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an M3U playlist from a URL off the main thread. Its entries are the lines that are
 * neither blank nor comments. The callback gets them on the main thread, or an error: -1 when the
 * playlist cannot be read, -2 when the task is cancelled and -3 when it lists no entry.
 */
final class PlaylistDataLoader extends AsyncTask<String, Void, PlaylistData> {
   private final PlaylistCallback callback;
   private String errorMessage;

   interface PlaylistCallback {
      void onLoaded(PlaylistData data);

      void onError(String message, int code);
   }

   PlaylistDataLoader(PlaylistCallback callback) {
      this.callback = callback;
   }

   /**
    * Only urls[0] is read. A malformed URL throws MalformedURLException, an IOException, so it is
    * reported as -1.
    */
   protected PlaylistData doInBackground(String... urls) {
      List<String> entries = new ArrayList<String>();
      try(BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(urls[0]).openStream(), "UTF-8"))) {
         for(String line = reader.readLine(); line != null; line = reader.readLine()) {
            // Trimmed first, so an indented "#" line still counts as a comment and no entry keeps
            // surrounding spaces.
            line = line.trim();
            if(line.length() > 0 && !line.startsWith("#")) {
               entries.add(line);
            }
         }
      } catch (IOException e) {
         this.errorMessage = e.toString();
         return null;
      }
      // Set even on success; onPostExecute only uses it when the list is empty, as the -3 message.
      this.errorMessage = "No entries in " + urls[0];
      return new PlaylistData(entries);
   }

   protected void onPostExecute(PlaylistData data) {
      if(data == null) {
         this.callback.onError(this.errorMessage, -1);
      } else if(data.entries.isEmpty()) {
         this.callback.onError(this.errorMessage, -3);
      } else {
         this.callback.onLoaded(data);
      }
   }

   /**
    * AsyncTask calls this instead of onPostExecute once the task is cancelled, so a cancelled load
    * reports -2 alone.
    */
   protected void onCancelled() {
      this.callback.onError("Cancelled", -2);
   }
}

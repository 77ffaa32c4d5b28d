package com.norterex.freedonkeysoundsringtones;

/**
 * Keeps the playlist that Audio105272_PlaylistManager last loaded or expanded.
 */
public class AudioService {
   /**
    * Static; null until one of the two methods runs. Each call replaces the previous playlist.
    */
   static Playlist playlist;

   static void onPlaylistLoaded(Playlist loaded) {
      playlist = loaded;
   }

   static void onPlaylistExpanded(Playlist expanded) {
      playlist = expanded;
   }
}

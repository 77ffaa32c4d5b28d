package com.norterex.freedonkeysoundsringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year tags of a sound file.
 */
final class TrackInfo {
   final String artist;
   final String album;
   final String year;

   private TrackInfo(String artist, String album, String year) {
      // A missing tag becomes "", so callers never check single fields for null.
      this.artist = artist != null ? artist : "";
      this.album = album != null ? album : "";
      this.year = year != null ? year : "";
   }

   /**
    * Returns null when the file has none of the tags; throws when it cannot be read.
    */
   static TrackInfo read(String path) throws IOException {
      // The retriever is released on every path, including when setDataSource throws.
      try(MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
         // An unreadable source throws an unchecked IllegalArgumentException here; the declared
         // IOException comes from close().
         retriever.setDataSource(path);
         String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
         String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
         String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
         // One tag of the three is enough for a TrackInfo.
         if(artist == null && album == null && year == null) {
            return null;
         }
         return new TrackInfo(artist, album, year);
      }
   }
}

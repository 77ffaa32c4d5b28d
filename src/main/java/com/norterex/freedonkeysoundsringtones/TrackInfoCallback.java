package com.norterex.freedonkeysoundsringtones;

/**
 * Gets the tags read from a track's file, or null when the file has none.
 */
interface TrackInfoCallback {
   /**
    * Null when none of the artist, album and year tags are present.
    */
   void onTrackInfo(TrackInfo info);
}

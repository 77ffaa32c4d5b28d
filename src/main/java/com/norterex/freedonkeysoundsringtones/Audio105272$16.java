package com.norterex.freedonkeysoundsringtones;

/**
 * Playlist callback that stores the message only for error codes -1 and -3 and drops all others.
 */
final class Audio105272$16 implements PlaylistDataLoader.PlaylistCallback {
   final Audio105272 audio;
   final AudioItem item;

   Audio105272$16(Audio105272 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void onError(String message, int code) {
      if(code == -1 || code == -3) {
         this.audio.errorMessage = message;
      }

   }

   public final void onLoaded(PlaylistData data) {
      // Passes the loaded data and the item to the outer activity.
      Audio105272.access$3300(this.audio, this.item, data);
   }
}

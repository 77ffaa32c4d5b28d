package com.norterex.freedonkeysoundsringtones;

/**
 * Fallback with no track info: shows dialog 2 with only the item's title and description.
 */
final class Audio105272$18 implements Runnable {
   final Audio105272 audio;
   final AudioItem item;

   Audio105272$18(Audio105272 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void run() {
      this.audio.removeDialog(3);
      Audio105272.access$5300(this.audio);
      Audio105272.access$5500(this.audio);
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
      this.audio.trackComment = "";
      this.audio.trackDescription = this.item.description;
      Audio105272.access$5100(this.audio);
      this.audio.trackInfoLoaded = true;
      this.audio.showDialog(2);
   }
}

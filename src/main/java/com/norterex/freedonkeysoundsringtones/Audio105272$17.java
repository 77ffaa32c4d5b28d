package com.norterex.freedonkeysoundsringtones;

final class Audio105272$17 implements TrackInfoCallback {
   final Audio105272 audio;
   final AudioItem item;

   Audio105272$17(Audio105272 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Fills the track fields from the fetched info and swaps dialog 3 for dialog 2. A null info
    * leaves artist, album and year empty.
    */
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      Audio105272.access$5300(this.audio);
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

      this.audio.trackComment = "";
      this.audio.trackDescription = this.item.description;
      Audio105272.access$5100(this.audio);
      // Set before the helper that follows, which may read this flag.
      this.audio.trackInfoLoaded = true;
      Audio105272.access$5500(this.audio);
      this.audio.showDialog(2);
   }
}

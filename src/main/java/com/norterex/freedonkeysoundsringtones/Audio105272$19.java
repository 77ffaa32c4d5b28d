package com.norterex.freedonkeysoundsringtones;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when the track info cannot be fetched.
 */
final class Audio105272$19 implements Runnable {
   final Audio105272 audio;

   Audio105272$19(Audio105272 audio) {
      this.audio = audio;
   }

   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}

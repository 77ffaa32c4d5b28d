package com.norterex.freedonkeysoundsringtones;

import java.util.List;

/**
 * The entries of an M3U playlist, in their order.
 */
final class PlaylistData {
   /**
    * Kept as passed, not copied; blank and comment lines are already gone.
    */
   final List<String> entries;

   PlaylistData(List<String> entries) {
      this.entries = entries;
   }
}

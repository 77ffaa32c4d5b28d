package com.norterex.freedonkeysoundsringtones;

/**
 * One track of a playlist: the URI of its file, its title and description, and its type (a sound,
 * or "playlist" for an M3U playlist of sounds).
 */
public class AudioItem {
   public final String file;
   public final String title;
   public final String description;
   /**
    * Only "playlist" is treated as a playlist by Audio105272; any other value is queued as one
    * sound.
    */
   public final String type;

   public AudioItem(String file, String title, String description, String type) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
   }
}

package com.norterex.freedonkeysoundsringtones;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: launches the manifest's launcher activity under Robolectric, does
 * the host's part and prints what the screen shows. Not part of the test run; README says how to
 * start it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
   /**
    * A test method under RobolectricTestRunner, because Robolectric builds activities only there.
    */
   @Test
   public void start() throws Exception {
      Host host = new Host();
      // The manifest's launch intent, so the screen starts as it does from the launcher icon.
      Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
      final Audio105272 screen = Robolectric.buildActivity(Audio105272.class, launch).setup().get();
      // The list is filled off the main thread, so the host runs until an adapter is set.
      host.runUntil(new Callable<Boolean>() {
         public Boolean call() {
            return screen.getListAdapter() != null;
         }
      });
      ListAdapter tracks = screen.getListAdapter();
      System.out.println(screen.getTitle());
      for(int i = 0; i < tracks.getCount(); ++i) {
         System.out.println("  " + tracks.getItem(i));
      }
   }
}

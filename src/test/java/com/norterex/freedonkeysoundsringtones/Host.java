/*
 * Puts a test's app back to the state of a fresh process and then drives it by hand. The
 * constructor clears static state that the services share, then waits for an HTTP server on the
 * host and port of audio_base_uri, starting python3's http.server itself if the first connection
 * is refused. It then points bindService for AudioCacheService at the binder of one created
 * instance. A test calls listen before starting anything and then runUntil, which passes each
 * queued start intent to the onStartCommand of that class's single controller and idles the main
 * looper until the test's condition holds.
 */
package com.norterex.freedonkeysoundsringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part under Robolectric, where startService only records the intent: runs each
 * started service (one instance a class, as Android keeps it), hands binders the real
 * AudioCacheService, idles the main looper, and serves the sounds from stubs/sounds.
 */
final class Host {
   final Application app = RuntimeEnvironment.getApplication();
   /**
    * Holds broadcasts in arrival order; last searches it from the end, and callers may clear it to
    * forget earlier runs.
    */
   final List<Intent> received = new ArrayList<Intent>();
   /**
    * Keyed by class name because runUntil knows a started service only by the class name in its
    * intent; an entry is never removed, so onCreate runs once per class per Host.
    */
   private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
   /**
    * Shared by every service, so start ids run 1, 2, 3 across all starts in the order they are
    * handled.
    */
   private int startId;

   /**
    * The order matters: statics are cleared before any service is created, and the cache service
    * must exist before its binder can be registered for bindService.
    */
   Host() throws Exception {
      // LocalBroadcastManager keeps one instance, which would hold an earlier test's context.
      ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      // Each test is a new process of the app, whose static state starts empty.
      ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
      Audio105272_PlaylistManager.setLoadedPlaylist(null);
      AudioService.playlist = null;
      startSoundHost();
      AudioCacheService cacheService = this.service(AudioCacheService.class);
      shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioCacheService.class), cacheService.onBind(null));
   }

   @SuppressWarnings("unchecked")
   <T extends Service> T service(Class<T> type) {
      ServiceController<? extends Service> controller = this.services.get(type.getName());
      if(controller == null) {
         controller = Robolectric.buildService(type).create();
         this.services.put(type.getName(), controller);
      }
      // The cast holds because each entry is stored under the name of the very class it was built
      // from.
      return (T)controller.get();
   }

   /**
    * Records the local broadcasts of these actions in received.
    */
   void listen(String... actions) {
      IntentFilter filter = new IntentFilter();
      // A filter without the default category rejects any broadcast that carries it, since every
      // category of an intent must be in the filter.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for(String action : actions) {
         filter.addAction(action);
      }
      // The receiver is never unregistered; it stays with this Host's manager, which the next
      // Host's constructor drops.
      LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
         public void onReceive(Context context, Intent intent) {
            received.add(intent);
         }
      }, filter);
   }

   /**
    * Returns the most recent broadcast of the action, or null when none arrived since received was
    * last cleared.
    */
   Intent last(String action) {
      for(int i = this.received.size() - 1; i >= 0; --i) {
         if(action.equals(this.received.get(i).getAction())) {
            return this.received.get(i);
         }
      }
      return null;
   }

   /**
    * Runs the started services and the main looper until a broadcast of action is received.
    */
   Intent runUntil(final String action) throws Exception {
      this.runUntil(new Callable<Boolean>() {
         public Boolean call() {
            return last(action) != null;
         }
      });
      return this.last(action);
   }

   void runUntil(Callable<Boolean> condition) throws Exception {
      // The limit is wall-clock time, so a condition that never holds fails after about ten
      // seconds rather than looping forever.
      long deadline = System.currentTimeMillis() + 10000L;
      while(!condition.call()) {
         if(System.currentTimeMillis() > deadline) {
            throw new AssertionError("timed out; received " + this.received + " pending " + shadowOf(this.app).peekNextStartedService() + " services " + this.services.keySet());
         }
         // Drains the whole queue on each pass; intents that a service queues during its own
         // startCommand are popped in the same pass.
         for(Intent intent = shadowOf(this.app).getNextStartedService(); intent != null; intent = shadowOf(this.app).getNextStartedService()) {
            // bindService records its intent too; a bind makes the service without a start.
            if(intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
               continue;
            }
            // Creates and records the controller on first use, so the next line's lookup by name
            // finds it.
            this.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // Flags are 0 and the start id is new on each call, as if each intent were a separate
            // start.
            this.services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++this.startId);
         }
         // LocalBroadcastManager delivers through a handler on the main looper, so broadcasts
         // reach received only when the looper is idled here.
         shadowOf(Looper.getMainLooper()).idle();
         // Gives threads started by the services time to progress between passes.
         Thread.sleep(5L);
      }
   }

   /**
    * Tries to connect up to 100 times, 100 ms apart, about ten seconds in all, and returns as soon
    * as one connection succeeds. A server left by an earlier Host in the same JVM is therefore
    * reused.
    */
   private static void startSoundHost() throws Exception {
      Uri base = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.audio_base_uri));
      for(int i = 0; i < 100; ++i) {
         try(Socket socket = new Socket(base.getHost(), base.getPort())) {
            return;
         } catch (IOException e) {
            if(i == 0) {
               // Output is discarded so the child never blocks on a full pipe; the directory is
               // relative to the working directory of the test run.
               final Process server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(base.getPort()), "--bind", base.getHost(), "--directory", "stubs/sounds").redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
               // Tied to JVM exit, so one server serves every test of the run.
               Runtime.getRuntime().addShutdownHook(new Thread() {
                  public void run() {
                     server.destroy();
                  }
               });
            }
            Thread.sleep(100L);
         }
      }
   }
}

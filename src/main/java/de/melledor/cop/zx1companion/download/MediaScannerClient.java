/*
 * Sends file Uris to the platform media scanner and records the content Uri each scan returns. The
 * connection follows the lifecycle: onStart connects and onStop disconnects. Uris queued while
 * disconnected wait in pendingPaths until onMediaScannerConnected drains them. Results are keyed
 * by file Uri, read through getContentUri and emptied by clearResults.
 */
package de.melledor.cop.zx1companion.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import app.core.Logger;

public class MediaScannerClient implements DefaultLifecycleObserver, MediaScannerConnection.MediaScannerConnectionClient {
   /**
    * Guarded by its own monitor; holds Uris not yet handed to the scanner.
    */
   private final Queue pendingPaths = new LinkedList();
   /**
    * File Uri to content Uri, guarded by its own monitor.
    */
   private final Map resultUris = new HashMap();
   private final MediaScannerConnection scanner;

   public MediaScannerClient(Context context, Lifecycle lifecycle) {
      this.scanner = new MediaScannerConnection(context, this);
      lifecycle.addObserver(this);
   }

   private List drainPending() {
      synchronized(this.pendingPaths) {
         // Copying and clearing under the lock means a Uri queued at the same time lands either in
         // this batch or in the queue for the next drain.
         ArrayList output = new ArrayList(this.pendingPaths);
         this.pendingPaths.clear();
         return output;
      }
   }

   /**
    * Queues a file Uri for scanning; it is scanned at once while connected, else on connect.
    */
   public void scan(Uri uri) {
      synchronized(this.pendingPaths) {
         this.pendingPaths.add(uri);
      }
      this.scanPending();
   }

   private void scanPending() {
      if (this.scanner.isConnected()) {
         List pending = this.drainPending();
         Iterator iterator = pending.iterator();

         while(iterator.hasNext()) {
            Uri uri = (Uri)iterator.next();
            Logger.debug("MediaScannerClient", "scanFile(" + uri.getPath());
            // Only the path is passed, with a null MIME type.
            this.scanner.scanFile(uri.getPath(), null);
         }

      }
   }

   @Override
   public void onCreate(LifecycleOwner owner) {
      DefaultLifecycleObserver.super.onCreate(owner);
   }

   @Override
   public void onResume(LifecycleOwner owner) {
      DefaultLifecycleObserver.super.onResume(owner);
   }

   @Override
   public void onPause(LifecycleOwner owner) {
      DefaultLifecycleObserver.super.onPause(owner);
   }

   @Override
   public void onDestroy(LifecycleOwner owner) {
      DefaultLifecycleObserver.super.onDestroy(owner);
   }

   public void clearResults() {
      Logger.debug("MediaScannerClient", "clearResults()");
      synchronized (this.resultUris){
         this.resultUris.clear();
      }

   }

   @Override
   public void onStop(LifecycleOwner owner) {
      Logger.debug("MediaScannerClient", "onStop()");
      this.scanner.disconnect();
   }

   @Override
   public void onStart(LifecycleOwner owner) {
      Logger.debug("MediaScannerClient", "onStart()");
      this.scanner.connect();
   }

   public Uri getContentUri(Uri uri) {
      Logger.debug("MediaScannerClient", "getContentUri(" + uri + ")");
      synchronized(this.resultUris) {
         // Null until the scan of that Uri completes, and again after clearResults.
         return (Uri)this.resultUris.get(uri);
      }
   }

   @Override
   public void onMediaScannerConnected() {
      Logger.debug("MediaScannerClient", "onMediaScannerConnected()");
      this.scanPending();
   }

   @Override
   public void onScanCompleted(String path, Uri contentUri) {
      Logger.debug("MediaScannerClient", "onScanCompleted(" + path + ", " + contentUri + ")");
      synchronized(this.resultUris) {
         // Keyed by Uri.fromFile of the reported path, so a lookup matches only when its Uri has
         // that same file form.
         this.resultUris.put(Uri.fromFile(new File(path)), contentUri);
      }
   }
}

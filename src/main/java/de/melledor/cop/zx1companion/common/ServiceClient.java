/*
 * Binds a fixed list of Android Service classes while a Lifecycle is at least started and hands
 * each connected Service instance to a callback on the main thread. The constructor registers as
 * an observer: onStart runs bindAll and onStop runs unbindAll. The arrays serviceClasses,
 * connections, bound and services share one index per class, and each IndexedServiceConnection
 * writes only its own slot. Delivery is posted through a main-looper Handler and dropped if the
 * lifecycle is below STARTED when the posted runnable runs.
 */
package de.melledor.cop.zx1companion.common;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.core.ServiceCallback;
import app.core.Logger;

import app.location.ServiceBinder;

public class ServiceClient implements DefaultLifecycleObserver {
   /**
    * One connection per class, created once in the constructor, so the same object is passed to
    * bindService and unbindService for a slot.
    */
   private final ServiceConnection[] connections;
   private final Context context;
   /**
    * Set by the result of bindService and again on connect; cleared only by unbindAll.
    */
   private final boolean[] bound;
   private final Lifecycle lifecycle;
   private final Service[] services;
   private final ServiceCallback listener;
   private final Class[] serviceClasses;
   private final Handler mainHandler;

   /**
    * Throws IllegalArgumentException if any class is not a Service subtype. A null listener is
    * allowed, and dispatchService then delivers nothing.
    */
   public ServiceClient(final Context context, final Lifecycle lifecycle, final ServiceCallback listener, Class... serviceClasses) {

      this.context = context;
      this.mainHandler = new Handler(context.getMainLooper());
      this.lifecycle = lifecycle;
      this.serviceClasses = serviceClasses;
      this.services = new Service[serviceClasses.length];
      this.bound = new boolean[serviceClasses.length];
      this.connections = this.createConnections(serviceClasses);
      this.listener = listener;
      // Registering last matters: adding an observer to a lifecycle that is already started
      // replays onStart at once, and bindAll reads every field set above.
      lifecycle.addObserver(this);
   }

   private void bindAll() {

      for(int index = 0; index < this.bound.length; ++index) {

         if (!this.bound[index]) {
            Intent intent = new Intent(this.context, this.serviceClasses[index]);
            Logger.debug("ServiceClient", "bindService: " + this.serviceClasses[index].getSimpleName());
            // A false result leaves the slot unbound, so the next onStart tries again.
            this.bound[index] = this.context.bindService(intent, this.connections[index], Context.BIND_AUTO_CREATE);

         } else if (this.services[index] != null) {
            // A slot already bound with a known instance gets that instance delivered again,
            // because a delivery that arrived while stopped was dropped.
            this.dispatchService(this.services[index]);
         }

      }

   }

   private ServiceConnection[] createConnections(Class... classes) {
      ServiceConnection[] output = new ServiceConnection[classes.length];

      for(int i = 0; i < classes.length; ++i) {
         if (!Service.class.isAssignableFrom(classes[i])) {
            throw new IllegalArgumentException("Not subtype of Service: " + classes[i]);
         }

         // Each connection carries its index, so its callbacks update only the matching slot.
         output[i] = new IndexedServiceConnection(i);
      }

      return output;
   }

   private void deliverService(Service service) {
      // Checked when the posted runnable runs, so a delivery queued just before onStop is dropped.
      if (this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
         this.listener.onServiceReady(service);
      }

   }

   private void dispatchService(Service service) {
      if (this.listener != null) {
         // Always posted, even when already on the main thread, so the listener runs after the
         // current callback returns.
         this.mainHandler.post(() -> {
            this.deliverService(service);
         });
      }

   }

   private void unbindAll() {

      for(int index = 0; index < this.bound.length; ++index) {

         if (this.bound[index]) {
            Logger.debug("ServiceClient", "unbindService: " + this.serviceClasses[index].getSimpleName());
            // The same connection object used for binding must be passed here.
            this.context.unbindService(this.connections[index]);
            this.services[index] = null;
            this.bound[index] = false;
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

   // Lifecycle stopped: release all bindings.
   @Override
   public void onStop(LifecycleOwner owner) {
      this.unbindAll();
   }

   // Lifecycle started: bind the services (or redeliver already bound ones).
   @Override
   public void onStart(LifecycleOwner owner) {
      this.bindAll();
   }

   /**
    * Returns the first connected instance of the class or a subclass, or null. Empty slots never
    * match, because isInstance(null) is false.
    */
   public Service findService(Class serviceClass) {
      for (Service service : this.services) {
          if (serviceClass.isInstance(service)) {
              return service;
          }
      }

      return null;
   }

   private class IndexedServiceConnection implements ServiceConnection {
      private final int index;

      private IndexedServiceConnection(int index) {
         this.index = index;
      }

      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

         Logger.debug("ServiceClient", "onServiceConnected: " + componentName.getShortClassName());
         // Any other binder type throws IllegalStateException from inside the connection callback.
         if (iBinder instanceof ServiceBinder) {
            Service service = ((ServiceBinder)iBinder).getService();
            ServiceClient.this.services[this.index] = service;
            // Also set here because the system can connect the slot again after a disconnect.
            ServiceClient.this.bound[this.index] = true;
            dispatchService(service);
         } else {
            throw new IllegalStateException("Binder should implement BinderWithGetter");
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
          Logger.debug("ServiceClient", "onServiceDisconnected: " + componentName.getShortClassName());
         // The binding stays active, so bound stays set: the system connects the slot again and
         // unbindAll still unbinds it.
         ServiceClient.this.services[this.index] = null;
      }
   }
}

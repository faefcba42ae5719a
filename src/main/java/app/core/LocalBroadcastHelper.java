/*
 * getInstance lazily creates one process-wide instance with double-checked locking on a volatile
 * field; the context from the first call is the one passed to LocalBroadcastManager. sendSticky
 * caches the intent under its action before broadcasting. A receiver registered later through
 * registerAndGetSticky therefore gets the latest intent as a return value, while sendIntent
 * broadcasts without caching.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton wrapper around the local broadcast manager that also remembers the last intent
 * sent per action, so it can be queried like a sticky broadcast.
 */
public class LocalBroadcastHelper {
    private static volatile LocalBroadcastHelper instance;

    private final LocalBroadcastManager localBroadcastManager;
    /**
     * One intent per action, with a newer one replacing the older. The map is synchronized so that
     * concurrent puts, removes and gets do not corrupt it.
     */
    private final Map<String, Intent> intentCache = Collections.synchronizedMap(new HashMap<>());

    private LocalBroadcastHelper(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public static LocalBroadcastHelper getInstance(Context context) {
        // The outer check skips locking once the instance exists; volatile makes another thread
        // see it fully built.
        if (instance == null) {
            synchronized (LocalBroadcastHelper.class) {
                if (instance == null) {
                    instance = new LocalBroadcastHelper(context);
                }
            }
        }
        return instance;
    }

    public Intent getStickyIntent(String action) {
        return intentCache.get(action);
    }

    public Intent registerAndGetSticky(BroadcastReceiver receiver, String action) {
        register(receiver, new IntentFilter(action));
        // Registering before reading the cache means an intent sent in between both reaches the
        // receiver and may be returned here.
        return getStickyIntent(action);
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    public void remove(String... actions) {
        for (String action : actions) {
            intentCache.remove(action);
        }
    }

    public boolean sendIntent(Intent intent) {
        return localBroadcastManager.sendBroadcast(intent);
    }

    public boolean sendSticky(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalArgumentException("Intent action cannot be null");
        }
        // The cache holds the caller's intent object itself, so later changes to it show up in
        // getStickyIntent.
        intentCache.put(action, intent);
        return localBroadcastManager.sendBroadcast(intent);
    }

    public void unregister(BroadcastReceiver receiver) {
        localBroadcastManager.unregisterReceiver(receiver);
    }
}

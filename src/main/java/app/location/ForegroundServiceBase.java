/*
 * Base for bound services that stay running after their clients leave. On bind or rebind the
 * service starts itself and leaves the foreground, removing its notification. When the last client
 * unbinds, it either becomes a foreground service with the subclass notification or stops itself.
 * The configurationChanging flag links the two steps: a configuration change seen since the last
 * bind makes the next unbind stop the service instead of promoting it. Removing the task always
 * stops it.
 */
package app.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.lifecycle.LifecycleService;

import app.core.Logger;
import app.core.NotificationUtil;

public abstract class ForegroundServiceBase extends LifecycleService {

    private boolean configurationChanging = false;

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        Logger.debug(getTag(), "onBind()");

        // Starting the service through its own intent makes it a started service, so it is not
        // destroyed when clients unbind.
        startService(getServiceIntent());

        prepareForeground();

        boolean removeNotification = true;
        // Foreground state and notification are dropped while a client is bound. The subclass hook
        // prepareForeground runs just before.
        stopForeground(removeNotification);

        configurationChanging = false;
        return getBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.configurationChanging = true;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.debug(getTag(), "onRebind()");

        startService(getServiceIntent());

        prepareForeground();

        boolean removeNotification = true;
        stopForeground(removeNotification);

        configurationChanging = false;
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.debug(getTag(), "onTaskRemoved()");

        prepareForeground();

        boolean removeNotification = true;
        stopForeground(removeNotification);

        stopService(getServiceIntent());

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(getTag(), "onUnbind()");
        // Foreground is used only when no configuration change was seen since the last bind and
        // the subclass wants it. Otherwise the service stops through its own intent.
        if (!configurationChanging && shouldRunForeground()) {
            ServiceCompat.startForeground(this,
                    getNotificationId(),
                    createNotification(),
                    getForegroundType()
            );

        } else {
            stopService(getServiceIntent());
        }

        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    protected abstract void prepareForeground();

    protected abstract IBinder getBinder();

    protected abstract Notification createNotification();

    protected abstract int getNotificationId();

    protected abstract Intent getServiceIntent();

    protected abstract String getTag();

    private String channelId;

    /**
     * The id is resolved once and cached. Below API 26, or when no channel is returned, the empty
     * fallback is cached too, so channel creation is not retried.
     */
    protected String getChannelId() {
        if (null == channelId) {
            String id = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = NotificationUtil.createDefaultChannel(this);
                if (channel != null) {
                    id = channel.getId();
                }
            }
            channelId = id;
        }
        return channelId;
    }

    protected abstract int getForegroundType();

    protected abstract boolean shouldRunForeground();

}

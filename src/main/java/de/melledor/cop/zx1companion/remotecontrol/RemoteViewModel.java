/*
 * View model holding the remote-control screen's state across configuration changes: a
 * connection-state LiveData built from NsdLiveData, orientation and rotation, a visibility flag,
 * the current thumbnail and the selected device. The update methods return whether the value
 * changed, so callers can redraw only then. The model owns the thumbnail bitmap: setThumbnail
 * recycles the previous one and onCleared recycles the last.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import android.app.Application;
import android.graphics.Bitmap;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import camera.Orientation;

import app.core.MediaInfo;

import app.pairing.NsdLiveData;

import java.util.Objects;

public class RemoteViewModel extends AndroidViewModel
{
    /**
     * Created once in the constructor from the application context and exposed without a type
     * parameter.
     */
    final LiveData connectionState;

    /**
     * Текущий режим работы
     */
    private Orientation orientation;

    /**
     * Текущая позиция
     */
    private int rotationDegrees;

    /**
     * Starts true, so a first updateVisible(true) reports no change.
     */
    private boolean visible = true;

    /**
     * Текущее превью
     */
    private Bitmap thumbnail;

    /**
     * Флаг того что превью - квадратное
     */
    private boolean thumbnailSquare;

    /**
     * Текущее устройство
     */
    private MediaInfo device;

    public boolean isVisible()
    {
        return visible;
    }

    public Bitmap getThumbnail()
    {
        return thumbnail;
    }

    public Orientation getOrientation()
    {
        return orientation;
    }

    public int getRotationDegrees()
    {
        return rotationDegrees;
    }

    /**
     * пришли ли вообще миниатюры
     */
    public boolean hasThumbnail()
    {
        return thumbnail!=null;
    }

    public boolean isSquareThumbnail()
    {
        // The square flag only counts while a bitmap is present.
        return thumbnail!=null && thumbnailSquare;
    }

    public boolean hasDevice()
    {
        return device!=null;
    }

    public MediaInfo getDevice()
    {
        // Throws NullPointerException when no device is set; callers check hasDevice first.
        return Objects.requireNonNull(device);
    }

    public Orientation getRequiredOrientation()
    {
        // Throws NullPointerException until updateOrientation got a non-null value.
        return Objects.requireNonNull(orientation);
    }

    public void setThumbnail(Bitmap thumbnail, boolean isSquare)
    {
        // The previous bitmap is recycled, so no one may keep drawing it; passing the same bitmap
        // again recycles the one being stored.
        if(this.thumbnail!=null)
            this.thumbnail.recycle();
        this.thumbnail = thumbnail;
        this.thumbnailSquare = isSquare;
    }

    @Override
    protected void onCleared()
    {
        super.onCleared();
        if(thumbnail!=null)
        {
            thumbnail.recycle();
            thumbnail = null;
        }
    }

    public boolean updateVisible(boolean visible)
    {
        // Example: visible is true and updateVisible(false) returns true; a second
        // updateVisible(false) returns false.
        boolean changed = this.visible != visible;
        this.visible = visible;
        return changed;
    }

    public void setDevice(MediaInfo device)
    {
        this.device = device;
    }

    public boolean updateOrientation(Orientation orientation)
    {
        // The orientation is compared by reference.
        boolean changed = this.orientation != orientation;
        this.orientation = orientation;
        return changed;
    }

    public void setRotationDegrees(int rotationDegrees)
    {
        this.rotationDegrees = rotationDegrees;
    }

    public RemoteViewModel(Application app)
    {
        super(app);
        // The LiveData gets the Application rather than an Activity, so it can outlive
        // configuration changes.
        connectionState = new NsdLiveData(app);
    }
}

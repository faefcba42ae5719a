/*
 * Holds remote-control screen state in a ViewModel that outlives activity configuration changes:
 * visibility, a busy flag, the orientation, the shooting mode, and a connectionState LiveData.
 * Each setter stores its value and returns whether it differed from the old one, so callers can
 * act only on real changes. Orientation and mode stay null until they are first set.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.pairing.NsdLiveData;

import camera.Orientation;
import camera.ShootingMode;

import java.util.Objects;

public class RemoteControlViewModel extends AndroidViewModel
{

    /*
     * Package-private fields
     */

    final LiveData connectionState;

    /*
     * Private fields
     */

    private boolean visible = true;
    /**
     * Starts false, while visible starts true.
     */
    private boolean busy;
    private Orientation orientation;
    private ShootingMode mode;

    /*
     * Public methods
     */

    public boolean isVisible()
    {
        return visible;
    }

    public Orientation getOrientation()
    {
        return orientation;
    }

    public ShootingMode getMode()
    {
        return mode;
    }

    public boolean isBusy()
    {
        return busy;
    }

    public Orientation requireOrientation()
    {
        // Throws NullPointerException if orientation has not been set yet; requireMode behaves the
        // same for the mode.
        return Objects.requireNonNull(orientation);
    }

    public ShootingMode requireMode()
    {
        return Objects.requireNonNull(mode);
    }

    public boolean setVisible(boolean visible)
    {
        // Returns true only on a real change; for example, setVisible(true) on the initial state
        // stores true and returns false.
        boolean changed = this.visible != visible;

        this.visible = visible;

        return changed;
    }

    public boolean setBusy(boolean busy)
    {
        boolean changed = this.busy != busy;

        this.busy = busy;

        return changed;
    }

    public boolean setOrientation(Orientation orientation)
    {
        // Compares by reference with !=, so storing the same object again reports no change.
        boolean changed = this.orientation != orientation;

        this.orientation = orientation;

        return changed;
    }

    public boolean setMode(ShootingMode mode)
    {
        boolean changed = this.mode != mode;

        this.mode = mode;

        return changed;
    }

    /*
     * Constructor
     */

    public RemoteControlViewModel(Application application)
    {
        super(application);

        // Created once with the application, so the connection state lasts for the whole lifetime
        // of this ViewModel.
        this.connectionState = new NsdLiveData(application);
    }
}

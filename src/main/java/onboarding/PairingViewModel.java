/*
 * Holds three observable flags and two LiveData sources for pairing screens. One shared property
 * callback keeps bluetoothEnabled and locationEnabled from both being true at once. The callback
 * is registered in the constructor and removed in onCleared, so it is attached for the view
 * model's whole life. wifiStatus is not watched by it.
 */
package onboarding;

import android.app.Application;

import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.core.LocationStatusLiveData;
import app.pairing.NsdLiveData;

public class PairingViewModel extends AndroidViewModel
{
    public final ObservableBoolean bluetoothEnabled;
    public final ObservableBoolean locationEnabled;
    public final ObservableBoolean wifiStatus;

    public final LiveData nsdState;
    public final LiveData locationStatus;

    private final Observable.OnPropertyChangedCallback statusListener;

    public PairingViewModel(Application app)
    {
        super(app);

        bluetoothEnabled = new ObservableBoolean();
        locationEnabled = new ObservableBoolean();
        wifiStatus = new ObservableBoolean();

        nsdState = new NsdLiveData(app);
        locationStatus = new LocationStatusLiveData(app);

        // Enabling one of the two flags clears the other
        statusListener = new Observable.OnPropertyChangedCallback()
        {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId)
            {
                // Only a flag turning true has any effect. Clearing the other flag fires this
                // callback again with a false value, and that call returns here, so the two flags
                // do not bounce back and forth. For example, setting bluetoothEnabled to true sets
                // locationEnabled to false, and that second callback stops at this check.
                if(!(sender instanceof ObservableBoolean) || !((ObservableBoolean)sender).get())
                    return;

                if(sender.equals(bluetoothEnabled))
                    locationEnabled.set(false);
                else if(sender.equals(locationEnabled))
                    bluetoothEnabled.set(false);
            }
        };

        bluetoothEnabled.addOnPropertyChangedCallback(statusListener);
        locationEnabled.addOnPropertyChangedCallback(statusListener);
    }

    @Override
    protected void onCleared()
    {
        super.onCleared();

        bluetoothEnabled.removeOnPropertyChangedCallback(statusListener);
        locationEnabled.removeOnPropertyChangedCallback(statusListener);
    }
}

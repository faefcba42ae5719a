/*
 * Holds the live NSD state, location status and transfer status streams that the pairing screen
 * observes, built once from the application context so they last as long as the view model.
 */
package app.pairing;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.core.LocationStatusLiveData;
import upload.TransferStatusLiveData;

public class PairingViewModel extends AndroidViewModel {
    public final LiveData nsdState;
    public final LiveData locationStatus;
    public final LiveData transferState;

    public PairingViewModel(Application application) {
        super(application);
        this.nsdState = new NsdLiveData(application);
        this.locationStatus = new LocationStatusLiveData(application);
        this.transferState = new TransferStatusLiveData(application);
    }
}

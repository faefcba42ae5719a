package app.pairing;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.core.LocationStatusLiveData;
import upload.TransferStatusLiveData;

public class PairingViewModel extends AndroidViewModel {
    public final LiveData nsdState;
    public final LiveData wifiState;
    public final LiveData devices;

    public PairingViewModel(Application application) {
        super(application);
        this.nsdState = new NsdLiveData(application);
        this.wifiState = new LocationStatusLiveData(application);
        this.devices = new TransferStatusLiveData(application);
    }
}

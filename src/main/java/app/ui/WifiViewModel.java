package app.ui;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.core.WifiStatusLiveData;

/**
 * The phone's Wi-Fi status for the paired networks screen.
 */
public class WifiViewModel extends AndroidViewModel {
    public final LiveData wifiStatus;

    public WifiViewModel(Application application) {
        super(application);
        wifiStatus = new WifiStatusLiveData(application);
    }
}

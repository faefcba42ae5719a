package app.ui;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.pairing.NsdLiveData;

/**
 * The pairing state for screens that only need to know whether the camera is paired.
 */
public class ConnectionViewModel extends AndroidViewModel {
    public final LiveData nsdData;

    public ConnectionViewModel(Application application) {
        super(application);
        nsdData = new NsdLiveData(application);
    }
}

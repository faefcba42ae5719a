/*
 * Holds a Wi-Fi status LiveData and an nsdState LiveData, each created once per view model from
 * the application, for layouts that bind to it.
 */
package onboarding;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.core.WifiStatusLiveData;
import app.pairing.NsdLiveData;

public class HotspotViewModel extends AndroidViewModel
{
    public final WifiStatusLiveData wifiStatus;
    public final LiveData nsdState;

    public HotspotViewModel(Application app)
    {
        super(app);

        wifiStatus = new WifiStatusLiveData(app);
        nsdState = new NsdLiveData(app);
    }
}

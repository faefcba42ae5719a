/*
 * Exposes one location-status LiveData, built from the application, which the location onboarding
 * fragments share through activity scope.
 */
package onboarding;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.core.LocationStatusLiveData;

public class LocationViewModel extends AndroidViewModel
{
    public final LiveData locationStatus;

    public LocationViewModel(Application app)
    {
        super(app);

        locationStatus = new LocationStatusLiveData(app);
    }
}

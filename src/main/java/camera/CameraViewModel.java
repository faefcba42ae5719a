package camera;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.ViewModel;

import java.util.Locale;

/**
 * The camera values the live view layouts show. It outlives layout rebuilds, so a new layout's
 * binding shows the last values at once.
 */
public class CameraViewModel extends ViewModel
{
    /**
     * Exposure bar position 0..18; the camera's exposure is progress - 9, in thirds of a stop.
     */
    public final ObservableInt exposureProgress = new ObservableInt(9);
    /**
     * The exposure as shown, in stops: progress 12 is "+1.0", progress 8 is "-0.3".
     */
    public final ObservableField<String> exposure = new ObservableField<>(formatExposure(9));
    public final ObservableField<String> iso = new ObservableField<>();
    public final ObservableField<String> shutterSpeed = new ObservableField<>();
    public final ObservableField<String> aperture = new ObservableField<>();
    /**
     * True while the camera saves RAW and JPG for each picture.
     */
    public final ObservableBoolean dualModeRawJpg = new ObservableBoolean();

    public void setExposureProgress(int progress)
    {
        exposureProgress.set(progress);
        exposure.set(formatExposure(progress));
    }

    private static String formatExposure(int progress)
    {
        return String.format(Locale.US, "%+.1f", (progress - 9) / 3f);
    }
}

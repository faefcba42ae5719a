package camera;

import android.content.Context;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.Locale;

import de.melledor.cop.zx1companion.R;

/**
 * Turns the camera's raw parameter values into the text the live view shows. Raw values are
 * plain numbers: ISO_VALUE "400", SHUTTER_SPEED_VALUE the exposure time in seconds ("0.004", "2",
 * or already a fraction "1/250"), APERTURE_VALUE the f-number ("5.6"). Empty input gives null;
 * text that is not a number is shown as it is.
 */
public final class ValueFormatter
{
    private ValueFormatter()
    {
    }

    /**
     * "400" gives "ISO 400".
     */
    public static String formatIso(Context context, String value)
    {
        if (TextUtils.isEmpty(value))
        {
            return null;
        }
        return context.getString(R.string.live_iso_format, value.trim());
    }

    /**
     * Times under a second as a fraction: "0.004" gives "1/250". Longer ones in seconds: "2"
     * gives 2", "1.5" gives 1.5".
     */
    public static String formatShutterSpeed(Context context, String value)
    {
        if (TextUtils.isEmpty(value))
        {
            return null;
        }
        String text = value.trim();
        if (text.contains("/"))
        {
            return text;
        }
        double seconds;
        try
        {
            seconds = Double.parseDouble(text);
        }
        catch (NumberFormatException e)
        {
            return text;
        }
        if (seconds <= 0)
        {
            return text;
        }
        if (seconds < 1)
        {
            return context.getString(R.string.live_shutter_fraction_format, Math.round(1 / seconds));
        }
        String plain = BigDecimal.valueOf(seconds).stripTrailingZeros().toPlainString();
        return context.getString(R.string.live_shutter_seconds_format, plain);
    }

    /**
     * "5.6" gives "F5.6", "8" gives "F8.0".
     */
    public static String formatAperture(Context context, String value)
    {
        if (TextUtils.isEmpty(value))
        {
            return null;
        }
        String text = value.trim();
        try
        {
            double fNumber = Double.parseDouble(text);
            return context.getString(R.string.live_aperture_format,
                    String.format(Locale.US, "%.1f", fNumber));
        }
        catch (NumberFormatException e)
        {
            return text;
        }
    }
}

/*
 * Static helpers for location: checking the permission and the system location switch, judging
 * whether a fix is recent, and formatting coordinates as degrees, minutes and seconds text.
 * Freshness compares the fix timestamp with the boot-relative clock, against a five-minute limit.
 */
package app.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.location.LocationManagerCompat;

import java.util.concurrent.TimeUnit;

import app.core.PermissionUtil;

public abstract class LocationUtils {

    /**
     * Five minutes in nanoseconds, that is 300,000,000,000. isFreshFix compares against it with a
     * strict less-than.
     */
    static final long maxFixAgeNanos = TimeUnit.MINUTES.toNanos(5);

    /**
     * Age is measured on the elapsed-realtime clock, so changes to wall-clock time do not affect
     * it. A negative timestamp, or a timestamp later than now, gives Long.MAX_VALUE, so such a fix
     * is never fresh.
     */
    private static long getFixAgeNanos(@NonNull Location location) {
        final long timestampBoot = location.getElapsedRealtimeNanos();

        long fixAge = Long.MAX_VALUE;
        if (timestampBoot >= 0) {
            long now = SystemClock.elapsedRealtimeNanos(); // same clock used by Location.getElapsedRealtimeNanos()
            fixAge = now - timestampBoot;
        }
        if (fixAge < 0) {
            fixAge = Long.MAX_VALUE;
        }

        return fixAge;
    }

    /**
     * Either permission is enough. Coarse-only access counts as having location permission.
     */
    public static boolean hasLocationPermission(Context context) {
        return PermissionUtil.hasPermission(context, ACCESS_COARSE_LOCATION)
                || PermissionUtil.hasPermission(context, ACCESS_FINE_LOCATION);
    }

    public static boolean isLocationEnabled(Context context) {
        boolean locationEnabled = false;

        // If the system service is unavailable, location is reported as disabled.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (null != locationManager) {
            locationEnabled = LocationManagerCompat.isLocationEnabled(locationManager);
        }

        return locationEnabled;
    }

    public static boolean isFreshFix(Location location) {
        // Example: a fix stamped at 100 s of uptime and checked at 400 s is exactly 300 s old, so
        // it is not fresh. At 399 s it is fresh.
        return null != location && getFixAgeNanos(location) < maxFixAgeNanos;
    }

    /**
     * Formats a latitude value as: <code>N45° 12' 34"</code> or
     * <code>S45° 12' 34"</code>.
     *
     * @param latitude Latitude in decimal degree format.
     * @return Formatted latitude string.
     */
    public static String formatLatitude(double latitude) {
        StringBuilder builder = new StringBuilder();
        // The hemisphere letter comes from the sign. Zero and negative zero both give N.
        builder.append(latitude < 0 ? "S" : "N");
        // Location.convert with FORMAT_SECONDS returns degrees, minutes and seconds separated by
        // colons, so the split yields exactly three parts. Seconds keep their decimal fraction.
        // For example, -45.2095 gives S, 45, 12 and about 34.2.
        String[] coords = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS).split(":");
        builder.append(coords[0]).append("° ").append(coords[1]).append("' ").append(coords[2]).append("\"");
        return builder.toString();
    }

    /**
     * Formats a longitude value as: <code>W45° 12' 34"</code> or
     * <code>E45° 12' 34"</code>.
     *
     * @param longitude Longitude in decimal degree format.
     * @return Formatted longitude string.
     */
    public static String formatLongitude(double longitude) {
        StringBuilder builder = new StringBuilder();
        // Only negative values give W. Zero gives E.
        builder.append(longitude < 0 ? "W" : "E");
        String[] coords = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS).split(":");
        builder.append(coords[0]).append("° ").append(coords[1]).append("' ").append(coords[2]).append("\"");
        return builder.toString();
    }
}

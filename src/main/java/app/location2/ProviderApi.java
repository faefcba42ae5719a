/*
 * Maps a configured API name to an enum value, ignoring case.
 */
package app.location2;

import android.text.TextUtils;

import java.util.Locale;

import app.core.Logger;

enum ProviderApi {
    GOOGLE,
    ANDROID_FRAMEWORK;

    public static ProviderApi parseApi(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        // Example: Google_API lowers to google_api and gives GOOGLE. Empty input and unknown names
        // give null, and unknown names are also logged.
        var value = string.toLowerCase(Locale.ROOT);
        switch (value) {
            case "android_api":
            case "android_framework_api":
                return ANDROID_FRAMEWORK;
            case "google_api":
                return GOOGLE;
            default:
                Logger.error("ProviderAPI", "Unknown API: " + string);
        }

        return null;
    }
}

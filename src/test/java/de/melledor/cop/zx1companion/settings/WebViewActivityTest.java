/*
 * Checks under Robolectric that choosing the data protection notice from the menu opens a page
 * titled with that string, whose web view loads the bundled HTML asset. Each test instance gets
 * its own AppHost, which is stopped after the test.
 */
package de.melledor.cop.zx1companion.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import de.melledor.cop.zx1companion.AppHost;
import de.melledor.cop.zx1companion.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theDataProtectionNoticeShowsTheAssetPageWithItsTitle() throws Exception {
        Activity page = MenuActivityTest.openFromMenu(host, R.string.data_protection_notice);

        assertEquals(page.getString(R.string.data_protection_notice), ((TextView) page.findViewById(R.id.title)).getText().toString());
        // Robolectric's WebView shadow records loaded URLs without rendering them, so the test
        // reads the URL back from the shadow.
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/data_protection_notice.html", url);
        // Opening the asset throws IOException if the file is absent, so the URL checked above
        // points at a real page.
        page.getAssets().open("data_protection_notice.html").close();
    }
}

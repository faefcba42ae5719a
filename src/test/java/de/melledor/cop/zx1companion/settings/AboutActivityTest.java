/*
 * Opens About from the menu and checks the version line and the licence text, which must match
 * licenses_raw.txt byte for byte when read as a string.
 */
package de.melledor.cop.zx1companion.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import de.melledor.cop.zx1companion.AppHost;
import de.melledor.cop.zx1companion.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void showsTheVersionAndTheLicenceNotices() throws Exception {
        Activity about = MenuActivityTest.openFromMenu(host, R.string.about);

        assertEquals("Version 1.2.4 (10204)", ((TextView) about.findViewById(R.id.appBuildVersion)).getText().toString());
        // The relative path is resolved against the working directory, so the test must run from
        // the module folder for the file to be found.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/res/raw/licenses_raw.txt"))),
                ((TextView) about.findViewById(R.id.licensesText)).getText().toString());
    }
}

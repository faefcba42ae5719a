/*
 * Covers the paired Wi-Fi screen. The setup saves two networks, HomeNet and Studio, and reports
 * HomeNet as the current connection. The first test checks that the current network is shown in
 * the link colour and the others in the normal text colour, and that tapping a row enables that
 * network's Wi-Fi configuration. The second test checks that a long press asks for confirmation
 * and forgets the network, and that the screen switches to its empty text once none are left.
 * SDK_INT is held below Android 10 for the whole test and restored afterwards.
 */
package de.melledor.cop.zx1companion.settings;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.core.WifiNetwork;
import app.core.WifiNetworkList;

import de.melledor.cop.zx1companion.AppHost;
import de.melledor.cop.zx1companion.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PairedActivityTest {
    private final AppHost host = new AppHost();
    private final WifiManager wifi = host.app.getSystemService(WifiManager.class);
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void pairedOnTwoNetworks() {
        // the menu offers paired Wi-Fi below Android 10 only
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        shadowOf(host.app).grantPermissions(ACCESS_FINE_LOCATION);
        // as NsdHelperService saves the network of each pairing
        new WifiNetworkList(host.app).add(new WifiNetwork("HomeNet", "aa:aa:aa:aa:aa:aa"));
        new WifiNetworkList(host.app).add(new WifiNetwork("Studio", "bb:bb:bb:bb:bb:bb"));
        WifiInfo connection = ShadowWifiInfo.newInstance();
        // The connection's SSID and BSSID match HomeNet's saved entry, so HomeNet counts as the
        // current network.
        shadowOf(connection).setSSID("HomeNet");
        shadowOf(connection).setBSSID("aa:aa:aa:aa:aa:aa");
        shadowOf(wifi).setConnectionInfo(connection);
    }

    @After
    public void stop() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        host.stop();
    }

    /**
     * Scans the direct children of wifiList. Each child must be a TextView, and an unknown SSID
     * fails with AssertionError.
     */
    private static TextView row(Activity paired, String ssid) {
        ViewGroup list = paired.findViewById(R.id.wifiList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if (ssid.contentEquals(row.getText()))
                return row;
        }
        throw new AssertionError("no row " + ssid);
    }

    @Test
    public void theSavedNetworksAreListedAndATapConnects() {
        WifiConfiguration studio = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in double quotes. addNetwork returns the id that the tap
        // must later enable.
        studio.SSID = "\"Studio\"";
        int studioId = wifi.addNetwork(studio);
        Activity paired = MenuActivityTest.openFromMenu(host, R.string.paired_wifi);

        // The current network uses the link colour and the other network the plain text colour.
        assertEquals(ContextCompat.getColor(paired, R.color.linkTextColor), row(paired, "HomeNet").getCurrentTextColor());
        assertEquals(ContextCompat.getColor(paired, R.color.textColor), row(paired, "Studio").getCurrentTextColor());

        assertTrue(row(paired, "Studio").performClick());
        // first in the last-enabled pair is the network id.
        assertEquals(studioId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void aLongPressAsksThenForgetsTheNetwork() {
        Activity paired = MenuActivityTest.openFromMenu(host, R.string.paired_wifi);
        // Studio is forgotten first and then HomeNet, the current network, so both kinds of row
        // must be removable.
        for (String ssid : new String[]{"Studio", "HomeNet"}) {
            assertTrue(row(paired, ssid).performLongClick());
            host.idle();
            // Each long press opens a new dialog, so the latest dialog is the one for this row.
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView title = ask.findViewById(androidx.appcompat.R.id.alertTitle);
            assertEquals(paired.getString(R.string.error_forget_wifi), title.getText().toString());
            TextView message = ask.findViewById(android.R.id.message);
            assertEquals("The camera will no longer be found on this network until you pair again.", message.getText().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
        }
        // Both entries are gone from storage, not just from the list.
        assertEquals(0, new WifiNetworkList(host.app).size());
        assertEquals(View.VISIBLE, paired.findViewById(R.id.emptyText).getVisibility());
        // With no networks left, the list is hidden and the empty text takes its place.
        assertEquals(View.GONE, paired.findViewById(R.id.wifiList).getVisibility());
    }
}

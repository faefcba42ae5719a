/*
 * Checks how WifiNetworkList keeps its entries in the WIFI_LIST shared preferences. Adds and
 * removes fire ObservableList insert and remove events, and a duplicate is refused. A fresh list
 * reloads what was stored, including an empty key and values that contain the delimiters. A list
 * with a registered listener follows changes made through another instance.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.databinding.ObservableList;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiNetworkListTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void addedAndRemovedNetworksAreSavedAndReloaded() {
        WifiNetworkList list = new WifiNetworkList(context);
        List<String> changes = new ArrayList<>();
        // Each callback records its kind and start index, so the expected list checks both the
        // order and the positions.
        list.addOnListChangedCallback(new ObservableList.OnListChangedCallback<ObservableList>() {
            @Override public void onChanged(ObservableList sender) { changes.add("changed"); }
            @Override public void onItemRangeChanged(ObservableList sender, int start, int count) { changes.add("range"); }
            @Override public void onItemRangeInserted(ObservableList sender, int start, int count) { changes.add("inserted " + start); }
            @Override public void onItemRangeMoved(ObservableList sender, int from, int to, int count) { changes.add("moved"); }
            @Override public void onItemRangeRemoved(ObservableList sender, int start, int count) { changes.add("removed " + start); }
        });

        assertTrue(list.add(new WifiNetwork("Home", "aa:bb")));
        assertTrue(list.add(new WifiNetwork("Camera", "cc:dd")));
        // An equal network is refused with false and records no event.
        assertFalse("a duplicate is refused", list.add(new WifiNetwork("Home", "aa:bb")));
        // Removal is by name; Home sat at index 0, hence the event removed 0.
        assertTrue(list.remove("Home"));
        assertEquals(List.of("inserted 0", "inserted 1", "removed 0"), changes);

        WifiNetworkList reloaded = new WifiNetworkList(context);
        assertEquals(1, reloaded.size());
        assertEquals(new WifiNetwork("Camera", "cc:dd"), reloaded.get(0));
        // The stored form is name,key followed by a semicolon for each network.
        assertEquals("Camera,cc:dd;", context.getSharedPreferences("WIFI_LIST", Context.MODE_PRIVATE)
                .getString("wifiIds", null));
    }

    @Test
    public void anOpenNetworkAndDelimitersInItsValuesSurviveAReload() {
        WifiNetwork open = new WifiNetwork("Open", "");
        // The name and key contain the stored form's comma and semicolon, plus percent signs, and
        // the reload must return them unchanged.
        WifiNetwork odd = new WifiNetwork("Cafe; 2,4 GHz 100%2C", "a,b;c%");
        WifiNetworkList list = new WifiNetworkList(context);
        list.add(open);
        list.add(odd);
        assertEquals(List.of(open, odd), new WifiNetworkList(context));
    }

    @Test
    public void aListenerPicksUpAnotherListsChange() {
        WifiNetworkList shown = new WifiNetworkList(context);
        // After registerListener this list follows stored changes, so an add made through a second
        // instance shows up here without a reload.
        shown.registerListener();
        new WifiNetworkList(context).add(new WifiNetwork("Office", "ee:ff"));
        assertEquals(1, shown.size());
        assertEquals("Office", ((WifiNetwork) shown.get(0)).name);
        shown.unregisterListener();
    }
}

/*
 * Keeps saved Wi-Fi networks as an observable list mirrored in a private preferences file. The
 * constructor loads the stored string. addNetwork, remove(int) and clear change the list, rewrite
 * the whole string and then notify data-binding observers of the affected range. add(Object) and
 * remove(Object) route to those methods, so every accepted change is saved. Between
 * registerListener and unregisterListener, any change to the stored key reloads the list; if the
 * contents differ, observers get a general change notification.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.databinding.ListChangeRegistry;
import androidx.databinding.ObservableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List of WifiNetwork stored in preferences as "ssid,password;" entries, with a comma, semicolon or
 * percent sign inside a value stored as %2C, %3B or %25. add, remove and clear save and notify
 * observers. Positional insert, set, addAll and removeRange throw.
 */
public class WifiNetworkList extends ArrayList implements ObservableList
{
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = this::onPrefsChanged;
    private final SharedPreferences prefs;
    private final ListChangeRegistry listHelper;

    public WifiNetworkList(Context context)
    {
        prefs = context.getSharedPreferences("WIFI_LIST", Context.MODE_PRIVATE);
        listHelper = new ListChangeRegistry();
        List list = loadNetworks();
        // super.addAll is needed because this class's own addAll throws; no observers exist yet,
        // so nothing is notified.
        super.addAll(list);
    }

    private void onPrefsChanged(SharedPreferences sharedPreferences, String key)
    {
        // While the listener is registered, this list's own saves also fire here; reloadFromPrefs
        // then finds equal contents and does nothing.
        if ("wifiIds".equals(key))
            reloadFromPrefs();
    }

    private void notifyItemsInserted(int position, int count)
    {
        listHelper.notifyInserted(this, position, count);
    }

    private void notifyChanged()
    {
        listHelper.notifyChanged(this);
    }

    private void notifyItemsRemoved(int position, int count)
    {
        listHelper.notifyRemoved(this, position, count);
    }

    private List loadNetworks()
    {
        List networks = new ArrayList();
        String text = prefs.getString("wifiIds", "");
        if (!TextUtils.isEmpty(text))
        {
            // The trailing ';' after the last entry yields no empty element, because split drops
            // trailing empty strings.
            String[] list = text.split(";");
            for (String wifi : list)
            {
                String[] tokens = wifi.split(",", -1);
                // Entries with fewer than two comma-separated parts are skipped, and extra parts
                // are ignored. An empty password (an open network) is kept.
                if (tokens.length > 1)
                    networks.add(new WifiNetwork(decode(tokens[0]), decode(tokens[1])));
            }
        }
        return networks;
    }

    private void saveNetworks()
    {
        StringBuilder builder = new StringBuilder();
        // Each save rewrites every entry in list order; apply updates the in-memory value at once
        // and writes to disk in the background.
        for (WifiNetwork network : (Iterable<WifiNetwork>)this)
        {
            builder.append(encode(network.ssid));
            builder.append(",");
            builder.append(encode(network.password));
            builder.append(";");
        }
        prefs.edit().putString("wifiIds", builder.toString()).apply();
    }

    private static String encode(String value)
    {
        // '%' is escaped first so that the escapes added next are not escaped again: 'a,b%'
        // becomes 'a%2Cb%25'.
        return String.valueOf(value).replace("%", "%25").replace(",", "%2C").replace(";", "%3B");
    }

    private static String decode(String value)
    {
        // Every stored percent sign starts an escape, so "%25" splits off each literal one.
        String[] parts = value.split("%25", -1);
        // Splitting on %25 before the other replacements keeps a literal escape intact: stored
        // '%252C' splits into '' and '2C', which rejoin as '%2C' rather than a comma.
        for (int i = 0; i < parts.length; i++)
            parts[i] = parts[i].replace("%2C", ",").replace("%3B", ";");
        return TextUtils.join("%", parts);
    }

    @Override
    public void add(int index, Object element)
    {
        // Routes to insert, which throws, so positional inserts are refused.
        insert(index, (WifiNetwork)element);
    }

    @Override
    public boolean addAll(int index, Collection c)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addOnListChangedCallback(ObservableList.OnListChangedCallback callback)
    {
        listHelper.add(callback);
    }

    @Override
    public void clear()
    {
        int count = size();
        super.clear();
        // An already empty list neither rewrites the preferences nor notifies observers.
        if (count != 0)
        {
            saveNetworks();
            notifyItemsRemoved(0, count);
        }
    }

    public void insert(int index, WifiNetwork element)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeOnListChangedCallback(ObservableList.OnListChangedCallback callback)
    {
        listHelper.remove(callback);
    }

    public boolean addNetwork(WifiNetwork network)
    {
        // A duplicate, by WifiNetwork equality, is refused with false and leaves storage
        // untouched.
        if (!this.contains(network))
        {
            super.add(network);
            saveNetworks();
            // The new entry is always appended, so its position is the last index.
            notifyItemsInserted(size() - 1, 1);
            return true;
        }
        return false;
    }

    public int indexOfSsid(String ssid)
    {
        for (int i = 0; i < size(); i++)
        {
            // The first match wins; the method returns -1 when no network has this SSID.
            if (ssid.equals(((WifiNetwork)get(i)).ssid))
                return i;
        }
        return -1;
    }

    public void registerListener()
    {
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    public void reloadFromPrefs()
    {
        List list = loadNetworks();
        // Equal contents mean no change and no notification; otherwise everything is replaced and
        // observers get a generic change instead of ranges.
        if (!list.equals(this))
        {
            super.clear();
            super.addAll(list);
            notifyChanged();
        }
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public WifiNetwork remove(int index)
    {
        // An out-of-range index throws here, before anything is saved or notified.
        WifiNetwork removed = (WifiNetwork)super.remove(index);
        saveNetworks();
        notifyItemsRemoved(index, 1);
        return removed;
    }

    @Override
    public Object set(int index, Object element)
    {
        return replaceAt(index, (WifiNetwork)element);
    }

    public WifiNetwork replaceAt(int index, WifiNetwork element)
    {
        throw new UnsupportedOperationException();
    }

    public void unregisterListener()
    {
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public boolean add(Object element)
    {
        return addNetwork((WifiNetwork)element);
    }

    @Override
    public boolean addAll(Collection c)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o)
    {
        int index = -1;
        if (o instanceof WifiNetwork)
            index = indexOf(o);
        else if (o instanceof String)
            index = indexOfSsid((String)o);
        // Accepts either a network or an SSID string; any other type, or no match, returns false
        // and saves nothing.
        if (index >= 0)
        {
            remove(index);
            return true;
        }
        return false;

    }
}

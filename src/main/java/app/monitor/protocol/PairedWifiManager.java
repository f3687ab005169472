/*
 * Reconnects the device to a previously paired access point and keeps the pairing data in the
 * app's default shared preferences. connectPairedAp reads the stored password and BSSID. It turns
 * the BSSID into an SSID through the scan results from WifiConnectionMgr, then looks up or adds a
 * configured network for that SSID. It writes the SSID and network id back to preferences and asks
 * the controller to connect. Every typed get/put helper uses the default preferences of the
 * context captured by the first getInstance call, and putNetworkList and getStoredNetworkList keep
 * a list of string maps as one JSON array string.
 */
package app.monitor.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PairedWifiManager
{
    /*--------------------------------------- (3) Private Varibales -------------------------------*/
    private static final String TAG = "ServiceUtility";

    /**
     * Written once, under the class lock; volatile makes the fully built instance visible to
     * threads that read it in the unsynchronized first check of getInstance.
     */
    private volatile static PairedWifiManager instance = null;

    /**
     * Like appContext below, set only by the constructor, which runs at most once, so both hold
     * objects built from the first caller's context for the life of the process.
     */
    private static WifiConnectionMgr wifiController;

    private static Context appContext;

    static
    {
        new Handler();
    }

    /*--------------------------------------- (4) Public Functions --------------------------------*/

    private PairedWifiManager (Context context)
    {
        appContext = context;
        wifiController = new WifiConnectionMgr(appContext);
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one. The context
     * argument is used only on the first call that creates the instance; later calls return the
     * existing one and ignore it.
     */
    public static PairedWifiManager getInstance(Context context)
    {
        if(instance == null) {
            synchronized (PairedWifiManager.class) {
                if (instance == null) {
                    instance = new PairedWifiManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns true when the device is already on the paired SSID or when connectToNetwork reports
     * success. Returns false when the stored BSSID is not in the current scan results, or when no
     * configured network matches and adding one fails.
     */
    public boolean connectPairedAp()
    {
        String pwd =  getStringPref("PREF_PAIRED_PWD", "");
        String apBssid = getStringPref("PREF_PAIRED_MAC", "00:00:00:00:00:00");
        // Null when the paired BSSID is absent from the current scan, which skips every step below
        // and returns false.
        String apSsid = findSsidByMac(apBssid);
        int netId;
        boolean ret = false;

        if(apSsid != null)
        {
            AppLogger.logDebug(TAG, "Find Target AP: " + apBssid + "," + "SSID: " + apSsid );
            netId = findNetworkIdBySsid(apSsid);
            // The SSID and network id are stored before connecting. The id is saved even when it
            // is -1, and is stored again if addSecuredNetwork assigns a new one below.
            putStringPref("PREF_PAIRED_SSID",apSsid);
            putIntPref("PREF_PAIRED_NETID",netId);

            // Already on the target SSID: no connect call is made, but the SSID and id were still
            // saved above.
            if(wifiController.getSsid()!= null && wifiController.getSsid().equals(apSsid))
            {
                AppLogger.logDebug(TAG, "Already connect to Target: " + apSsid);
                ret = true;
            }
            else
            {
                // Short-circuit order matters: addSecuredNetwork runs only when no configured network
                // matched. netId is then reassigned to the new id, and that id is what gets
                // connected.
                if(netId != -1 || (netId = wifiController.addSecuredNetwork(apSsid , pwd)) != -1)
                {
                    putIntPref("PREF_PAIRED_NETID",netId);
                    ret = wifiController.connectToNetwork(netId);
                    AppLogger.logDebug(TAG, "connectWifiAp: " + ret);
                }
                else
                {
                    AppLogger.logDebug(TAG, "addWifiAp fail: " + apSsid);
                }
            }
        }
        else
        {
            AppLogger.logDebug(TAG, "can not find target MAC: " + apBssid);
        }

        return ret;
    }

    /**
     * Returns defValue when the key is absent; every read is logged with its key and value, as in
     * getIntPref below.
     */
    public boolean getBooleanPref(String key, boolean defValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        boolean val = false;

        if (prefs != null)
        {
            val = prefs.getBoolean(key, defValue);
            AppLogger.logDebug(TAG, "get Pref(" + key + ") = " + val);
        }

        return val;
    }

    public int getIntPref(String key, int defValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        int val = 0;

        if (prefs != null)
        {
            val = prefs.getInt(key, defValue);
            AppLogger.logDebug(TAG, "get Pref(" + key + ") = " + val);
        }

        return val;
    }

    /**
     * Reverses putNetworkList: parses the stored string as a JSON array of objects and turns each
     * object into a map of its names to string values. Returns null when the key is absent. On a
     * JSONException the stack trace is printed and the maps parsed before the error are returned,
     * so a corrupt value can yield an empty or partial list.
     */
    public List<Map<String,String>> getStoredNetworkList(String key, String defValue)
    {
        List<Map<String,String>> ssids = new ArrayList<Map<String,String>>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String val = null;

        if (prefs != null)
        {
            val = prefs.getString(key, null);
            if (val == null)
                return null;

            try
            {
                JSONObject jsonObject;
                JSONArray jsonArray = new JSONArray(val);

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    jsonObject = jsonArray.getJSONObject(i);
                    Map<String,String> ssidMap = new HashMap<String,String>();

                    // names() is null for an object with no fields, and an empty map is then added
                    // for it.
                    JSONArray keys = jsonObject.names();

                    if (null != keys)
                    {
                        for (int j = 0; j < keys.length(); j++)
                        {
                            String newkey = keys.getString(j);
                            String newval = jsonObject.getString(newkey);
                            AppLogger.logDebug(TAG, "get Pref(" + newkey + ") = " + newval);
                            ssidMap.put(newkey, newval);
                        }
                    }

                    ssids.add(ssidMap);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return ssids;
    }

    public String getStringPref(String key, String defValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String val = null;

        if (prefs != null)
        {
            val = prefs.getString(key, defValue);
            // the paired access point password is not written to the log
            AppLogger.logDebug(TAG, "get Pref(" + key + ") = " + ("PREF_PAIRED_PWD".equals(key) ? "***" : val));
        }

        return val;
    }

    /**
     * commit() writes to storage before returning, so the value is persisted when this and the
     * other put helpers return.
     */
    public void putBooleanPref(String key, boolean val)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null)
            return;

        editor.putBoolean(key, val).commit();
    }

    public void putIntPref(String key, int val)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null)
            return;

        editor.putInt(key, val).commit();
    }

    /**
     * Each map becomes one JSON object and the list a JSON array, saved as a single string under
     * key. Keys and values must be Strings because of the casts below. An empty list is stored as
     * the text [], and a put that throws JSONException only prints its stack trace, leaving that
     * entry out.
     */
    public void putNetworkList(String key, List<Map<String,String>> val)
    {
        JSONObject jvalMap;
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < val.size(); i++)
        {
            Iterator it = val.get(i).entrySet().iterator();
            jvalMap = new JSONObject();

            while (it.hasNext())
            {
                Map.Entry pair = (Map.Entry)it.next();

                try
                {
                    jvalMap.put((String)pair.getKey(), (String)pair.getValue());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            jsonArray.put(jvalMap);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null)
            return;

        editor.putString(key, jsonArray.toString()).commit();
    }

    public void putStringPref(String key, String val)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null)
            return;

        editor.putString(key, val).commit();
    }
    /*--------------------------------------- (5) Private Functions -------------------------------*/

    private String findSsidByMac(String targetBssid)
    {
        List<Map<String,String>> scanResults = wifiController.getScanResultList();
        String ssid = null;

        if(scanResults != null)
        {
            for (Map<String, String> item : scanResults)
            {
                AppLogger.logDebug(TAG, "scanResults BSSID : " + item.get("MAC"));
                AppLogger.logDebug(TAG, "scanResults SSID : " + item.get("SSID"));

                if(item.get("MAC").equals(targetBssid))
                {
                    ssid = item.get("SSID");
                    AppLogger.logDebug(TAG, "/get right SSID. : " + item.get("SSID"));
                    break;
                }
            }

           AppLogger.logDebug(TAG, "getTargetSSID: " + scanResults.size());
        }
        else
        {
           AppLogger.logDebug(TAG, "scanResults NULL.");
        }

        return ssid;
    }

    /**
     * Compares the unquoted SSID of each configured network, in list order, with targetSSID.
     * Returns the first match's NETWORK ID parsed as an int, or -1 when none matches or the list
     * is null.
     */
    private int findNetworkIdBySsid(String targetSSID)
    {
        List<Map<String,String>> configuredAPs = wifiController.getConfiguredNetworkList();
        String configAPSSID = null;
        String multiSSID[];

        if(configuredAPs != null)
        {
            for (Map<String, String> item : configuredAPs)
            {
                AppLogger.logDebug(TAG, "(1) Network Id : " + item.get("NETWORK ID"));
                AppLogger.logDebug(TAG, "(2) SSID       : " + item.get("SSID"));
                AppLogger.logDebug(TAG, "(3) BSSID      : " + item.get("MAC"));

                // configured SSIDs are stored in quotes; strip them before comparing
                multiSSID = item.get("SSID").split("\"");

                // Example: a stored SSID written as "HomeNet" with its quotes splits into an empty
                // part and HomeNet, since trailing empty parts are dropped, and joining the
                // non-empty parts gives HomeNet. A quote inside a name is removed too, so a"b
                // compares as ab.
                configAPSSID = new String();
                for(int i=0; i < multiSSID.length; i++)
                {
                    if(multiSSID[i].length() > 0)
                       configAPSSID += multiSSID[i];
                }

                if(configAPSSID.equals(targetSSID))
                {
                    AppLogger.logDebug(TAG, "Find Target SSID: " + configAPSSID + " ( ID: " + item.get("NETWORK ID") + " )");
                    // Integer.valueOf throws NumberFormatException if the stored id is not a
                    // decimal integer.
                    return Integer.valueOf(item.get("NETWORK ID"));
                }

            }
        }

        return -1;
    }
}

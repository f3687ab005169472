/*
 * Wraps WifiManager and ConnectivityManager for a Wi-Fi pairing flow. It can turn Wi-Fi on or off,
 * scan and list access points or saved configurations, add a WPA pre-shared-key network and
 * connect to it by id, bind the process to a Wi-Fi network, and report connection state. All
 * fields are static, so constructing an instance replaces the context, WifiManager,
 * ConnectionState and Wi-Fi lock for every instance. Connection status flows through
 * updateConnectionState, which stores a caller's ConnectionState and then derives the result from
 * getWifiState, which prefers that stored NetworkInfo.
 */
package app.monitor.protocol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiConnectionMgr {

    private static String TAG = "ConnectionMgr";
    private static Context context;
    private static ConnectionState connInfo;
    private static WifiManager.WifiLock wifiLock;
    private static WifiManager wifiManager;

    public WifiConnectionMgr(Context appContext) {
        context = appContext;
        wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A fresh ConnectionState has ready false and no NetworkInfo, so getWifiState uses
        // ConnectivityManager until updateConnectionState supplies one.
        connInfo = new ConnectionState();
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "UB Security App");
        // With reference counting off, a single release undoes any number of acquire calls.
        wifiLock.setReferenceCounted(false);
    }

    /**
     * Returns null both when updateConnectionState has stored null and when the stored state has
     * no NetworkInfo.
     */
    private NetworkInfo getCurrNetworkInfo() {
        AppLogger.logDebug(TAG, "getCurrNetworkInfo()");
        if (connInfo == null) {
            return null;
        }
        return connInfo.getNetworkInfo();
    }

    /**
     * Asynchronous: it returns at once and binds later, when the system offers a Wi-Fi network for
     * the request. The callback unregisters itself after the first such network, so later networks
     * are not bound.
     */
    public void bindWifiNetwork() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Any earlier binding is cleared, then the process is bound to this Wi-Fi network
                connectivityManager.bindProcessToNetwork(null);
                connectivityManager.bindProcessToNetwork(network);
                AppLogger.logDebug(WifiConnectionMgr.TAG, "BindNetwork.onAvailable");
                connectivityManager.unregisterNetworkCallback(this);
                AppLogger.logDebug(WifiConnectionMgr.TAG, "unregisterNetworkCallback.");
            }
        });
    }

    /**
     * ssid must be non-null and in the same form as WifiConfiguration.SSID, which is quoted for
     * named networks, because the comparison is exact. Returns the first match, or null when the
     * service is missing, the configured list is null or nothing matches. As side effects it may
     * turn Wi-Fi on, and it starts a scan.
     */
    public WifiConfiguration findConfiguredNetwork(String ssid) {
        if (wifiManager == null) {
            return null;
        }
        if (!wifiManager.isWifiEnabled()) {
            enableWifi();
        }
        wifiManager.startScan();
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration next : configuredNetworks) {
                String configuredSsid = next.SSID;
                if (ssid.equals(configuredSsid)) {
                    return next;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Drops any entry configured under ssid (stored quoted), then adds a hidden pre-shared-key
     * entry and returns the id from addNetwork, which is -1 on failure.
     */
    public int addSecuredNetwork(String ssid, String password) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedProtocols.clear();
        wifiConfiguration.SSID = "\"" + ssid + "\"";
        // The lookup uses the quoted form so it matches stored entries, and removing the old entry
        // keeps addNetwork below from leaving two entries for the same SSID.
        WifiConfiguration findConfiguredNetwork = findConfiguredNetwork(wifiConfiguration.SSID);
        if (findConfiguredNetwork != null) {
            wifiManager.removeNetwork(findConfiguredNetwork.networkId);
        }
        // Quoting the password marks it as an ASCII passphrase rather than a hex key.
        wifiConfiguration.preSharedKey = "\"" + password + "\"";
        wifiConfiguration.hiddenSSID = true;
        // TKIP and CCMP are both allowed for group and pairwise ciphers, with WPA_PSK as the only
        // key management.
        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        return wifiManager.addNetwork(wifiConfiguration);
    }

    /**
     * Passing true also disables the other configured networks, so the device tries this one.
     */
    public boolean connectToNetwork(int networkId) {
        AppLogger.logDebug(TAG, "connect with [" + networkId + "] WiFi AP");
        return wifiManager.enableNetwork(networkId, true);
    }

    /**
     * Each map has the keys SSID, MAC (the configuration's BSSID) and NETWORK ID as a decimal
     * string. Returns null, not an empty list, when the service or the configured list is missing.
     */
    public List<Map<String, String>> getConfiguredNetworkList() {
        if (wifiManager == null) {
            return null;
        }
        if (!wifiManager.isWifiEnabled()) {
            enableWifi();
        }
        wifiManager.startScan();
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        List<Map<String, String>> arrayList = new ArrayList<>();
        if (configuredNetworks == null) {
            return null;
        }
        for (WifiConfiguration next : configuredNetworks) {
            Map<String, String> hashMap = new HashMap<>();
            hashMap.put("SSID", next.SSID);
            hashMap.put("MAC", next.BSSID);
            hashMap.put("NETWORK ID", String.valueOf(next.networkId));
            arrayList.add(hashMap);
        }
        return arrayList;
    }

    public ConnectionState getConnInfo() {
        return connInfo;
    }

    public String getIpAddressString() {
        if (wifiManager == null) {
            return null;
        }
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return String.format("%d.%d.%d.%d", ipAddress & 255, (ipAddress >> 8) & 255, (ipAddress >> 16) & 255, (ipAddress >> 24) & 255);
    }

    /**
     * Reads results only when startScan reports that the request was accepted, and returns null
     * otherwise. getScanResults is called right away, so the list can come from an earlier scan.
     * SECURED holds "Secured with " plus the capability string, or an empty string when
     * capabilities are null or empty.
     */
    public List<Map<String, String>> getScanResultList() {
        if (wifiManager == null) {
            return null;
        }
        if (!wifiManager.isWifiEnabled()) {
            enableWifi();
        }
        if (wifiManager.startScan()) {
            AppLogger.logDebug(TAG, "getWifiApList(), after startScan()");
            List<ScanResult> scanResults = wifiManager.getScanResults();
            List<Map<String, String>> arrayList = new ArrayList<>();
            if (scanResults == null) {
                return null;
            }
            for (ScanResult next : scanResults) {
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("SSID", next.SSID);
                hashMap.put("MAC", next.BSSID);
                String capabilities = next.capabilities;
                if (capabilities != null && capabilities.length() > 0) {
                    hashMap.put("SECURED", "Secured with " + next.capabilities);
                } else {
                    hashMap.put("SECURED", "");
                }
                arrayList.add(hashMap);
            }
            return arrayList;
        }
        return null;
    }

    public String getBssid() {
        if (wifiManager != null) {
            return wifiManager.getConnectionInfo().getBSSID();
        }
        return null;
    }

    /**
     * Unlike getBssid this does not check wifiManager, so the constructor must have run.
     */
    public String getSsid() {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            return connectionInfo.getSSID();
        }
        return null;
    }

    /**
     * Reads the hardware address of the interface named wlan0 and formats each byte as two
     * uppercase hex digits joined by colons. For example, bytes 0A 1B give "0A:1B" once the
     * trailing colon is deleted. An interface without an address yields an empty string.
     */
    public String getWifiMacAddress() {
        try {
            for (NetworkInterface next : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (next.getName().equalsIgnoreCase("wlan0")) {
                    byte[] hardwareAddress = next.getHardwareAddress();
                    if (hardwareAddress == null) {
                        return "";
                    }
                    StringBuilder sb = new StringBuilder();
                    for (byte octet : hardwareAddress) {
                        sb.append(String.format("%02X:", octet));
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    AppLogger.logDebug(TAG, " getWifiMac(): " + sb.toString());
                    return sb.toString();
                }
            }
        } catch (Exception e) {
        }
        // Fallback address when no wlan0 interface could be read
        return "02:00:00:00:00:00";
    }

    /**
     * Prefers the stored NetworkInfo, else asks ConnectivityManager for the Wi-Fi one. Any info
     * whose type name is not "WIFI" reports DISCONNECTED.
     */
    public NetworkInfo.DetailedState getWifiState() {
        NetworkInfo currNetworkInfo = getCurrNetworkInfo();
        if (currNetworkInfo == null) {
            currNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        if (currNetworkInfo.getTypeName().equals("WIFI")) {
            String name = currNetworkInfo.getDetailedState().name();
            AppLogger.logDebug(TAG, "getWifiState - [" + name + "]");
            return currNetworkInfo.getDetailedState();
        }
        return NetworkInfo.DetailedState.DISCONNECTED;
    }

    public boolean removeNetwork(int networkId) {
        AppLogger.logDebug(TAG, "remove with [" + networkId + "] WiFi AP");
        return wifiManager.removeNetwork(networkId);
    }

    public void startWifiScan() {
        if (wifiManager == null) {
            return;
        }
        if (!wifiManager.isWifiEnabled()) {
            enableWifi();
        }
        wifiManager.startScan();
        AppLogger.logDebug(TAG, "start Scan Wifi");
    }

    /**
     * Returns false when the service is missing or Wi-Fi is already off, otherwise the result of
     * the setWifiEnabled(false) request.
     */
    public boolean disableWifi() {
        if (wifiManager == null) {
            return false;
        }
        boolean isWifiEnabled = wifiManager.isWifiEnabled();
        if (isWifiEnabled) {
            return wifiManager.setWifiEnabled(false);
        }
        return isWifiEnabled;
    }

    /**
     * Returns true when Wi-Fi is already on, otherwise what setWifiEnabled(true) reports. The scan
     * and list methods call this before scanning.
     */
    public boolean enableWifi() {
        if (wifiManager == null) {
            return false;
        }
        boolean isWifiEnabled = wifiManager.isWifiEnabled();
        if (!isWifiEnabled) {
            return wifiManager.setWifiEnabled(true);
        }
        return isWifiEnabled;
    }

    /**
     * Stores the argument first, even null, so a null argument also makes later getWifiState calls
     * fall back to ConnectivityManager. The debug lines only log. The result depends solely on
     * getWifiState being CONNECTED, and the ready flag is used only in a log message.
     */
    public boolean updateConnectionState(ConnectionState connectionState) {
        connInfo = connectionState;
        if (connectionState == null) {
            AppLogger.logDebug(TAG, "connInfo = null");
            return false;
        }
        AppLogger.logDebug(TAG, "isConn: " + !connInfo.isReady());
        NetworkInfo networkInfo = connInfo.getNetworkInfo();
        // Read before the null check on networkInfo, so wifiManager must be set even when there is
        // no NetworkInfo.
        SupplicantState supplicantState = wifiManager.getConnectionInfo().getSupplicantState();
        if (networkInfo != null) {
            AppLogger.logDebug(TAG, "Curr Network Type: " + connInfo.getNetworkInfo().getTypeName());
            AppLogger.logDebug(TAG, "isConnectedorConnecting: " + connInfo.getNetworkInfo().isConnectedOrConnecting());
            AppLogger.logDebug(TAG, "is Connected: " + connInfo.getNetworkInfo().isConnected());
            AppLogger.logDebug(TAG, "is Available: " + connInfo.getNetworkInfo().isAvailable());
            AppLogger.logDebug(TAG, "getDetailedState name: " + connInfo.getNetworkInfo().getDetailedState().name());
            AppLogger.logDebug(TAG, "SupplicantState info: " + supplicantState.name());
        }
        boolean connected = false;
        if (getWifiState().equals(NetworkInfo.DetailedState.CONNECTED)) {
            AppLogger.logDebug(TAG, "mac addr: " + getBssid() + ", Ip: " + getIpAddressString() + ", SSID: " + getSsid());
            connected = true;
        }
        return connected;
    }

    /**
     * Caller-filled holder whose setters only store values; of its two fields, only networkInfo
     * affects getWifiState. As a non-static inner class it needs an enclosing instance to be
     * created, for example mgr.new ConnectionState().
     */
    public class ConnectionState {
        private boolean ready;
        private NetworkInfo networkInfo;

        public void setReady(boolean ready) {
            this.ready = ready;
        }

        public void setNetworkInfo(NetworkInfo networkInfo) {
            this.networkInfo = networkInfo;
        }

        public NetworkInfo getNetworkInfo() {
            return this.networkInfo;
        }

        public boolean isReady() {
            return this.ready;
        }
    }
}

/*
 * Runs as a started Android service that pairs the phone with a PC over Wi-Fi and then watches the
 * link. On creation, a background thread registers a not-exported receiver and publishes the
 * device name. It also starts a 200 ms pair-status poll on the main handler, then probes the
 * stored IP table with short socket connects. After that, almost all work is driven by broadcasts.
 * Each received action first re-evaluates the pair and disconnect timeouts, then updates Wi-Fi,
 * QR-code or pairing state, often by sending further broadcasts that come back into the same
 * receiver. All state lives in static fields shared across service instances; onDestroy picks the
 * UI outcome from those flags before resetting them, and may restart the service.
 */
package com.galdador.android.predator.mobile.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import androidx.core.content.ContextCompat;

import app.monitor.protocol.AppLogger;
import app.monitor.protocol.DataTransferMgr;
import app.monitor.protocol.PairedWifiManager;
import app.monitor.protocol.ProtocolUtility;
import app.monitor.protocol.TestConfig;
import app.monitor.protocol.WifiConnectionMgr;

import com.galdador.android.predator.mobile.ui.SystemInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

public class MobileService extends Service {

    /**
     * These shared helpers are assigned in onCreate and are static, so a later instance replaces
     * them; every method here assumes onCreate has already run.
     */
    private  static WifiConnectionMgr wifiHelper;
    private  static DataTransferMgr pageLoader;
    private  static PairedWifiManager prefs;

    /**
     * Started once per onCreate; onStartCommand sets its pendingIntent.
     */
    private  static WifiSetupThread monitorThread;
    /**
     * Bound to the looper of the thread that loads the class; it carries the repeating pair-status
     * poll, which onDestroy cancels in one call.
     */
    private static Handler mainHandler = new Handler();
    /**
     * WifiSetupThread registers this receiver and onDestroy unregisters it.
     */
    private static ConnectionEventReceiver actionReceiver = null;
    private static BroadcastReceiver        extraReceiver = null;

    /**
     * Timeout clocks in epoch milliseconds. connectStartTime measures pairing and connect waits in
     * checkPairTimeouts; disconnectStartTime measures how long a failed or reconnecting link has
     * lasted in checkDisconnectTimeout.
     */
    private static long connectStartTime = System.currentTimeMillis();
    private static long disconnectStartTime = System.currentTimeMillis();
    /**
     * Candidate addresses as maps keyed NETWORK ID (the IP), NAME and PORT. loadIpTable or
     * updateQrCodeData replace the list, and tryConnectIpTable copies it under the instance lock.
     */
    private static List<Map<String, String>> ipTable = new ArrayList<>();

    /**
     * connected becomes true only in onPairSuccess, so it means paired, not merely
     * socket-reachable; onDestroy resets these flags together after handleServiceStop has read
     * them.
     */
    private static boolean connected = false;
    private static boolean connectFailed = false;
    private static boolean reconnecting = false;
    private static boolean socketReachable = false;
    private static boolean wifiConnectPending   = false;
    private static boolean pairInitialized = false;
    private static boolean pairWaiting = false;
    /**
     * While true, checkPairTimeouts waits up to 300 s for a password instead of applying the 60 s
     * pair limit.
     */
    private static boolean passwordRequired = false;
    private static boolean qrCodeUpdated = false;
    private static boolean pairDenied = false;
    private static boolean wifiDisabled   = false;
    private static boolean  restartRequested = false;
    private static  boolean  serviceStopping = false;
    private static boolean   defaultIpFailed = false;
    /**
     * -1 means idle. onConnectSuccess sets 0, and the poll then runs checks 0 through 10, that is
     * 11 checks about 200 ms apart, before it stays quiet at 11.
     */
    private static int pairCheckCount = -1;
    // The PC's hotspot address; the setting monitor.hotspot.ip points it elsewhere
    private static final String HOTSPOT_IP = System.getProperty("monitor.hotspot.ip", "192.168.137.1");

    /**
     * Message 0 drives the 1 s retry loop of checkPairSuccess; removing it ends the loop.
     */
    private  Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            checkPairSuccess();
            super.handleMessage(msg);
        }
    };

    /**
     * Does the start-up work off the main thread and ends after one pass. It must start after
     * onCreate has assigned prefs and actionReceiver, which run reads.
     */
    class WifiSetupThread extends Thread{

        public Intent pendingIntent;

        @Override
        public void run() {
            IntentFilter     intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("ACTION_WIFI_UPDATE_SIGNAL_CHANGE");
            intentFilter.addAction("ACTION_COMMAND_INIT_TARGET_NB");
            intentFilter.addAction("ACTION_COMMAND_UPDATE_QRCODE_DATA");
            intentFilter.addAction("ACTION_COMMAND_UPDATE_PWD");
            intentFilter.addAction("ACTION_COMMAND_CANCLE_PWD");
            intentFilter.addAction("ACTION_COMMAND_PAGE_MONITORGFRAGMENT");
            intentFilter.addAction("ACTION_COMMAND_PAGE_TUNINGFRAGMENT");
            intentFilter.addAction("ACTION_COMMAND_CMD_DEVICE_INFO");
            intentFilter.addAction("ACTION_COMMAND_RECONNECT");
            intentFilter.addAction("UI_UPDATE_RECONNECTING");
            intentFilter.addAction("UI_UPDATE_RECONNECTING_SUCCESS");
            intentFilter.addAction("UI_UPDATE_GOTO_SYSINFO");
            // Not exported on any version, so other apps cannot send these commands
            ContextCompat.registerReceiver(MobileService.this, actionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

            // Runs before the first connect attempt, so ProtocolUtility already holds the device
            // name and connection method when probing starts.
            applyDeviceInfo();

            startPairStatusPolling();

            // Connects only when pairing was initialised and a stored IP list exists; otherwise
            // the service waits for QR data or Wi-Fi broadcasts.
            if(loadIpTable()) {
                connectStartTime = System.currentTimeMillis();
                tryConnectIpTable();
            }
        }
    }

    /**
     * Check connection time out value.
     */
    private void checkDisconnectTimeout() {
        // Applies only once paired and while the link is failing or reconnecting, and only when a
        // broadcast arrives, not on a timer. The 30 s check comes first, so past 30 s the service
        // stops without a restart. Between 5 s and 30 s it asks for one: at 12 s elapsed it logs,
        // sets restartRequested, broadcasts and stops. Under 5 s it only logs.
        if ((connected) && (connectFailed || reconnecting)) {
            if(30000L < System.currentTimeMillis() - disconnectStartTime){
                AppLogger.logError("MobileService", "Disconnect Timeout: " + (int)(System.currentTimeMillis() - disconnectStartTime)/1000);
                // false here makes handleServiceStop report the outcome instead of starting a new
                // instance.
                restartRequested = false;
                stopSelf();
                return;
            } else {
                AppLogger.logError("MobileService", "Disconnect: " + (int)(System.currentTimeMillis() - disconnectStartTime)/1000);
            }

            if(5000L < System.currentTimeMillis() - disconnectStartTime){
                AppLogger.logError("MobileService", "RESTART_SERVICE_TIMEOUT: " + (int)(System.currentTimeMillis() - disconnectStartTime)/1000);
                restartRequested = true;
                sendUiUpdate("UI_UPDATE_SERVICE_RESTART");
                stopSelf();
            }
        }
    }

    /**
     * Launch correct activity.
     */
    private void checkPairSuccess() {
        // handleServiceStop clears this preference, which also cancels any pending retry of this
        // check.
        if(!prefs.getBooleanPref("PREF_PAIRED_SUCCESS", false)){
            handler.removeMessages(0);
            return;
        }
        // Launches SystemInfo once either fan count is above -1; until then it re-checks every
        // 1000 ms through message 0.
        if(ProtocolUtility.getCpuFanCount() > -1 || ProtocolUtility.getGpuFanCount() > -1){
            handler.removeMessages(0);
            launchSystemInfoActivity();
        } else {
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }


    /**
     * Connect saved IP.
     */
    private void connectLastKnownIp() {
        // Falls back to HOTSPOT_IP and port 8988 when no connect has ever succeeded;
        // tryConnectSocket writes these two keys on success.
        String  lastIP   = prefs.getStringPref("PREF_PAIRED_PREV_IP", HOTSPOT_IP);
        int     lastPort = prefs.getIntPref   ("PREF_PAIRED_PREV_PORT", 8988);
        AppLogger.logDebug("MobileService", "checkLastConnection: " + lastIP + ":" + lastPort);
        tryConnectSocket("Defs.PREF_PAIRED_PREV_IP", lastIP, lastPort);
    }

    /**
     * Check connection time out value.
     */
    private void checkPairTimeouts() {
        // Refreshed on every broadcast before the receiver's switch, which reads pairInitialized
        // to gate most actions; updateQrCodeData sets this preference to true.
        pairInitialized = prefs.getBooleanPref("PREF_PAIRED_INIT", false);

        // After a failed probe of HOTSPOT_IP, a pending password pauses every timeout in this
        // method; otherwise more than 5 s since connectStartTime requests a restart.
        if(defaultIpFailed ){
            if(passwordRequired) {
                AppLogger.logError("MobileService" , "[mConnectDefaultIPFail] mbPairSuspend: " + passwordRequired);
                return;
            }

            if(5000L < System.currentTimeMillis() - connectStartTime){
                AppLogger.logError("MobileService", "Connect Default IP Fail timeout: " + (int)(System.currentTimeMillis() - connectStartTime)/1000);
                restartRequested = true;
                sendUiUpdate("UI_UPDATE_SERVICE_RESTART");
                stopSelf();
            }
        }

        if (connected) {
            // prevent time out.
            connectStartTime = System.currentTimeMillis();
            return;
        }

        // pairWaiting marks that the pairing clock has started: the first call with pairing
        // initialised resets connectStartTime. After 30 s each broadcast also sends a disconnect
        // to the UI, and after 60 s the service stops. For example, at 45 s only the disconnect
        // broadcast goes out, repeated on each broadcast received.
        if (!pairInitialized) {
            pairWaiting = false;
        } else {
            if (passwordRequired) {
                // 300000 ms gives the user five minutes to enter a password.
                if(300000L < System.currentTimeMillis() - connectStartTime) {
                    AppLogger.logInfo("MobileService" , "PAIR TIMEOUT (WAITING PASSWORD): " +  (int)(System.currentTimeMillis() - connectStartTime)/1000);
                    pairWaiting = false;
                    passwordRequired = false;
                    stopSelf();
                }
                return;
            }

            if (pairWaiting == false) {
                connectStartTime = System.currentTimeMillis();
                pairWaiting = true;
            }

            if(30000L < System.currentTimeMillis() - connectStartTime){
                AppLogger.logError("MobileService", "Disconnect Timeout: " + (int)(System.currentTimeMillis() - disconnectStartTime)/1000);
                restartRequested = false;
                sendUiUpdate("UI_UPDATE_DISCONNECT");
            }

            if(60000L < System.currentTimeMillis() - connectStartTime) {
                AppLogger.logInfo("MobileService" , "PAIR TIMEOUT: " +  (int)(System.currentTimeMillis() - connectStartTime)/1000);
                pairWaiting = false;
                sendUiUpdate("UI_UPDATE_SERVICE_STOP");
                stopSelf();
            }
        }
    }


    /**
     * Continuously checks pair status from page monitor
     */
    private void startPairStatusPolling() {
        // The new thread posts only once. Its Runnable then reposts itself on mainHandler every
        // 200 ms, so the polling runs on mainHandler's thread until onDestroy removes the
        // callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    public synchronized void  run() {
                        // In test mode every tick reports success without querying the device.
                        if(TestConfig.isTestMode()) {
                            sendUiUpdate("UI_UPDATE_GOTO_SYSINFO");
                            pairCheckCount = -1;
                            AppLogger.logDebug("MobileService", "Pair Success(Time): " + (System.currentTimeMillis() - connectStartTime)/1000);
                        }  else {
                            if (pairCheckCount >= 0 && pairCheckCount <= 10) {
                                AppLogger.logDebug("MobileService", "[CheckPairStatus] checkPairingResultCount: " + pairCheckCount);
                                // Each check broadcasts ACTION_COMMAND_CMD_DEVICE_INFO, which the
                                // receiver turns into initDeviceInfo, then reads whatever pair
                                // result ProtocolUtility holds at that moment.
                                sendUiUpdate("ACTION_COMMAND_CMD_DEVICE_INFO");

                                int pairResult = ProtocolUtility.getPairResult();
                                pairCheckCount++;

                                AppLogger.logDebug("MobileService", "[CheckPairStatus] Pair result: " + pairResult);
                                AppLogger.logDebug("MobileService", "[CheckPairStatus] Machine Type: " + ProtocolUtility.getMachineType());
                                // A result of 1 ends polling and, through the receiver, calls
                                // onPairSuccess. A result of 2 records a denial that
                                // handleServiceStop reports at stop. Any other value is retried on
                                // the next tick while the count allows.
                                if(1 == pairResult){
                                    sendUiUpdate("UI_UPDATE_GOTO_SYSINFO");
                                    pairCheckCount = -1;
                                    AppLogger.logDebug("MobileService", "Pair Success(Time): " + (System.currentTimeMillis() - connectStartTime)/1000);
                                } else {
                                    if(2 == pairResult){
                                        pairDenied = true;
                                        AppLogger.logDebug("MobileService", "[CheckPairStatus] DENY");
                                    }
                                    AppLogger.logDebug("MobileService", "[CheckPairStatus] FAIL: " + pairResult);
                                }

                            }
                        }


                    }
                });

                mainHandler.postDelayed(this, 200L);
            }
        }).start();
    }

    /**
     * Try to connect with target IP.
     *
     * @param  name    : IP name
     * @param  ip      : IP address for try connecting
     * @param  port    ; to be used for creating socket.
     * @return           :  true if connection succeeded
     */
    private boolean tryConnectSocket(String name, String ip, int port) {
        // Probes reachability only: the socket is closed right after connecting, and success saves
        // the address as the previous IP and port for connectLastKnownIp. Each attempt can block
        // about 2000 ms on the caller's thread, which is the main thread when called from the
        // receiver.
        Socket testSocket = null;

        // HOTSPOT_IP is probed only when the current BSSID matches the paired MAC.
        if(!isTargetWifiMatch(ip))
            return false;

        long t1 = System.currentTimeMillis();
        try {
            InetAddress destAddress = InetAddress.getByName(ip);

            testSocket = SocketFactory.getDefault().createSocket();
            testSocket.connect(new InetSocketAddress(destAddress, port), 2000);
            testSocket.setSoTimeout(2000);
            AppLogger.logDebug("MobileService", "[CheckSocketConnect] create socket ( "+ name +" ): " + ip + " ,port: " + port);

            if(testSocket.isConnected()) {
                socketReachable = true;
                defaultIpFailed = false;

                prefs.putStringPref("PREF_PAIRED_PREV_IP", ip);
                prefs.putIntPref("PREF_PAIRED_PREV_PORT", port);
                AppLogger.logDebug("MobileService", name + " IP Reachable: " + ip);

                // Tells the UI that a service restarted after a timeout has reached the PC again.
                if(restartRequested)
                    sendUiUpdate("UI_UPDATE_SERVICE_RESTART_COMPLETE");

                // Starts the 11-check pair poll and points pageLoader at this IP.
                onConnectSuccess(ip);
                testSocket.close();
                return true;
            } else {
                testSocket.close();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (testSocket != null)
                    testSocket.close();
            } catch (IOException ignored) {
            }
        }

        long t2 = System.currentTimeMillis();
        AppLogger.logDebug("MobileService", "[ " + ip + " ]  socket fail time(ms): " + (t2-t1));

        // Only a failed hotspot attempt arms the 5 s restart in checkPairTimeouts.
        if(ip.equals(HOTSPOT_IP))
            defaultIpFailed = true;

        return false;
    }


    /**
     * Returns false only for HOTSPOT_IP when both the BSSID and the stored MAC are known and
     * differ; any other IP, or a null value on either side, passes.
     */
    private boolean isTargetWifiMatch(String ip) {
        if (ip.equals(HOTSPOT_IP)) {
            String curLinkMAC = wifiHelper.getBssid();
            String targetMAC = prefs.getStringPref("PREF_PAIRED_MAC", "00:00:00:00:00:00");
            if(curLinkMAC != null && targetMAC != null) {
                AppLogger.logDebug("MobileService", "Current Wifi MAC: " + curLinkMAC + ", Target Wifi Mac:" +  targetMAC);
                if (!curLinkMAC.equals(targetMAC)) {
                    AppLogger.logError("MobileService", "NOT Target WIFI MAC" );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Load IP table to connect to.
     * We can have more than one IP address to check.
     *
     * @return         : true if successfully loaded
     */
    private synchronized boolean loadIpTable() {
        // Synchronized with the copy in tryConnectIpTable. Returns false and leaves ipTable
        // untouched when pairing was never initialised; returns false with ipTable null when the
        // stored lookup yields null.
        boolean loadSuccess = false;

        if((prefs.getBooleanPref("PREF_PAIRED_INIT",false)) == false)
            return false;

        if( ipTable != null)
            ipTable.clear();

        ipTable = prefs.getStoredNetworkList("PREF_PAIRED_IP_LIST", null);

        if(ipTable != null) {
            loadSuccess = true;
        } else {
            AppLogger.logError("MobileService", "[getConnectData] IPTable is null");
        }
        return loadSuccess;
    }

    /**
     * Pairing with device success.
     */
    private void onPairSuccess() {
        // Ignored until pairing was initialised; checkPairTimeouts refreshes pairInitialized just
        // before this runs from the receiver.
        if (pairInitialized == false) {
            return;
        }

        AppLogger.logDebug("MobileService", "Start SystemInfo Activity");
        // The only place connected becomes true, which enables the page commands and the
        // disconnect timeout.
        connected = true;
        connectFailed = false;

        prefs.putBooleanPref("PREF_PAIRED_SUCCESS", true);


        // When PREF_SYSINFO is already true, the launch is skipped so SystemInfo is not started
        // twice.
        if(prefs.getBooleanPref("PREF_SYSINFO", false))
        {
            AppLogger.logDebug("MobileService", "SystemInfo Activity is already start.");
        } else {
            checkPairSuccess();
        }

    }

    private void initDeviceInfo()
    {
        String pairedIP;

        // Test mode gives pageLoader sample device data instead of the stored IP.
        if(TestConfig.isTestMode()) {
            pairedIP = TestConfig.sampleDeviceData;
        } else {
            pairedIP = prefs.getStringPref("PREF_PAIRED_IP", HOTSPOT_IP);
        }

        AppLogger.logDebug("MobileService", "[initDeviceInfo] get IP: " + pairedIP);
        pageLoader.setDeviceInfo(pairedIP);
        pageLoader.pairDeviceInfo();
    }



    /**
     * Start Sysinfo Activity
     */
    private void launchSystemInfoActivity() {
        // FLAG_ACTIVITY_NEW_TASK is required because a Service has no activity task to start into.
        Intent iconDlgIntent = new Intent(this, SystemInfo.class);
        iconDlgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(iconDlgIntent);
    }

    private void initPageMonitor()
    {
        // Re-targets pageLoader at the paired IP before asking it to pair with the monitor page;
        // the receiver calls this only once connected.
        String pairedIP = prefs.getStringPref("PREF_PAIRED_IP", HOTSPOT_IP);
        pageLoader.setDeviceInfo(pairedIP);
        pageLoader.pairWithPageMonitor();
    }

    private void unregisterReceivers()
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example if onDestroy runs before WifiSetupThread registered it; the
        // exception is logged and ignored.
        try {
            if(null != actionReceiver) {
                unregisterReceiver(actionReceiver);
            }

            if(null != extraReceiver) {
                unregisterReceiver(extraReceiver);
            }
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    private void initPageTuning() {
        String pairedIP = prefs.getStringPref("PREF_PAIRED_IP", HOTSPOT_IP);
        AppLogger.logDebug("MobileService", "[initPageTuning] get IP: " + pairedIP);

        pageLoader.setDeviceInfo(pairedIP);
        pageLoader.pairWithPageTuning();
    }

    /**
     * Reads the flags before onDestroy resets them and picks one outcome in priority order:
     * denial, explicit stop, restart (starting a fresh instance), never paired, paired but
     * failing, or a plain stop.
     */
    private void handleServiceStop() {
        if (TestConfig.isTestMode()) {
            return;
        }

        // Cleared so any pending checkPairSuccess retry ends.
        prefs.putBooleanPref("PREF_PAIRED_SUCCESS", false);

        if(pairDenied) {
            sendUiUpdate("UI_UPDATE_PAIR_DENY");
        }
        else {
            if(serviceStopping){
                sendUiUpdate("UI_UPDATE_SERVICE_STOP");
            } else if(restartRequested) {
                startService(new Intent(this, MobileService.class));
            } else {
                if (!connected) {
                    sendUiUpdate("UI_UPDATE_GOTO_CONNECT_FAIL");
                } else {
                    if (connectFailed || reconnecting || wifiDisabled) {
                        sendUiUpdate("UI_UPDATE_DISCONNECT");
                    } else {
                        sendUiUpdate("UI_UPDATE_SERVICE_STOP");
                    }
                }
            }
        }

        // Reached when Wi-Fi went off while paired, through onWifiStateChanged.
        if(wifiDisabled){
            wifiHelper.disableWifi();
        }
    }

    private void  onConnectSuccess(String ip)
    {
        /**
         * Flag to check pair result from page monitor.
         * After Connect, need to check device info.
         */
        {
            pairCheckCount = 0;
        }

        // initDeviceInfo, initPageMonitor and initPageTuning later read the PREF_PAIRED_IP stored
        // here.
        AppLogger.logDebug("MobileService", "onConnectSuccess(IP): " + ip);
        prefs.putStringPref("PREF_PAIRED_IP", ip);
        pageLoader.setDeviceInfo(ip);
    }

    /**
     * Every action first runs both timeout checks, the only way the timeouts advance, and
     * refreshes the pairInitialized flag that the cases below test.
     */
    public class ConnectionEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            checkPairTimeouts();
            checkDisconnectTimeout();

            AppLogger.logDebug("MobileService", "BroadcastReceiver: " + action);
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    if(pairInitialized == true)
                        updateConnectivity(intent);
                    break;

                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    // Scan results lead to a connect attempt only while unpaired or after a
                    // failure.
                    if (pairInitialized == true && (connected == false || connectFailed == true)) {
                        updateWifiScanResult();
                    }
                    break;

                case "ACTION_COMMAND_UPDATE_QRCODE_DATA":
                    // New QR data restarts the connect clock, saves the pairing data, then probes
                    // its IP list in the background.
                    connectStartTime = System.currentTimeMillis();
                    updateQrCodeData(intent);
                    tryConnectIpTable();
                    break;

                case "ACTION_COMMAND_UPDATE_PWD":
                    if(pairInitialized == true) {
                        passwordRequired = false;
                        // A new password restarts the clock and retries joining the paired access
                        // point.
                        connectStartTime = System.currentTimeMillis();
                        updateWifiScanResult();
                    }
                    break;

                case "ACTION_COMMAND_CANCLE_PWD":
                    if(pairInitialized == true) {
                        passwordRequired = false;

                        // leaves about 0.5 s until the pair timeout
                        connectStartTime = System.currentTimeMillis() - 59500L;
                    }
                    break;

                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    if(pairInitialized == true)
                        onWifiStateChanged(intent);
                    break;

                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    if(pairInitialized == true)
                        onSupplicantError(intent);
                    break;

                case "UI_UPDATE_GOTO_SYSINFO":
                    onPairSuccess();
                    break;

                case "ACTION_COMMAND_CMD_DEVICE_INFO":
                    if(pairInitialized == true) {
                        AppLogger.logDebug("MobileService", "run initDeviceInfo()");
                        initDeviceInfo();
                    }
                    break;

                case "ACTION_COMMAND_PAGE_MONITORGFRAGMENT":
                    if(connected) {
                        AppLogger.logDebug("MobileService", "run initPageMonitor()");
                        initPageMonitor();
                    }
                    break;

                case "ACTION_COMMAND_PAGE_TUNINGFRAGMENT":
                    if(connected)
                        initPageTuning();
                    break;

                case "ACTION_COMMAND_RECONNECT":
                    // Only the first report starts the disconnect clock, so repeated reports do
                    // not push the 5 s and 30 s limits back.
                    if (!reconnecting) {
                        AppLogger.logDebug("MobileService", "Socket exception.");
                        reconnecting = true;
                        disconnectStartTime = System.currentTimeMillis();
                    }
                    break;

                case "UI_UPDATE_RECONNECTING_SUCCESS":
                    reconnecting = false;
                    break;

                case "UI_UPDATE_SERVICE_STOP":
                    // serviceStopping makes handleServiceStop report a plain stop rather than
                    // restart.
                    serviceStopping = true;
                    stopSelf();
                    break;

                case "UI_UPDATE_SERVICE_RESTART":
                    // Also receives the broadcast that the timeout checks of this service send.
                    restartRequested = true;
                    break;

            }
        }
    }

    /**
     * Update the connection state of the phone.
     *
     * @param   intent              : used to get connection state
     */
    private void updateConnectivity(Intent intent) {
        // Feeds the broadcast's extras into the helper's connection state; the local connected
        // below is the helper's result, not the field of that name.
        WifiConnectionMgr.ConnectionState conInfo = wifiHelper.getConnInfo();

        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        conInfo.setReady(noConnectivity);
        conInfo.setNetworkInfo((NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));

        String applanSSID = prefs.getStringPref("PREF_PAIRED_SSID", "CURRENT_WIFI");
        String mac = prefs.getStringPref("PREF_PAIRED_MAC", "00:00:00:00:00:00");

        AppLogger.logDebug("MobileService", "updateConnectivity");
        boolean connected = wifiHelper.updateConnectionState(conInfo);
        if(connected)
        {
            AppLogger.logDebug("MobileService", "getWifiApSsid: " + wifiHelper.getSsid() + " ,ssid: " + applanSSID);
            AppLogger.logDebug("MobileService", "getWifiApMAC: " + wifiHelper.getBssid() + " ,mac: " + mac);
            // The helper's SSID is compared with the stored SSID wrapped in double quotes. On the
            // paired SSID the hotspot address is probed on the stored port; otherwise the last
            // successful IP is tried.
            if(wifiHelper.getSsid().equals("\"" + applanSSID + "\"") )
            {
                int defaultPort = prefs.getIntPref("PREF_PAIRED_PORT", 8988);
                tryConnectSocket("Default IP", HOTSPOT_IP, defaultPort);
            } else {
                connectLastKnownIp();
            }
        } else {
            // A lost connection starts the disconnect clock, which counts in
            // checkDisconnectTimeout only once paired, and the last known IP is still tried.
            connectFailed = true;
            disconnectStartTime = System.currentTimeMillis();
            connectLastKnownIp();
            AppLogger.logDebug("MobileService", "connect fail: " + applanSSID);
        }
    }


    private synchronized void updateQrCodeData(Intent intent) {
        // Marks pairing initialised first, so checkPairTimeouts sees it on the next broadcast.
        prefs.putBooleanPref("PREF_PAIRED_INIT", true);

        String applanPW = intent.getStringExtra("ACTION_WIFI_CONNECT_EXTRA_PWD");
        prefs.putStringPref("PREF_PAIRED_PWD", applanPW);

        String applanMAC = intent.getStringExtra("ACTION_WIFI_CONNECT_EXTRA_MAC");
        prefs.putStringPref("PREF_PAIRED_MAC", applanMAC);

        // The port defaults to 8988 when the intent carries none.
        int applanPort = intent.getIntExtra("ACTION_WIFI_CONNECT_EXTRA_PORT", 8988);
        prefs.putIntPref("PREF_PAIRED_PORT", applanPort);

        if (ipTable != null)
            ipTable.clear();

        // Replaces the list with the intent's and persists it; a missing extra leaves ipTable
        // null, so tryConnectIpTable goes straight to a Wi-Fi scan.
        ipTable = (ArrayList<Map<String, String>>)intent.getSerializableExtra("ACTION_WIFI_CONNECT_EXTRA_IPLIST");
        prefs.putNetworkList("PREF_PAIRED_IP_LIST", ipTable);

        // applyDeviceInfo reads this flag to choose connectionMethod 1.
        qrCodeUpdated = true;
        AppLogger.logDebug("MobileService", "update QRCode Data. ");
    }

    private void updateWifiScanResult() {
        AppLogger.logDebug("MobileService", "updateWiFiScanResult.");

        // connectPairedAp's result says whether joining the paired access point is under way; if
        // so, the hotspot address is probed at once.
        wifiConnectPending = prefs.connectPairedAp();
        if ( !wifiConnectPending ) {
            AppLogger.logDebug("MobileService", "connect fail to : " + prefs.getStringPref("PREF_PAIRED_SSID", "CURRENT_WIFI"));
            String targetPWD = prefs.getStringPref("PREF_PAIRED_PWD", "");
            // A stored password under 8 characters asks the user for one and sets
            // passwordRequired, which stretches the pair timeout to 300 s.
            if(targetPWD.length() < 8) {
                AppLogger.logDebug("MobileService", "targetPWD.length() < 8  ");
                sendUiUpdate("UI_UPDATE_SHOW_PASSWORD_DIALOG");
                passwordRequired = true;
            }
        } else {
            AppLogger.logDebug("MobileService", "waiting connect to : " + prefs.getStringPref("PREF_PAIRED_SSID", "CURRENT_WIFI"));
            int defaultPort = prefs.getIntPref("PREF_PAIRED_PORT", 8988);
            tryConnectSocket("Default IP", HOTSPOT_IP, defaultPort);
        }
    }

    private void onWifiStateChanged(Intent intent){
        // A missing extra is treated as disabled.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);

        switch(wifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                AppLogger.logDebug("MobileService", "WIFI_STATE_ENABLED.");
                // The scan's results come back as SCAN_RESULTS_AVAILABLE_ACTION and can lead to
                // updateWifiScanResult.
                wifiHelper.startWifiScan();
                break;

            case WifiManager.WIFI_STATE_DISABLED:
                AppLogger.logDebug("MobileService", "WIFI_STATE_DISABLED.");
                if(connected){
                    AppLogger.logDebug("MobileService", "[WIFI_STATE_DISABLED] Stop Service.");
                    // handleServiceStop then reports a disconnect and turns Wi-Fi off.
                    wifiDisabled = true;
                    stopSelf();
                }
                break;
            default:
        }
    }

    void onSupplicantError(Intent intent) {
        int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
        // An authentication failure asks for a new password and removes the stored network ID
        // unless it is -1.
        if(supplicantError == WifiManager.ERROR_AUTHENTICATING){
            AppLogger.logError("MobileService", "[ERROR_AUTHENTICATING]");

            sendUiUpdate("UI_UPDATE_SHOW_PASSWORD_DIALOG");
            passwordRequired = true;

            int WifiNetID = prefs.getIntPref("PREF_PAIRED_NETID", -1);
            if(WifiNetID != -1)
                wifiHelper.removeNetwork(WifiNetID);

        }
    }

    /**
     * Sends an implicit broadcast named by cmd. This service's own receiver registers several of
     * these names, so sending them re-enters onReceive.
     */
    private void sendUiUpdate(String cmd) {
        AppLogger.logDebug("MobileService", "UpdateUIStatus: " + cmd);
        Intent intent = new Intent();
        intent.setAction(cmd);
        sendBroadcast(intent);
    }

    private void applyDeviceInfo() {
        // Sets shared ProtocolUtility state before any connect. connectionMethod is 1 after QR
        // data, else 2. deviceName holds the Bluetooth adapter name, or a test label in test mode,
        // as bytes in the charset named UTF16.
        ProtocolUtility.initialized = true;
        ProtocolUtility.connectionMethod = qrCodeUpdated ? 1 : 2;

        String sysName;
        if(TestConfig.isTestMode()) {
            sysName = TestConfig.testLinkLabel;
        } else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            sysName = bluetoothAdapter.getName();
        }
        AppLogger.logDebug("MobileService", "[setDeviceInfo] deviceName: " + sysName);
        AppLogger.logDebug("MobileService", "[setDeviceInfo] mConnection_method: " + ProtocolUtility.connectionMethod);
        try {
            ProtocolUtility.deviceName = sysName.getBytes("UTF16");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        AppLogger.logDebug("MobileService", "onCreate()");

        // These must be assigned before monitorThread starts, since its run method reads prefs and
        // actionReceiver.
        wifiHelper = new WifiConnectionMgr(getApplicationContext());
        pageLoader = new DataTransferMgr(this);
        actionReceiver = new ConnectionEventReceiver();
        prefs = PairedWifiManager.getInstance(getApplicationContext());

        monitorThread = new WifiSetupThread();
        monitorThread.start();

        // Relaxes the main thread's StrictMode policy; the receiver calls tryConnectSocket on the
        // main thread, where network access would otherwise throw.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps the broadcasts sent by handleServiceStop, such as
        // UI_UPDATE_SERVICE_STOP, from re-entering this service's receiver.
        unregisterReceivers();
        // ends the pair status polling that startPairStatusPolling started
        mainHandler.removeCallbacksAndMessages(null);
        handleServiceStop();

        // Flags are reset only after handleServiceStop has read them. pairInitialized is not reset
        // here; it is reloaded from preferences on the next broadcast.
        socketReachable = false;
        connected = false;
        connectFailed   = false;
        wifiConnectPending = false;
        pairWaiting     = false;
        reconnecting    = false;
        qrCodeUpdated   = false;
        pairDenied      = false;
        wifiDisabled    = false;
        restartRequested = false;
        serviceStopping  = false;
        defaultIpFailed = false;
        pairCheckCount   = -1;
        passwordRequired = false;


        AppLogger.logDebug("MobileService", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        AppLogger.logDebug("MobileService", "onStart()");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logDebug("MobileService", "onStartCommand()");

        // Stores the start intent on the setup thread, then has wifiHelper bind the Wi-Fi network
        // on every start.
        monitorThread.pendingIntent = intent;
        wifiHelper.bindWifiNetwork();

        // A repeated start while unpaired re-probes the stored list with a fresh connect clock.
        if(!connected && loadIpTable()) {
            connectStartTime = System.currentTimeMillis();
            tryConnectIpTable();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void tryConnectIpTable() {
        // Probes entries in order on a new thread and stops at the first reachable one. Each
        // unreachable entry can cost about 2 s, so three dead entries delay the fallback by about
        // 6 s. With no success, or no table, a Wi-Fi scan starts, whose results can lead back to
        // updateWifiScanResult.
        final Runnable closeDialog = new Runnable() {
            public void run() {
                // A copy taken under the lock of loadIpTable and updateQrCodeData, which clear and
                // replace the table while this thread may still be connecting.
                final List<Map<String, String>> table;
                synchronized (MobileService.this) {
                    table = ipTable == null ? null : new ArrayList<>(ipTable);
                }
                if(table != null) {
                    for(int i = 0 ; i < table.size(); i++){
                        if(table != null) {
                            if (i >= table.size() || table.size() == 0) {
                                AppLogger.logDebug("MobileService", "[Break] IPTable.size() : " + table.size() + " ,i: " + i);
                                break;
                            }
                        }   else {
                            AppLogger.logDebug("MobileService", "IPTable = null, i: " + i);
                            break;
                        }
                        String NetID = table.get(i).get("NETWORK ID");
                        String Name = table.get(i).get("NAME");
                        // PORT must be a decimal string; a missing or malformed value throws
                        // NumberFormatException and ends this thread.
                        int    Port = Integer.parseInt(table.get(i).get("PORT"));
                        AppLogger.logDebug("MobileService", "IPTable["+i+"]: " + Name + " ,IP: " + NetID + " ,Port: " + Port);

                        if(tryConnectSocket(Name, NetID, Port)) {
                            break;
                        }else {
                            // Cleared after each failure, so the scan below runs when no entry
                            // answered.
                            socketReachable = false;
                        }
                    }
                }

                if(!socketReachable) {
                    AppLogger.logDebug("MobileService", "[checkConnection] startScanWifi");
                    wifiHelper.startWifiScan();
                }
            }
        };
        new Thread(closeDialog).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.logDebug("MobileService", "onBind()");
        // Returning null makes this a started-only service that cannot be bound.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLogger.logDebug("MobileService", "onUnbind()");
        return super.onUnbind(intent);
    }
}

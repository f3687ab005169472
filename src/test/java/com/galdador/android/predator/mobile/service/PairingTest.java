package com.galdador.android.predator.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.monitor.protocol.PairedWifiManager;

import com.galdador.android.predator.mobile.Host;
import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.ui.SearchActivity;
import com.galdador.android.predator.mobile.ui.SystemInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;


@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * JUnit makes a new instance for each test, so Host's constructor clears static state before
     * every test.
     */
    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        // Stopping every service and closing the PcSide frees port 8988 for the next test.
        host.stopAll();
    }

    @Test
    public void acceptedPairingOpensSystemInfo() throws Exception {
        host.startPc();
        host.storePairing("127.0.0.1");
        SearchActivity search = host.launch(SearchActivity.class);
        // The device name in the message is the PREF_DEVICE_NAME that storePairing wrote.
        assertEquals("Connecting to LAPTOP-STANDIN", ((TextView) search.findViewById(R.id.msg)).getText().toString());
        assertTrue(host.waitUntil(() -> host.top() instanceof SystemInfo));
        // SearchActivity finished itself when SystemInfo opened, and pump destroyed it.
        assertTrue(search.isDestroyed());
    }

    @Test
    public void deniedPairingShowsPairDenyAfterThePairTimeout() throws Exception {
        host.startPc("pair=deny");
        host.storePairing("127.0.0.1");
        SearchActivity search = host.launch(SearchActivity.class);
        // the service asks eleven times, 200 ms apart, then waits for its pair timeout
        host.waitUntil(() -> false, Duration.ofMillis(10), 3000);
        // Only the looper clock moves, so the pair timeout passes at once; the result appears
        // after the scan broadcast below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // the phone's next Wi-Fi scan result reaches the service
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.pump();
        assertEquals("The PC denied the pairing.", dialogMessage());
        // The dialog appears over the connecting screen; no other activity is opened.
        assertTrue(search == host.top());
    }

    @Test
    public void unreachablePcShowsConnectFailAfterThePairTimeout() {
        host.storePairing("127.0.0.2");
        host.launch(SearchActivity.class);
        host.waitUntil(() -> false, Duration.ofMillis(10), 1000);
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.pump();
        // Before the pair timeout, a scan result shows no dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.pump();
        assertEquals("The PC could not be reached.", dialogMessage());
        // The service has stopped itself, and pump removed it, once the failure was reported.
        assertNull(host.service(MobileService.class));
    }

    @Test
    public void wifiFallbackAsksForPasswordJoinsPairedApAndDialsHotspot() throws Exception {
        host.startPc();
        host.storePairing("127.0.0.2");
        PairedWifiManager prefs = PairedWifiManager.getInstance(host.app);
        prefs.putStringPref("PREF_PAIRED_PWD", "short");
        host.launch(SearchActivity.class);
        host.waitUntil(() -> false, Duration.ofMillis(10), 1000);
        // the paired access point is not in range yet: the stored password is too short to try
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.pump();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("LAPTOP-HOTSPOT", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        Button connect = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText input = dialog.findViewById(R.id.dialog_input);
        input.setText("seven77");
        // Seven characters keep Connect disabled and twelve enable it. This is the same rule that
        // makes the stored five-character password too short to try.
        assertFalse(connect.isEnabled());
        input.setText("standin-pass");
        assertTrue(connect.isEnabled());

        WifiManager wifi = host.app.getSystemService(WifiManager.class);
        // Besides an unrelated network, the scan contains the paired SSID with the BSSID stored as
        // PREF_PAIRED_MAC.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("OTHER", "aa:bb:cc:dd:ee:ff", "[WPA2-PSK]", 2412, -40),
                ShadowScanResult.newInstance("LAPTOP-HOTSPOT", "fa:59:71:f4:9a:7a", "[WPA2-PSK]", 2437, -50)));
        // once joined, the phone's Wi-Fi is on the paired access point
        WifiInfo joinedAp = ShadowWifiInfo.newInstance();
        // The connection info's BSSID matches the paired MAC, so the phone appears joined to the
        // paired access point.
        shadowOf(joinedAp).setBSSID("fa:59:71:f4:9a:7a");
        shadowOf(wifi).setConnectionInfo(joinedAp);
        connect.performClick();
        // the service joins the access point and dials the hotspot address, then the scans stop
        for (int n = 0; n < 100 && !"127.0.0.1".equals(prefs.getStringPref("PREF_PAIRED_IP", "")); n++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        shadowOf(wifi).setScanResults(new ArrayList<>());
        assertEquals("127.0.0.1", prefs.getStringPref("PREF_PAIRED_IP", ""));
        assertEquals("standin-pass", prefs.getStringPref("PREF_PAIRED_PWD", ""));
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        // Both values are stored with surrounding double quotes, Android's format for plain-text
        // SSIDs and keys.
        assertEquals("\"LAPTOP-HOTSPOT\"", joined.SSID);
        assertEquals("\"standin-pass\"", joined.preSharedKey);
        assertTrue(host.waitUntil(() -> host.top() instanceof SystemInfo));
    }

    @Test
    public void serviceBindsToWifiWhenItIsAvailableAndLeavesNothingScheduledOnceStopped() {
        // The start request is carried out by the pumps inside waitUntil, since Host handles
        // started services.
        host.app.startService(new Intent(host.app, MobileService.class));
        // running: its receiver is registered and its pair status polling scheduled
        assertTrue(host.waitUntil(() -> !shadowOf(host.app).getRegisteredReceivers().isEmpty()
                && !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime())));
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        Network wifi = ShadowNetwork.newInstance(7);
        // Iterates a copy in case a callback unregisters itself; calling onAvailable does what the
        // system does when a network appears.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(wifi);
        }
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());
        host.app.stopService(new Intent(host.app, MobileService.class));
        // Elapsing pumps, so the stop request destroys the service and whatever it posted comes
        // due.
        host.elapse(Duration.ofSeconds(1));
        // Duration.ZERO is what the shadow looper reports when nothing is scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void disconnectLastingOver30SecondsStopsTheServiceWithoutRestart() {
        host.storePairing("127.0.0.2");
        host.app.startService(new Intent(host.app, MobileService.class));
        host.waitUntil(() -> !shadowOf(host.app).getRegisteredReceivers().isEmpty());
        // paired, then the socket failed
        host.app.sendBroadcast(new Intent("UI_UPDATE_GOTO_SYSINFO"));
        host.app.sendBroadcast(new Intent("ACTION_COMMAND_RECONNECT"));
        host.pump();
        // 31 seconds on the clock passes the 30-second limit in the test's name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        host.app.sendBroadcast(new Intent("UI_UPDATE_RECONNECTING"));
        host.pump();
        // After the reconnecting broadcast the service is gone and was not started again in the
        // same pump.
        assertNull(host.service(MobileService.class));
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message is read from the dialog's custom layout view, image_alert_dialog_message.
        return ((TextView) dialog.findViewById(R.id.image_alert_dialog_message)).getText().toString();
    }
}

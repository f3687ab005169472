/*
 * Robolectric tests for SearchActivity, the screen shown while MobileService tries to reach a
 * paired PC. Each test stores a pairing through Host, then drives the screen with broadcasts,
 * button clicks and simulated time. Every way out must end on MainActivity with the service
 * stopped. The password dialog's cancel must also clear PREF_PAIRED_SUCCESS, and no callbacks may
 * stay scheduled.
 */
package com.galdador.android.predator.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import app.monitor.protocol.PairedWifiManager;

import com.galdador.android.predator.mobile.Host;
import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.service.MobileService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        host.stopAll();
    }

    @Test
    public void passwordDialogCancelStopsTheServiceAndReturnsToTheStartScreen() {
        host.storePairing("127.0.0.2");
        host.launch(SearchActivity.class);
        // This broadcast action is what makes the screen open the password dialog.
        host.app.sendBroadcast(new Intent("UI_UPDATE_SHOW_PASSWORD_DIALOG"));
        host.pump();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button cancels the pairing attempt.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
        assertNull(host.service(MobileService.class));
        // The default of true means a missing value would fail too, so the flag must be written as
        // false.
        assertFalse(PairedWifiManager.getInstance(host.app).getBooleanPref("PREF_PAIRED_SUCCESS", true));
    }

    @Test
    public void cancelButtonStopsTheServiceAndReturnsToTheStartScreen() {
        host.storePairing("127.0.0.2");
        SearchActivity search = host.launch(SearchActivity.class);
        // the threads that start its timers have run
        host.waitUntil(() -> false, Duration.ofMillis(10), 300);
        search.findViewById(R.id.btn_cancel).performClick();
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
        assertNull(host.service(MobileService.class));
        // Three simulated seconds run out any delays left by cancel, after which the looper must
        // have nothing scheduled.
        host.elapse(Duration.ofSeconds(3));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void restartsLastingOver30SecondsEndInConnectFail() {
        // the paired address is the hotspot address, and no PC answers there
        host.storePairing("127.0.0.1");
        host.launch(SearchActivity.class);
        host.waitUntil(() -> false, Duration.ofMillis(10), 500);
        // Six simulated seconds make the failed attempt old enough for the next scan result to
        // count.
        host.elapse(Duration.ofSeconds(6));
        MobileService first = host.service(MobileService.class);
        // the phone's Wi-Fi reports a scan; the service sees its hotspot attempt failed long enough
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.pump();
        assertNotNull(host.service(MobileService.class));
        // The scan result restarts the service: a new instance is running, not the first, and no
        // alert is shown yet.
        assertNotSame(first, host.service(MobileService.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 32 more seconds carry the restarts past 30 seconds. That ends in the connect-fail alert
        // with the service stopped, and the alert's positive button leads back to the start
        // screen.
        host.elapse(Duration.ofSeconds(32));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The PC could not be reached.", ((TextView) dialog.findViewById(R.id.image_alert_dialog_message)).getText().toString());
        assertNull(host.service(MobileService.class));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
    }
}

/*
 * Robolectric tests of the settings page inside SystemInfo, run through a fresh Host per test.
 * Each test first sets state in one of three ways: it parses MonitorTest replies, stores prefs
 * through PairedWifiManager, or pairs with the PC that Host runs. It then clicks views and lets
 * posted work run with host.pump() or by idling the main looper. Finally it checks views, stored
 * prefs and static fields such as SettingFragment.incomingCallNotify and
 * RemoteControlSocket.notificationFlags. Fahrenheit, incoming-call notices, permission results and
 * disconnect are each covered by one test.
 */
package com.galdador.android.predator.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import app.monitor.protocol.PairedWifiManager;
import app.monitor.protocol.RemoteControlSocket;

import com.galdador.android.predator.mobile.Host;
import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.service.MobileService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        host.stopAll();
    }

    /**
     * The cast throws ClassCastException if id names a view that is not a TextView, and a missing
     * view gives null and so a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void fahrenheitIsStoredAndTheSettingsAndMonitorFollow() {
        // The 40 written at index 99 of this reply is expected back on the CPU temperature view as
        // 104° once Fahrenheit is chosen, since 40 × 9 / 5 + 32 = 104.
        byte[] m = MonitorTest.reply(2);
        m[99] = 40;
        // Device info is parsed before the launch and the reply after it, so SystemInfo is created
        // with device info already parsed and then takes in the reading.
        MonitorTest.parse(MonitorTest.deviceInfo(1, 1, 1, 0));
        SystemInfo info = host.launch(SystemInfo.class);
        MonitorTest.parse(m);
        info.findViewById(R.id.item_setting).performClick();
        host.pump();
        // Celsius shows while nothing is stored yet, because the pref read below defaults to true.
        assertEquals("\u00baC", text(info.getWindow().getDecorView(), R.id.textView_C_F));
        info.findViewById(R.id.misc_unitoftemperature).performClick();
        host.pump();
        // The unit screen is the newest activity after the click and pump; if it is not, the cast
        // fails the test.
        UnitoftemperatureActivity unit = (UnitoftemperatureActivity) host.top();
        ImageView celsius = unit.findViewById(R.id.imageView_temperature_C_ok);
        ImageView fahrenheit = unit.findViewById(R.id.imageView_temperature_F_ok);
        // Robolectric's drawable shadow records the resource id each drawable was created from,
        // which is how the check mark is told apart from no mark.
        assertEquals(R.drawable.ic_ok, shadowOf(celsius.getDrawable()).getCreatedFromResId());
        // One tap is expected to do three things at once, with no pump: move the check mark, store
        // false under isUnitoftemperature_Celsius, and change the settings label underneath to ºF.
        unit.findViewById(R.id.textView_temperature_F).performClick();
        assertNull(celsius.getDrawable());
        assertEquals(R.drawable.ic_ok, shadowOf(fahrenheit.getDrawable()).getCreatedFromResId());
        assertFalse(PairedWifiManager.getInstance(host.app).getBooleanPref("isUnitoftemperature_Celsius", true));
        assertEquals("\u00baF", text(info.getWindow().getDecorView(), R.id.textView_C_F));

        unit.findViewById(R.id.unitoftemperature_ibtn_back).performClick();
        host.pump();
        SystemInfo back = (SystemInfo) host.top();
        // Idling the main looper for one second advances Robolectric's clock, so work the page
        // posts with a delay runs before the temperature is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("104°", text(back.getWindow().getDecorView(), R.id.txt_cputempval));
    }

    @Test
    public void ringingWithTheSwitchOnReachesThePcOnce() throws Exception {
        host.startPc();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        host.storePairing("127.0.0.1");
        PairedWifiManager.getInstance(host.app).putBooleanPref("PREF_FIRSTLAUNCH", false);
        host.launch(MainActivity.class).findViewById(R.id.btn_search).performClick();
        assertTrue(host.waitUntil(() -> host.top() instanceof SystemInfo));
        SystemInfo info = (SystemInfo) host.top();
        info.findViewById(R.id.item_setting).performClick();
        Switch notify = info.findViewById(R.id.switch_IncomingCallNotify);
        // Nothing has stored the switch pref in this test, so the switch starts off; one tap turns
        // it on and stores true.
        assertFalse(notify.isChecked());
        notify.performClick();
        assertTrue(PairedWifiManager.getInstance(host.app).getBooleanPref("PREF_INCOMINGCALL_NOTIFY_SWITCH", false));

        // on the Tuning page, which asks every 200 ms
        info.findViewById(R.id.item_tune).performClick();
        TelephonyManager phone = host.app.getSystemService(TelephonyManager.class);
        // Robolectric's shadow lets the test set the call state that the telephony service
        // reports, as a ringing call would.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // Exactly one notice is expected at the PC. A further 1.1 s spans more than five of the
        // 200 ms polls, and after it the bit with value 2 in notificationFlags must be clear.
        assertTrue(host.waitUntil(() -> host.pc.callNotices == 1));
        host.elapse(Duration.ofMillis(1100));
        assertEquals(0, RemoteControlSocket.notificationFlags & 2);
        // The call goes back to idle before the switch is turned off, so the next ring is a new
        // one.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

        notify.performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // The condition never holds, so waitUntil spends its whole wait; a notice arriving late
        // would still be counted before the check that the count is still 1.
        host.waitUntil(() -> false, Duration.ofMillis(10), 2500);
        assertEquals(1, host.pc.callNotices);
    }

    @Test
    public void switchIsShownAgainAndAGrantedPermissionReplaysIt() {
        MonitorTest.parse(MonitorTest.deviceInfo(1, 1, 1, 0));
        // The pref is stored as true before launch, so the switch comes up checked and
        // SettingFragment.incomingCallNotify follows it.
        PairedWifiManager.getInstance(host.app).putBooleanPref("PREF_INCOMINGCALL_NOTIFY_SWITCH", true);
        SystemInfo info = host.launch(SystemInfo.class);
        Switch notify = info.findViewById(R.id.switch_IncomingCallNotify);
        assertTrue(notify.isChecked());
        assertTrue(SettingFragment.incomingCallNotify);
        // The settings page is taken as the third fragment of SystemInfo; the test depends on that
        // order.
        SettingFragment page = (SettingFragment) info.getSupportFragmentManager().getFragments().get(2);
        // The case is pendingPermissionAction 1 and request code 1011. A granted result is
        // expected to turn both the switch and incomingCallNotify off, while a denied one shows
        // the Permission needed toast.
        SettingFragment.pendingPermissionAction = 1;
        page.onRequestPermissionsResult(1011, new String[]{"p"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(notify.isChecked());
        assertFalse(SettingFragment.incomingCallNotify);
        page.onRequestPermissionsResult(1011, new String[]{"p"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission needed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectStopsTheServiceAndReturnsToTheStartScreen() throws Exception {
        SystemInfo info = host.pairWithPc();
        info.findViewById(R.id.item_setting).performClick();
        assertEquals("LAPTOP-STANDIN", text(info.getWindow().getDecorView(), R.id.textView_setting_PC_name));
        // Disconnect is expected to destroy SystemInfo, bring MainActivity to the top, stop
        // MobileService and store false under PREF_PAIRED_SUCCESS. The pref is read with default
        // true, so a key that was removed rather than set to false fails the check.
        info.findViewById(R.id.btn_disconnect).performClick();
        host.pump();
        assertTrue(info.isDestroyed());
        assertTrue(host.top() instanceof MainActivity);
        assertNull(host.service(MobileService.class));
        assertFalse(PairedWifiManager.getInstance(host.app).getBooleanPref("PREF_PAIRED_SUCCESS", true));
    }
}

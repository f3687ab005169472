/*
 * Robolectric tests for the monitor screen SystemInfo and its pages. Data reaches the screen in
 * two ways. pairWithPc on Host connects to host.pc, whose fields the tests change. showing()
 * instead builds raw replies byte by byte, pushes them through ProtocolUtility.parseInputData,
 * then lets the main looper run one second so the screen redraws. Assertions read texts, drawable
 * resource ids and visibility from the decor view. Several tests also read static flags on
 * ProtocolUtility and MonitorFragment.
 */
package com.galdador.android.predator.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.monitor.protocol.PairedWifiManager;
import app.monitor.protocol.ProtocolUtility;

import com.galdador.android.predator.mobile.Host;
import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.service.MobileService;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        host.stopAll();
    }

    /** Opens the main screen on a PC whose device info and monitor replies are given. */
    private SystemInfo showing(byte[] deviceInfo, byte[] monitor) {
        // The device-info reply is parsed before launch so the screen is built already knowing the
        // GPU and fan counts. The monitor reply comes after, and one idle second lets the screen
        // show it.
        parse(deviceInfo);
        SystemInfo info = host.launch(SystemInfo.class);
        parse(monitor);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return info;
    }

    static byte[] reply(int command) {
        // The reply is zero-filled and 2048 bytes long, with the command number at 18 and 1 at 19.
        // Every reading a test does not set stays 0.
        byte[] r = new byte[2048];
        r[18] = (byte) command;
        r[19] = 1;
        return r;
    }

    static void parse(byte[] reply) {
        // The parser gets the first 128 bytes as one argument and the full reply as the other, the
        // same bytes seen two ways.
        ProtocolUtility.parseInputData(Arrays.copyOf(reply, 128), reply);
    }

    static byte[] deviceInfo(int gpus, int cpuFans, int gpuFans, int fourFans) {
        // Command 1 reply. Each count is stored in a single byte, so values must stay within 0 to
        // 255 before the cast.
        byte[] r = reply(1);
        r[46] = 1;
        r[50] = (byte) gpus;
        r[55] = (byte) cpuFans;
        r[56] = (byte) gpuFans;
        r[64] = (byte) fourFans;
        return r;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int image(View root, int id) {
        // Icons are compared by the resource id their drawable was created from, not by pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void monitorShowsThePcReadingsAndItsFanMode() throws Exception {
        SystemInfo info = host.pairWithPc();
        // Mode 3 is set on host.pc, then the test polls until the custom-fan icon turns to its
        // pressed form, which proves a reply carrying that mode reached the screen.
        host.pc.fanMode = 3;
        assertTrue(host.waitUntil(() -> image(info.getWindow().getDecorView(), R.id.img_customcontrol) == R.drawable.btn_fan_custom_p));
        View root = info.getWindow().getDecorView();
        assertEquals("Monitor", text(root, R.id.txt_monitor));
        // Usage and CPU load are live numbers, so only their digit form is checked.
        assertTrue(text(root, R.id.txt_usageval).matches("\\d+"));
        assertTrue(text(root, R.id.txt_cpuloadval).matches("\\d+"));
        // the stand-in has no GPU readings
        assertEquals("--", text(root, R.id.txt_gpufreqval));
        assertEquals("--", text(root, R.id.txt_gpuloadval));
        assertEquals("--°", text(root, R.id.txt_gputempval));
        assertEquals(R.drawable.btn_fan_auto, image(root, R.id.img_autocontrol));
    }

    @Test
    public void bottomNavigationSwitchesPagesAndThePolledCommand() throws Exception {
        SystemInfo info = host.pairWithPc();
        View root = info.getWindow().getDecorView();
        // The tune item switches selectedPage, and from then on polling uses the tune page's
        // command.
        info.findViewById(R.id.item_tune).performClick();
        host.pump();
        assertEquals(SystemInfo.MESSAGEPAGE_TUNE, info.selectedPage);
        // the tuning page asks with command 3, whose reply carries the keyboard level
        host.pc.keyboard = 75;
        // The wait ends only when the tune page's seek bar is on screen and the parsed keyboard
        // level is 3, proving both the page switch and the new reply.
        assertTrue(host.waitUntil(() -> root.findViewById(R.id.seekBar).isShown() && ProtocolUtility.getKeyboardLightnessLevel() == 3));
        info.findViewById(R.id.item_setting).performClick();
        host.pump();
        assertTrue(root.findViewById(R.id.btn_disconnect).isShown());
        info.findViewById(R.id.item_monitor).performClick();
        host.pump();
        assertTrue(root.findViewById(R.id.txt_monitor).isShown());
    }

    @Test
    public void readingsShowDashesForNoValueAndPickEthernetOrWifi() {
        byte[] m = reply(2);
        // A 0xFF byte, or a 0xFFFF pair, marks a reading as absent, and the screen shows "--" for
        // it.
        m[46] = (byte) 0xFF; m[47] = (byte) 0xFF;     // CPU MHz
        m[49] = (byte) 0xFF;                          // CPU load
        // Little-endian: 0xA0 + 0x0F × 256 = 160 + 3840 = 4000, shown as "4000".
        m[50] = (byte) 0xA0; m[51] = 0x0F;            // GPU 4000 MHz
        m[52] = 4;                                    // GPU extreme
        m[70] = 12; m[72] = 1; m[73] = (byte) 0x90; m[74] = 1; m[75] = 0;   // Wi-Fi only
        m[82] = (byte) 0xFF;
        m[83] = (byte) 0xFF; m[84] = (byte) 0xFF;
        m[99] = 45; m[100] = (byte) 0xFF; m[102] = 3;
        // One GPU and one CPU fan, with no GPU fan and 0 at the fourth count.
        View root = showing(deviceInfo(1, 1, 0, 0), m).getWindow().getDecorView();
        assertEquals("--", text(root, R.id.txt_cpufreqval));
        assertEquals("--", text(root, R.id.txt_cpuloadval));
        assertEquals("--", text(root, R.id.txt_usageval));
        assertEquals("--", text(root, R.id.txt_cpufanval));
        assertEquals("4000", text(root, R.id.txt_gpufreqval));
        assertEquals("Wi-Fi", text(root, R.id.txt_ethernet));
        assertEquals("12", text(root, R.id.txt_uploadval));
        assertEquals("Mbps", text(root, R.id.txt_uploadunit));
        // 400 comes from the pair at 73 and 74: 0x90 + 1 × 256 = 144 + 256.
        assertEquals("400", text(root, R.id.txt_downloadval));
        assertEquals("kbps", text(root, R.id.txt_downloadunit));
        assertEquals("45°", text(root, R.id.txt_cputempval));
        assertEquals("--°", text(root, R.id.txt_gputempval));
        // 45 C is level 45 / 4 - 1 = 10; 3 C is below the first level
        assertEquals(R.drawable.img_temp_10, image(root, R.id.img_cputemp));
        assertEquals(R.drawable.img_temp_00, image(root, R.id.img_gputemp));
        assertEquals(R.drawable.img_temp_00, image(root, R.id.img_systemp));

        m[64] = 5; m[66] = 0;                         // Ethernet busy again
        m[99] = 120;
        // Turning off Celsius changes only how the next parse is shown. 120 °C becomes 120 × 9 / 5
        // + 32 = 248, and the system reading of 3 becomes 27 / 5 + 32 = 37.
        PairedWifiManager.getInstance(host.app).putBooleanPref("isUnitoftemperature_Celsius", false);
        parse(m);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Ethernet", text(root, R.id.txt_ethernet));
        assertEquals("5", text(root, R.id.txt_uploadval));
        assertEquals("kbps", text(root, R.id.txt_uploadunit));
        // By the 45 → 10 rule, 120 would give 120 / 4 − 1 = 29, yet the icon is level 24, so the
        // level is held at 24.
        assertEquals(R.drawable.img_temp_24, image(root, R.id.img_cputemp));
        assertEquals("248°", text(root, R.id.txt_cputempval));
        assertEquals("--°", text(root, R.id.txt_gputempval));
        assertEquals("37°", text(root, R.id.txt_systempval));
        // 0xFF blanks the system reading in Fahrenheit too, so 0xFF is never converted into a
        // number.
        m[102] = (byte) 0xFF;
        parse(m);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("--°", text(root, R.id.txt_systempval));
    }

    @Test
    public void deviceInfoSetsFanRowsFanButtonsAndGpuArrows() {
        byte[] m = reply(2);
        // The GPU frequencies 100 and 200 for the first and second GPU are set, so stepping
        // between GPUs shows a change.
        m[50] = 100; m[54] = (byte) 200;
        // Two GPUs, no CPU fans, one GPU fan and 1 at the fourth count. The CPU fan row hides, the
        // GPU fan row shows, and img_silentcontrol2 is shown while img_autocontrol is hidden.
        View root = showing(deviceInfo(2, 0, 1, 1), m).getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.layout_cpufan).getVisibility());
        assertTrue(root.findViewById(R.id.layout_gpufan).isShown());
        assertTrue(root.findViewById(R.id.img_silentcontrol2).isShown());
        assertFalse(root.findViewById(R.id.img_autocontrol).isShown());
        assertEquals("GPU1", text(root, R.id.txt_gpufreq));
        assertEquals("100", text(root, R.id.txt_gpufreqval));
        View right = root.findViewById(R.id.img_arrow_right);
        // A bare touch-down on the right arrow is enough to step to the next GPU, changing both
        // label and value.
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("GPU2", text(root, R.id.txt_gpufreq));
        assertEquals("200", text(root, R.id.txt_gpufreqval));
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("GPU1", text(root, R.id.txt_gpuload));

        // The first screen is finished before a fresh one is shown with one GPU and no fans.
        // There, the fan card and arrows hide and the label drops its number.
        host.top().finish();
        host.pump();
        View noFans = showing(deviceInfo(1, 0, 0, 0), m).getWindow().getDecorView();
        assertEquals(View.GONE, noFans.findViewById(R.id.cardview_fanspeed).getVisibility());
        assertEquals(View.GONE, noFans.findViewById(R.id.img_arrow_left).getVisibility());
        assertEquals("GPU", text(noFans, R.id.txt_gpufreq));
    }

    @Test
    public void fanTapHighlightsAtOnceAndSendsItsModeOnce() throws Exception {
        View root = host.pairWithPc().getWindow().getDecorView();
        // After pairing, the automatic fan button is the pressed one until a tap changes it.
        assertTrue(host.waitUntil(() -> image(root, R.id.img_autocontrol) == R.drawable.btn_fan_auto_p));
        root.findViewById(R.id.img_maxcontrol).performClick();
        // The pressed icon and the accent text colour appear at once on the tap, before any reply,
        // and then mode 2 reaches host.pc.
        assertEquals(R.drawable.btn_fan_max_p, image(root, R.id.img_maxcontrol));
        assertEquals(Color.parseColor("#00aec7"), ((TextView) root.findViewById(R.id.txt_maxcontrol)).getCurrentTextColor());
        assertTrue(host.waitUntil(() -> host.pc.fanMode == 2));
        // The cleared flag shows the mode was sent once and is not repeated.
        assertFalse(ProtocolUtility.fanModeRequested);
        // later requests carry no mode, so a change on the PC shows
        host.pc.fanMode = 1;
        assertTrue(host.waitUntil(() -> image(root, R.id.img_autocontrol) == R.drawable.btn_fan_auto_p));
        assertEquals(1, host.pc.fanMode);
    }

    @Test
    public void repositionSwapsCardsByDragAndTheOrderComesBack() {
        SystemInfo info = showing(deviceInfo(1, 1, 1, 0), reply(2));
        View root = info.getWindow().getDecorView();
        // Cards move only in reposition mode, which the move button enters and leaves, as the
        // title shows.
        root.findViewById(R.id.img_move_bg).performClick();
        assertEquals("Reposition", text(root, R.id.txt_monitor));
        View ram = root.findViewById(R.id.cardview_ramusage);
        DragEvent drag = DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, 0, 0, 0, 0, 0, ram, null, null, null, null, false);
        View container = root.findViewById(R.id.temperature_container);
        // The container's drag listener is fetched by reflection from its ListenerInfo. It is then
        // called directly with a location event carrying the RAM card as its local state.
        Object listeners = ReflectionHelpers.callInstanceMethod(container, "getListenerInfo");
        ((View.OnDragListener) ReflectionHelpers.getField(listeners, "mOnDragListener")).onDrag(container, drag);
        // The drag swaps the cards, so the RAM card is now the first child of the temperature
        // container.
        assertEquals(ram, ((ViewGroup) root.findViewById(R.id.temperature_container)).getChildAt(0));
        root.findViewById(R.id.img_move_bg).performClick();
        assertEquals("Monitor", text(root, R.id.txt_monitor));

        info.finish();
        host.pump();
        // After finishing and relaunching, the swapped order comes back in both containers.
        View again = host.launch(SystemInfo.class).getWindow().getDecorView();
        assertEquals(R.id.cardview_ramusage, ((ViewGroup) again.findViewById(R.id.temperature_container)).getChildAt(0).getId());
        assertEquals(R.id.cardview_temperature, ((ViewGroup) again.findViewById(R.id.ramusage_container)).getChildAt(0).getId());
    }

    @Test
    public void lostPcLeadsToTheReconnectDialogWhoseButtonReturnsToTheStartScreen() throws Exception {
        View root = host.pairWithPc().getWindow().getDecorView();
        // Once host.pc is closed, later requests fail.
        host.pc.close();
        // the next requests fail; the service restarts and the screen waits for it
        assertTrue(host.waitUntil(() -> MonitorFragment.reconnectPending));
        // Twenty simulated seconds pass with no answer. After that the reconnect dialog shows,
        // naming the paired device.
        host.elapse(Duration.ofSeconds(20));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connecting to LAPTOP-STANDIN", text(dialog.getWindow().getDecorView(), R.id.connecting));
        // Cancel leads to the start screen and stops MobileService.
        dialog.findViewById(R.id.btn_cancel).performClick();
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(null, host.service(MobileService.class));
    }

    @Test
    public void fanTapAfterASocketErrorShowsTheReconnectDialog() throws Exception {
        View root = host.pairWithPc().getWindow().getDecorView();
        host.pc.close();
        assertTrue(host.waitUntil(() -> MonitorFragment.reconnectPending));
        // While reconnectPending is set, a fan tap opens the reconnect dialog at once.
        root.findViewById(R.id.img_autocontrol).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void disconnectBroadcastClosesTheMainScreenAndOpensTheStartScreen() {
        SystemInfo info = showing(deviceInfo(1, 1, 1, 0), reply(2));
        // the threads that start its polling and watchdog have run
        host.waitUntil(() -> false, Duration.ofMillis(10), 300);
        host.app.sendBroadcast(new Intent("UI_UPDATE_DISCONNECT"));
        host.pump();
        assertTrue(info.isDestroyed());
        assertTrue(host.top() instanceof MainActivity);
        // Two more simulated seconds leave nothing scheduled on the main looper, so no polling or
        // watchdog callback outlives the screen.
        host.elapse(Duration.ofSeconds(2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void backGoesHomeThroughTheRegisteredPage() {
        SystemInfo info = showing(deviceInfo(1, 1, 1, 0), reply(2));
        // Back sends a home intent, recorded in host.otherIntents, and the screen and its
        // navigation stay.
        info.onBackPressed();
        host.pump();
        Intent home = host.otherIntents.get(0);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(info.isFinishing());
        assertNotEquals(null, info.findViewById(R.id.bottom_navigation));
    }
}

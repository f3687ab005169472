/*
 * Robolectric tests of the Tuning page in SystemInfo and of Sub_TuningActivity, the options screen
 * it opens. Replies are either built from MonitorTest.reply(3), with a sub page number and
 * NUL-separated UTF-16LE text, and fed through MonitorTest.parse, or sent by the PC that Host
 * pairs with. The tests read list rows through their adapters as title=desc strings, a row's check
 * icon, the keyboard SeekBar, and static fields of ProtocolUtility, TuningFragment and
 * Sub_TuningActivity. options() parses the sub page 0 reply first and then opens the screen with
 * the row title, as the Tuning page does.
 */
package com.galdador.android.predator.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.monitor.protocol.ProtocolUtility;

import com.galdador.android.predator.mobile.Host;
import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.service.MobileService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class TuningTest {

    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        host.stopAll();
    }

    /**
     * Returns the same SystemInfo, now showing the Tuning list, after the tap's posted work has
     * run.
     */
    private SystemInfo pairedOnTuning() throws Exception {
        SystemInfo info = host.pairWithPc();
        info.findViewById(R.id.item_tune).performClick();
        host.pump();
        return info;
    }

    /** Title and description of each row that a list shows. */
    private static List<String> rows(ListView list) {
        // Rows come from the adapter with no recycled view, so rows that are not laid out on
        // screen still count. Each row becomes title=desc, e.g. CPU Overclocking=Normal.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + "=" + ((TextView) row.findViewById(R.id.desc)).getText());
        }
        return rows;
    }

    /**
     * Counts as checked only when the icon has a drawable made from R.drawable.ic_ok; no drawable,
     * or any other drawable, reads as unchecked.
     */
    private static boolean checked(ListView list, int row) {
        ImageView icon = list.getAdapter().getView(row, null, list).findViewById(R.id.icon);
        return icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_ok;
    }

    /**
     * The sub page goes into byte 23 and the text goes in as UTF-16LE, two bytes per character,
     * starting at at. For example, Default\0Normal\0Normal\0Static\0Movie\0 is 35 characters and
     * fills bytes 55 to 124. arraycopy throws if the reply is too short for the text.
     */
    private static byte[] tuningReply(int subPage, int at, String text) {
        byte[] r = MonitorTest.reply(3);
        r[23] = (byte) subPage;
        byte[] b = text.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(b, 0, r, at, b.length);
        return r;
    }

    /** Opens the options screen as the Tuning page does, after its own sub page 0 reply. */
    private Sub_TuningActivity options(String title) {
        MonitorTest.parse(tuningReply(0, 55, "Default\0Normal\0Normal\0Static\0Movie\0"));
        Intent intent = new Intent(host.app, Sub_TuningActivity.class);
        intent.putExtra("TITLE", title);
        host.startIntent(intent);
        host.pump();
        return (Sub_TuningActivity) host.top();
    }

    @Test
    public void choosingAnOptionReachesThePcAndTheCheckFollows() throws Exception {
        SystemInfo info = pairedOnTuning();
        ListView items = info.findViewById(R.id.list);
        // The Tuning list fills from the PC's reply, so the test waits for the row to appear and
        // then clicks it at its index.
        assertTrue(host.waitUntil(() -> rows(items).contains("CPU Overclocking=Normal")));
        items.performItemClick(null, rows(items).indexOf("CPU Overclocking=Normal"), 0);
        host.pump();
        Sub_TuningActivity sub = (Sub_TuningActivity) host.top();
        assertEquals("CPU Overclocking", ((TextView) sub.findViewById(R.id.txt_sub_tuning)).getText().toString());
        ListView list = sub.findViewById(R.id.sub_tuning_list);
        // Opening CPU Overclocking is expected to ask for sub page 2 and list four options, with
        // Normal, the current value, checked.
        assertTrue(host.waitUntil(() -> list.getAdapter().getCount() == 4));
        assertEquals(List.of("Normal=None", "Fast=None", "Boosted=None", "Extreme=None"), rows(list));
        assertTrue(checked(list, 0));
        assertEquals(2, ProtocolUtility.getSubPage());

        list.performItemClick(null, 1, 0);
        // Choosing Fast must reach the PC, so that current(2) becomes Fast, and it must move the
        // check from row 0 to row 1; after it, PAGE_TUNING is false.
        assertTrue(host.waitUntil(() -> host.pc.current(2).equals("Fast") && checked(list, 1) && !checked(list, 0)));
        assertFalse(ProtocolUtility.PAGE_TUNING);

        // On the way back the Tuning list is asked for again and must show Fast.
        sub.findViewById(R.id.ibtn_back).performClick();
        host.pump();
        SystemInfo back = (SystemInfo) host.top();
        back.findViewById(R.id.item_tune).performClick();
        ListView again = back.findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> rows(again).contains("CPU Overclocking=Fast")));
    }

    @Test
    public void keyboardLevelIsSentOnceOnLetGoAndFollowsThePc() throws Exception {
        SystemInfo info = pairedOnTuning();
        SeekBar bar = info.findViewById(R.id.seekBar);
        // Setting progress alone does not count as letting go, so the listener's
        // onStopTrackingTouch is fetched by reflection and called as the end of a drag would.
        assertTrue(host.waitUntil(() -> bar.getProgress() == 2));
        // the user drags the bar to 3 and lets go
        bar.setProgress(3);
        ((SeekBar.OnSeekBarChangeListener) ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener")).onStopTrackingTouch(bar);
        // Progress 3 reaches the PC as 75, and 25 set on the PC comes back as progress 1, so one
        // step is 25 here: 3 × 25 = 75 and 25 / 25 = 1. After the send, keyboardLevelRequested is
        // false.
        assertTrue(host.waitUntil(() -> host.pc.keyboard == 75));
        assertFalse(ProtocolUtility.keyboardLevelRequested);
        host.pc.keyboard = 25;
        assertTrue(host.waitUntil(() -> bar.getProgress() == 1));
        assertEquals(25, host.pc.keyboard);
    }

    @Test
    public void itemsFollowThePcFlagsAndShowItsFiveCurrentValues() {
        byte[] device = MonitorTest.deviceInfo(1, 1, 1, 0);
        device[58] = 0;   // no CPU OC
        device[59] = 1;
        device[60] = 1;
        device[61] = 1;
        device[62] = 0;   // no keyboard backlight
        device[63] = 1;
        MonitorTest.parse(device);
        // The current values come in the order Custom, Fast, Boosted, Wave, Movie. The expected
        // rows show Custom, Wave and Boosted, leave out Fast because CPU overclocking is off, and
        // show Movie as Movies.
        MonitorTest.parse(tuningReply(0, 55, "Custom\0Fast\0Boosted\0Wave\0Movie\0"));
        // screenHeight is set before the launch; with 850 the list is expected to be 500 high once
        // it has five rows.
        MainActivity.screenHeight = 850;
        SystemInfo info = host.launch(SystemInfo.class);
        info.findViewById(R.id.item_tune).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView items = info.findViewById(R.id.list);
        assertEquals(List.of("Hotkey=Custom", "Lighting=Wave", "GPU Overclocking=Boosted", "TrueHarmony=Movies"), rows(items));
        assertEquals(View.GONE, info.findViewById(R.id.relative_seek).getVisibility());
        // relative_misc is expected gone as well with these device flags.
        assertEquals(View.GONE, info.findViewById(R.id.relative_misc).getVisibility());

        // the PC reports CPU OC while another screen is on top; back here, the list and its height follow
        device[58] = 1;
        MonitorTest.parse(device);
        // Starting and finishing another activity brings SystemInfo back to the front, and that is
        // when the list is expected to rebuild with five rows and a height of 500.
        host.startIntent(new Intent(host.app, UnitoftemperatureActivity.class));
        host.top().finish();
        host.pump();
        assertEquals(5, rows(items).size());
        assertEquals(500, items.getLayoutParams().height);
    }

    @Test
    public void optionListComesFromTheRequestedSubPageAndDisableOcGreysItOut() {
        // SystemInfo is launched first so that options() opens its screen on top of it.
        host.launch(SystemInfo.class);
        Sub_TuningActivity sub = options("GPU Overclocking");
        assertEquals(3, TuningFragment.tuningIndex);
        // The text starts at 47 this time. The first entry is taken as the current value and the
        // options follow up to the first empty entry. Here the current value is Disable_OC and the
        // options are Disable_OC and Normal; Stale, after the double NUL, is dropped.
        MonitorTest.parse(tuningReply(3, 47, "Disable_OC\0Disable_OC\0Normal\0\0Stale\0"));
        // 400 ms of main-looper time lets the screen take in the parsed reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ListView list = sub.findViewById(R.id.sub_tuning_list);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(checked(list, 0));
        // Disable_OC as the current value greys out the whole list and sets ocDisabled.
        assertFalse(list.isEnabled());
        assertTrue(Sub_TuningActivity.ocDisabled);
        sub.findViewById(R.id.ibtn_back).performClick();
        host.pump();
        // Leaving the options screen puts tuningIndex back to 0.
        assertEquals(0, TuningFragment.tuningIndex);

        Sub_TuningActivity lighting = options("Lighting");
        // Lighting maps to index 4. With current value Wave and options Static and Wave, row 1 is
        // checked and the list stays enabled.
        assertEquals(4, TuningFragment.tuningIndex);
        MonitorTest.parse(tuningReply(4, 47, "Wave\0Static\0Wave\0\0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ListView rows = lighting.findViewById(R.id.sub_tuning_list);
        assertEquals(List.of("Static=None", "Wave=None"), rows(rows));
        assertTrue(rows.isEnabled());
        assertTrue(checked(rows, 1));
    }

    @Test
    public void disconnectClosesTheOptionsAndAfterASocketErrorATapAsksToReconnect() throws Exception {
        pairedOnTuning();
        Sub_TuningActivity sub = options("Hotkey");
        ListView list = sub.findViewById(R.id.sub_tuning_list);
        assertTrue(host.waitUntil(() -> list.getAdapter().getCount() == 2));
        // Closing the PC side is expected to set reconnecting. A tap on an option then shows a
        // dialog, and its cancel button closes the screen and leaves MobileService stopped.
        host.pc.close();
        assertTrue(host.waitUntil(() -> Sub_TuningActivity.reconnecting));
        list.performItemClick(null, 1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_cancel).performClick();
        host.pump();
        assertTrue(sub.isDestroyed());
        assertEquals(null, host.service(MobileService.class));

        Sub_TuningActivity other = options("Lighting");
        // The UI_UPDATE_DISCONNECT broadcast alone is expected to finish an open options screen.
        host.app.sendBroadcast(new Intent("UI_UPDATE_DISCONNECT"));
        host.pump();
        assertTrue(other.isDestroyed());
    }
}

package com.galdador.android.predator.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.monitor.protocol.PairedWifiManager;

import com.galdador.android.predator.mobile.Host;
import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.ui.SearchActivity;
import com.galdador.android.predator.mobile.ui.SystemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pcside.PcSide;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private final Host host = new Host();
    private PcSide pc;

    @After
    public void tearDown() throws Exception {
        host.stopAll();
        if (pc != null) pc.close();
    }

    /** Stores a pairing the way ScanqrcodeActivity and MobileService.updateQrCodeData store it. */
    static void storePairing(Host host, String ip) {
        PairedWifiManager prefs = PairedWifiManager.getInstance(host.app);
        prefs.putBooleanPref("PREF_PAIRED_INIT", true);
        prefs.putBooleanPref("PREF_UPDATE_QRCODE", true);
        prefs.putStringPref("PREF_PAIRED_SSID", "LAPTOP-HOTSPOT");
        prefs.putStringPref("PREF_DEVICE_NAME", "LAPTOP-STANDIN");
        prefs.putStringPref("PREF_PAIRED_PWD", "standin-pass");
        prefs.putStringPref("PREF_PAIRED_MAC", "fa:59:71:f4:9a:7a");
        prefs.putIntPref("PREF_PAIRED_PORT", 8988);
        List<Map<String, String>> ips = new ArrayList<>();
        Map<String, String> item = new HashMap<>();
        item.put("NAME", "EN");
        item.put("NETWORK ID", ip);
        item.put("PORT", "8988");
        ips.add(item);
        prefs.putNetworkList("PREF_PAIRED_IP_LIST", ips);
    }

    @Test
    public void acceptedPairingOpensSystemInfo() throws Exception {
        pc = new PcSide(PcSide.load("stubs/pcside/laptop.properties")).start();
        storePairing(host, "127.0.0.1");
        SearchActivity search = host.launch(SearchActivity.class);
        assertEquals("Connecting to LAPTOP-STANDIN", ((TextView) search.findViewById(R.id.msg)).getText().toString());
        assertTrue(host.waitUntil(() -> host.top() instanceof SystemInfo));
        assertTrue(search.isDestroyed());
    }
}

/*
 * Robolectric tests for QR pairing. ZXing renders a QR code into a PNG, and the system property
 * monitor.camera.image is pointed at that file. The scanner, opened from the start screen, then
 * reads the picture as camera frames. Tests check which codes start a search, what pairing data
 * lands in PairedWifiManager, that repeated frames open one search, and that the scanner survives
 * a pause and a late camera grant. The property is JVM-wide, so its value is kept in a field and
 * put back after each test.
 */
package com.galdador.android.predator.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.SurfaceView;

import app.monitor.protocol.PairedWifiManager;

import com.galdador.android.predator.mobile.Host;
import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.service.MobileService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ScanqrcodeTest {

    private final Host host = new Host();
    /**
     * Read when the test instance is built, before any test sets it.
     */
    private final String picture = System.getProperty("monitor.camera.image");

    @After
    public void tearDown() throws Exception {
        System.setProperty("monitor.camera.image", picture);
        host.stopAll();
    }

    /** Starts the app's QR path with the camera looking at a picture of this text. */
    private Activity scanning(String text) throws Exception {
        picture(text);
        return scanner();
    }

    /** Points the camera at a picture of this text. */
    private void picture(String text) throws Exception {
        // The text is encoded as a 300×300 QR matrix and copied pixel by pixel: set modules become
        // black (0), the others white (0xFFFFFF).
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        // Each call writes a new temp file, so every picture has its own path.
        File file = File.createTempFile("code", ".png");
        ImageIO.write(img, "png", file);
        System.setProperty("monitor.camera.image", file.getPath());
    }

    private Activity scanner() {
        // Both permissions are granted and the first-launch flag is cleared so the QR button
        // passes every gate. top() is whatever activity is in front after the pump.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        PairedWifiManager.getInstance(host.app).putBooleanPref("PREF_FIRSTLAUNCH", false);
        host.launch(MainActivity.class).findViewById(R.id.btn_qrcode).performClick();
        host.pump();
        return host.top();
    }

    @Test
    public void thePcQrPictureStoresThePairingAndConnects() throws Exception {
        // The picture the scanner reads comes from host.pc.writeQr, which receives the path
        // through startPc.
        host.startPc("qr=" + picture);
        host.pc.writeQr();
        scanner();
        assertTrue(host.waitUntil(() -> host.top() instanceof SystemInfo));
        // The whole flow opens exactly these four activities, in this order.
        assertEquals(List.of(MainActivity.class, ScanqrcodeActivity.class, SearchActivity.class, SystemInfo.class), host.opened);
        PairedWifiManager prefs = PairedWifiManager.getInstance(host.app);
        assertEquals("LAPTOP-STANDIN", prefs.getStringPref("PREF_DEVICE_NAME", ""));
        assertEquals("LAPTOP-HOTSPOT", prefs.getStringPref("PREF_PAIRED_SSID", ""));
        assertEquals("standin-pass", prefs.getStringPref("PREF_PAIRED_PWD", ""));
        assertEquals("fa:59:71:f4:9a:7a", prefs.getStringPref("PREF_PAIRED_MAC", ""));
        // The address list holds a single entry named EN with the default port 8988.
        assertEquals(List.of(Map.of("NAME", "EN", "NETWORK ID", "127.0.0.1", "PORT", "8988")),
                prefs.getStoredNetworkList("PREF_PAIRED_IP_LIST", null));
        assertTrue(prefs.getBooleanPref("PREF_UPDATE_QRCODE", false));
    }

    @Test
    public void codesWithoutServerEntryOrAddressAreRefusedAndScanningGoesOn() throws Exception {
        // Each code lacks something: the first has an EN entry and address but no PS header, the
        // second has a header but no entry, and the third is plain text. Each must be refused with
        // a toast while the scanner stays on top. Waiting for a second toast shows scanning goes
        // on after the first refusal.
        for (String text : new String[]{"EN 0 IP 127.0.0.5", "PS SSI 1.1 LAPTOP", "hello"}) {
            Activity scan = scanning(text);
            assertTrue(scan instanceof ScanqrcodeActivity);
            assertTrue(text, host.waitUntil(() -> ShadowToast.shownToastCount() >= 2));
            assertEquals("This QR code is not a pairing code.", ShadowToast.getTextOfLatestToast());
            assertTrue(host.top() == scan);
            scan.findViewById(R.id.ibtn_back).performClick();
            host.pump();
            // Resetting makes the next code's toast count start from zero.
            ShadowToast.reset();
        }
        assertTrue(host.top() instanceof MainActivity);
        // No refused code may start the service.
        assertNull(host.service(MobileService.class));
    }

    @Test
    public void aCodeSeenInSeveralFramesBeforeTheFirstIsHandledOpensOneSearch() throws Exception {
        // The same code lands in several frames before the main thread handles any, yet only one
        // SearchActivity may open.
        scanning("PS SSI 1.1 LAPTOP EN 0 IP 127.0.0.5");
        // frames come every 500 ms; the main thread handles none of them meanwhile
        Thread.sleep(1200);
        host.pump();
        assertEquals(1, Collections.frequency(host.opened, SearchActivity.class));
    }

    @Test
    public void pauseAndResumeKeepOneScannerAndAGrantedCameraStartsIt() throws Exception {
        // Android brings the scanner back without the camera permission
        picture("PS SSI 1.1 LAPTOP EN 0 IP 127.0.0.5");
        // Launched directly with no camera grant, so the scanner asks for permission. The asked
        // array is reused in the callback below.
        Activity scan = host.launch(ScanqrcodeActivity.class);
        String[] asked = shadowOf(scan).getLastRequestedPermission().requestedPermissions;
        // Opening and finishing another activity pauses and resumes the scanner.
        host.startIntent(new Intent(host.app, UnitoftemperatureActivity.class));
        host.top().finish();
        host.pump();
        SurfaceView camera = scan.findViewById(R.id.surfaceView);
        // A single surface callback after resume shows resuming did not add a second scanner.
        assertEquals(1, shadowOf(camera).getFakeSurfaceHolder().getCallbacks().size());
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // Once the grant reaches the callback, the camera starts and the picture leads on to
        // SearchActivity.
        scan.onRequestPermissionsResult(201, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(host.waitUntil(() -> host.top() instanceof SearchActivity));
    }

    @Test
    public void theIpPortIsOptional() throws Exception {
        PairedWifiManager prefs = PairedWifiManager.getInstance(host.app);
        // Without a port word the entry gets 8988; with "port 9000" the given port is stored.
        scanning("PS SSI 1.1 LAPTOP EN 0 IP 127.0.0.5");
        assertTrue(host.waitUntil(() -> host.top() instanceof SearchActivity));
        assertEquals("8988", prefs.getStoredNetworkList("PREF_PAIRED_IP_LIST", null).get(0).get("PORT"));
        // Cancel from the search returns to the start screen so the next scan starts from there.
        host.top().findViewById(R.id.btn_cancel).performClick();
        host.pump();
        scanning("PS SSI 1.1 LAPTOP EN 0 IP 127.0.0.5 port 9000");
        assertTrue(host.waitUntil(() -> host.top() instanceof SearchActivity));
        assertEquals("9000", prefs.getStoredNetworkList("PREF_PAIRED_IP_LIST", null).get(0).get("PORT"));
        host.top().findViewById(R.id.btn_cancel).performClick();
        host.pump();
        // the port of the Wi-Fi entry is kept too
        scanning("PS SSI 1.1 LAPTOP WFD 1 MAC fa:59:71:f4:9a:7a ssid LAPTOP-HOTSPOT pw standin-pass port 9001");
        // The Wi-Fi entry's port is stored in PREF_PAIRED_PORT, not in the address list.
        assertTrue(host.waitUntil(() -> prefs.getIntPref("PREF_PAIRED_PORT", 0) == 9001));
    }
}

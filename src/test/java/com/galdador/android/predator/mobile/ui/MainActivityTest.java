/*
 * Robolectric tests for the start screen. Each test builds the app through a fresh Host and drives
 * MainActivity by clicking views and feeding permission results. It then checks dialogs, view
 * visibility, stored preferences, and which activities and services Host records. State shared
 * across the app lives in the PairedWifiManager preferences and the files directory. Tests that
 * want the normal screen therefore clear the first-launch flag before launching, and tearDown
 * stops whatever Host started.
 */
package com.galdador.android.predator.mobile.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.monitor.protocol.PairedWifiManager;

import com.galdador.android.predator.mobile.Host;
import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.service.MobileService;
import com.galdador.android.predator.mobile.service.NotificationService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matters: the array is compared with assertArrayEquals against the activity's request,
     * and the grant results passed to onRequestPermissionsResult line up with it by index, so
     * index 1 is always the camera.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};
    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failing ones too, so a server, service or activity left by one
        // test does not carry into the next.
        host.stopAll();
    }

    private MainActivity started() {
        // With PREF_FIRSTLAUNCH false the welcome dialog is skipped, so in later tests the latest
        // dialog is the one the test itself opened.
        PairedWifiManager.getInstance(host.app).putBooleanPref("PREF_FIRSTLAUNCH", false);
        return host.launch(MainActivity.class);
    }

    private static List<String> models(MainActivity main) {
        // Each call clicks again and reads the newest alert, so calling it twice after changing
        // the file reloads the list. Each adapter row is a map flattened to "MarketingName:
        // ModelName"; a row with several models prints them joined, as in "SL15-20, SL15-21".
        main.findViewById(R.id.supported).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            rows.add(row.get("MarketingName") + ": " + row.get("ModelName"));
        }
        return rows;
    }

    private String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once if the newest alert is not showing, so a dismissed dialog from an earlier
        // step cannot pass.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.image_alert_dialog_message)).getText().toString();
    }

    @Test
    public void startScreenShowsVersionScanButtonAndWelcomeUntilGotIt() {
        // Launched without clearing PREF_FIRSTLAUNCH, so the welcome dialog appears over the start
        // screen.
        MainActivity main = host.launch(MainActivity.class);
        assertEquals("v 2.0.0", ((TextView) main.findViewById(R.id.version)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_qrcode).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_search).getVisibility());
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        welcome.findViewById(R.id.btn_gotit).performClick();
        assertFalse(welcome.isShowing());

        // A second launch after Got it must open no new dialog: the latest dialog is still the
        // same dismissed instance, compared by identity.
        host.launch(MainActivity.class);
        assertTrue(ShadowDialog.getLatestDialog() == welcome);
    }

    @Test
    public void supportedModelsComeFromTheDownloadedListForTheMajorVersion() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8989), 0);
        byte[] body = Files.readAllBytes(Paths.get("stubs/models/Mobile_Support_Model.txt"));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MainActivity main = started();
            File file = new File(main.getFilesDir(), "supported_model.json");
            // waitUntil polls until supported_model.json exists. The extra 200 ms lets the
            // activity finish with the file before models() reads it.
            assertTrue(host.waitUntil(file::exists));
            Thread.sleep(200);
            assertEquals(List.of("Stand-in Laptop 17: SL17-10", "Stand-in Laptop 15: SL15-20, SL15-21",
                    "Stand-in Laptop 14: SL14-30"), models(main));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void modelListFallsBackToTheBuiltInRows() throws Exception {
        MainActivity main = started();
        // With no downloaded file the dialog shows five built-in rows, kept as the expected
        // fallback.
        List<String> builtIn = models(main);
        assertEquals(5, builtIn.size());
        // Two bad files are written in turn: text that is not JSON, and JSON whose only section is
        // keyed "2". Both must leave the built-in rows, and the JSON doubles as the failure
        // message so the failing case is named.
        for (String json : new String[]{"not json", "{\"Android\": {\"2\": [{\"MarketingName\": \"One\", \"ModelName\": [\"X1\"]}]}}"}) {
            try (FileWriter out = new FileWriter(new File(main.getFilesDir(), "supported_model.json"))) {
                out.write(json);
            }
            assertEquals(json, builtIn, models(main));
        }
    }

    @Test
    public void gatesAskForLocationThenPermissionsThenOpenTheScanner() {
        LocationManager location = host.app.getSystemService(LocationManager.class);
        // Both providers are off so the first tap stops at the location gate before any permission
        // request.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = started();
        main.findViewById(R.id.btn_qrcode).performClick();
        assertEquals("Turn on location services to find the PC.", alertMessage());
        assertNull(shadowOf(main).getLastRequestedPermission());

        // Turning on only the network provider is enough to pass the location gate.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        main.findViewById(R.id.btn_qrcode).performClick();
        assertArrayEquals(PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // denied, with a rationale for the camera only
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Location is granted and the camera is denied. Because a rationale is due for the camera,
        // the activity explains the camera, and its positive button asks for both permissions
        // again.
        main.onRequestPermissionsResult(0x44B, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("The camera reads the pairing QR code.", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        // denied for good: the app settings are offered
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // The same denial with no rationale due is treated as final, so the activity points to the
        // app settings instead.
        main.onRequestPermissionsResult(0x44B, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Allow location and camera in the app settings.", alertMessage());

        // Granting in the shadow app as well makes later permission checks see both as granted,
        // not just this callback.
        shadowOf(host.app).grantPermissions(PERMISSIONS);
        main.onRequestPermissionsResult(0x44B, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        host.pump();
        // host.opened lists activities in start order; the scanner follows the start screen, and
        // both services are running by then.
        assertEquals(List.of(MainActivity.class, ScanqrcodeActivity.class), host.opened.subList(0, 2));
        assertNotNull(host.service(NotificationService.class));
        assertNotNull(host.service(MobileService.class));
    }

    @Test
    public void lastDeviceButtonAppearsAfterAQrPairingAndConnectsAgain() {
        shadowOf(host.app).grantPermissions(PERMISSIONS);
        // A stored pairing is what makes the device button, the last-connect label and the divider
        // visible, with the stored device name as the button text.
        host.storePairing("127.0.0.2");
        MainActivity main = started();
        TextView device = main.findViewById(R.id.btn_search);
        assertEquals(View.VISIBLE, device.getVisibility());
        assertEquals("LAPTOP-STANDIN", device.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.last_connect).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.divider).getVisibility());
        device.performClick();
        host.pump();
        // Tapping the device goes straight to SearchActivity, skipping the scanner.
        assertTrue(host.top() instanceof SearchActivity);
        assertNotNull(host.service(NotificationService.class));
    }

    @Test
    public void returningWhileTheServiceRunsAPairingGoesStraightToTheMainScreen() {
        host.storePairing("127.0.0.2");
        host.launch(SearchActivity.class);
        PairedWifiManager.getInstance(host.app).putBooleanPref("PREF_PAIRED_SUCCESS", true);
        // With a pairing stored, a SearchActivity open and PREF_PAIRED_SUCCESS set, a fresh intent
        // for the start screen forwards to SystemInfo instead of showing itself.
        host.startIntent(new Intent(host.app, MainActivity.class));
        host.pump();
        assertTrue(host.top() instanceof SystemInfo);
    }
}

/*
 * Scans a QR code from the camera and turns its space-separated tokens into pairing data: socket
 * server info, a device name, a list of named IP entries and the Wi-Fi MAC, SSID, password and
 * port. onCreate binds the views and overlays, and onResume builds the detector and camera source
 * whenever none exists. The surface callback starts the camera, or asks for camera permission and
 * leaves the start to onRequestPermissionsResult. Detections are posted to the UI thread and
 * parsed there. The first code that parses successfully sets resultHandled, sends an in-package
 * broadcast, stores pairing preferences and opens SearchActivity.
 */
package com.galdador.android.predator.mobile.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.monitor.protocol.AppLogger;
import app.monitor.protocol.PairedWifiManager;

import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.service.MobileService;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScanqrcodeActivity extends Activity {

    /**
     * Request code passed to requestPermissions in surfaceCreated and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    private Context context;

    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private TextView titleText;
    private TextView description1Text;
    private TextView description2Text;
    private Button actionButton;

    private Toast toast;

    private String wifiSsid, wifiPassword, macAddress;
    private String socketServerInfo;
    private String deviceName;
    private String qrCodeText;
    private int port;

    private PairedWifiManager prefs;

    /**
     * Replaced with an empty string at each parsed code before the summary is rebuilt, so this
     * starting text never reaches the log.
     */
    private String resultText = "Result: " + "\n";
    /**
     * Read on the detector's thread and again inside the posted runnable; it is set only after a
     * code parses successfully, and from then on every detection is ignored.
     */
    private boolean resultHandled = false;
    private SurfaceView surfaceView;
    private SurfaceView surfaceViewSmall;
    private SurfaceView surfaceViewTop, surfaceViewBelow;
    private SurfaceView surfaceViewLeft, surfaceViewRight;

    /**
     * Static, so the list outlives a single activity instance. It is cleared at the start of each
     * parse and sent as a Serializable extra in the broadcast.
     */
    private static ArrayList<Map<String, String>> scannedDevices = new ArrayList();

    /**
     * The action button skips scanning and goes straight to SearchActivity. onCreate looks up
     * surfaceView and description2Text again after this call.
     */
    private void bindViews() {
        description2Text = findViewById(R.id.txt_scanqrcode_des2);
        surfaceView = findViewById(R.id.surfaceView);
        actionButton = findViewById(R.id.btnAction);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchActivity();
            }
        });

    }


    /**
     * Called only from onResume when cameraSource is null. It builds a fresh detector and camera
     * source and attaches a new surface callback and result processor to them.
     */
    private void startBarcodeScanner() {
        AppLogger.logDebug("ScanqrcodeActivity",  "Barcode scanner started");
        // Create a BarcodeDetector Builder instance to handle different formats of barcode
        BarcodeDetector.Builder barcodeDetectorBuilder = new BarcodeDetector.Builder(this);
        barcodeDetectorBuilder.setBarcodeFormats(272);
        barcodeDetector = barcodeDetectorBuilder.build();

        // Integrate our barcodeDetector instance into CameraSource so that it receives frames
        CameraSource.Builder cameraBuilder = new CameraSource.Builder(this, barcodeDetector);

        cameraBuilder.setRequestedPreviewSize(1920, 1080);
        cameraBuilder.setAutoFocusEnabled(true);

        cameraSource = cameraBuilder.build();

        // Add the SurfaceView with a listener
        // to receive create/destroy events in order to initialize the CameraSource
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Check and request the permission before opening the camera
                    if (ContextCompat.checkSelfPermission(ScanqrcodeActivity.this, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Starts the preview on the same holder the callback was registered on.
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        // Nothing is started here; if permission is granted, the camera is started
                        // from onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(ScanqrcodeActivity.this,
                                new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                cameraSource.a();
                cameraSource.c();
                // Released with its detector; the next onResume builds a new scanner and callback.
                cameraSource = null;
                // Detaching this callback keeps it from acting on a later surface event after its
                // camera source has been nulled; onResume registers a new one with a new scanner.
                holder.removeCallback(this);
            }
        });

        // Add the BarcodeDetector listener to obtain and handle the Barcode data
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Frames keep arriving after a successful scan, so this early return stops further
                // posts once the result has been handled.
                if (resultHandled)
                    return;

                final SparseArray<Barcode> codes = detections.getDetectedItems();

                // Frames with no detected codes post nothing to the UI thread.
                if (codes.size() != 0) {
                    description2Text.post(new Runnable() {
                        @Override
                        public void run() {
                            // Frames read before the first of these ran may have queued more.
                            if (resultHandled)
                                return;

                            // Only the first detected code is used, even if one frame holds
                            // several.
                            qrCodeText = codes.valueAt(0).e_3;
                            // Splits on runs of whitespace, e.g. "SSI srv dev1" gives ["SSI",
                            // "srv", "dev1"]. Leading whitespace produces an empty first token,
                            // which matches no keyword.
                            String[] values = qrCodeText.split("[ \\s]+");
                            // Everything from the previous attempt is reset so that values from a
                            // failed scan do not carry into the checks below.
                            scannedDevices.clear();
                            macAddress = null;
                            wifiPassword = null;
                            wifiSsid = null;
                            deviceName = null;
                            socketServerInfo = null;
                            port = 0;
                            resultText = "";
                            // Cancels the earlier error toast so repeated failures do not queue
                            // toasts behind each other.
                            if (toast != null)
                                toast.cancel();
                            // The raw code contains the Wi-Fi password, so only its length is logged
                            AppLogger.logDebug("ScanqrcodeActivity",  "QR CODE length: " + qrCodeText.length());

                            for (int i = 0; i < values.length; i++) {
                                // "SSI" must be followed by two tokens: the server info and then
                                // the device name.
                                if (values[i].equals("SSI")) {
                                    socketServerInfo = values[i + 1];
                                    deviceName = values[i + 2];
                                    resultText += ("SocketServerInfo: " + values[i + 1] + "\n");
                                    resultText += ("Devcie Name: " + values[i + 2] + "\n");
                                }

                                if (values[i].equals("IP")) {
                                    String ipPort, ipName;
                                    Map<String, String> item = new HashMap<>();

                                    // The port token is optional; default to 8988
                                    if ((i < (values.length - 3)) && (values[i + 2].equals("port")))
                                        ipPort = values[i + 3];
                                    else
                                        ipPort = "8988";

                                    // Offset from the "IP" token to the address token.
                                    int next = 1;
                                    ipName = values[i -2];
                                    item.put("NAME", values[i -2]);
                                    item.put("NETWORK ID", values[i + next]);
                                    item.put("PORT", ipPort);

                                    scannedDevices.add(item);
                                    resultText += ipName + ": " + values[i + next] + ": " + ipPort + "\n";
                                }

                                if (values[i].equals("MAC")) {
                                    macAddress = values[i + 1];
                                    // Default port for the MAC entry; it changes only when a
                                    // "port" token appears at or after "MAC".
                                    port = 8988;
                                    // ssid, pw and port are searched from the MAC token to the end
                                    // of the text, so a later occurrence overrides an earlier one.
                                    for (int j = i; j < values.length; j++) {
                                        if (values[j].equals("ssid"))
                                            wifiSsid = values[j + 1];
                                        if (values[j].equals("pw"))
                                            wifiPassword = values[j + 1];
                                        if (values[j].equals("pw"))
                                            wifiPassword = values[j + 1];
                                        if (values[j].equals("port"))
                                            port = Integer.parseInt(values[j + 1]);
                                    }
                                    // The password appears only as "***", or as null if it was
                                    // missing, so the logged summary never holds it.
                                    resultText += "MAC: " + macAddress + ",ssid:" + wifiSsid  + ",pw:" + (wifiPassword != null ? "***" : null) +",Port: "+ port + "\n";
                                }
                            }
                            AppLogger.logDebug("ScanqrcodeActivity",  "QR CODE: " + resultText);

                            // Success needs socketServerInfo and at least one of a MAC or an IP
                            // entry. For example, "SSI srv dev1" alone shows the error toast and
                            // leaves resultHandled false, so the next frame is parsed again.
                            if (((macAddress == null) && scannedDevices.isEmpty())
                                    || (socketServerInfo == null)) {
                                toast = Toast.makeText(getApplicationContext(),
                                        context.getResources().getString(R.string.scanqrcode_error),
                                        Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                // Set before the broadcast and navigation so any runnables already
                                // queued from earlier frames return immediately.
                                resultHandled = true;
                                sendWifiConnectBroadcast();
                                openSearchActivity();
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Sends the fields filled in by the parser; setPackage limits delivery to receivers in this
     * app's own package. The pairing preferences are written before the broadcast goes out.
     */
    private void sendWifiConnectBroadcast() {
        //Pack info to Intent and send out broadcast!!
        Intent intent = new Intent();
        intent.setAction("ACTION_COMMAND_UPDATE_QRCODE_DATA");
        intent.setPackage(context.getPackageName());
        intent.putExtra("ACTION_WIFI_CONNECT_EXTRA_SSID" , wifiSsid);
        intent.putExtra("ACTION_WIFI_CONNECT_EXTRA_PWD" ,wifiPassword);
        intent.putExtra("ACTION_WIFI_CONNECT_EXTRA_MAC",  macAddress);
        intent.putExtra("ACTION_WIFI_CONNECT_EXTRA_PORT", port);
        // The ArrayList of HashMaps goes in as a Serializable extra.
        intent.putExtra("ACTION_WIFI_CONNECT_EXTRA_IPLIST",  scannedDevices);


        AppLogger.logDebug("ScanqrcodeActivity", "action: " + "ACTION_COMMAND_UPDATE_QRCODE_DATA");
        // As in the summary, only whether a password is present gets logged.
        AppLogger.logDebug("ScanqrcodeActivity", "ACTION_WIFI_CONNECT_EXTRA_PWD: " + (wifiPassword != null ? "***" : null));
        AppLogger.logDebug("ScanqrcodeActivity", "ACTION_WIFI_CONNECT_EXTRA_MAC: " + macAddress);

        for (Map<String, String> item : scannedDevices) {
            String ipName, ipPort, ip;
            ipName = item.get("NAME");
            ip     = item.get("NETWORK ID");
            ipPort = item.get("PORT");
            AppLogger.logDebug("ScanqrcodeActivity", "ipList:" + ipName + " ,IP : " + ip + " ," + "PORT : " + ipPort);
        }

        prefs.putBooleanPref("PREF_PAIRED_INIT", true);
        prefs.putBooleanPref("PREF_UPDATE_QRCODE", true);
        prefs.putStringPref("PREF_PAIRED_SSID", wifiSsid);
        prefs.putStringPref("PREF_DEVICE_NAME", deviceName);

        context.sendBroadcast(intent);

        AppLogger.logDebug("ScanqrcodeActivity", "sendBroadcast");
    }

    /**
     * Finishing here removes the scanner from the back stack, so pressing back in SearchActivity
     * does not return to it.
     */
    private void openSearchActivity() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Stops MobileService and clears the paired-success flag before the default back behaviour
     * closes the activity.
     */
    @Override
    public void onBackPressed() {
        context.stopService(new Intent(context, MobileService.class));
        prefs.putBooleanPref("PREF_PAIRED_SUCCESS", false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanqrcode);

        context = this;
        prefs = PairedWifiManager.getInstance(this);
        ImageButton closeButton = findViewById(R.id.ibtn_back);
        // Does the same cleanup as back, but then opens MainActivity explicitly instead of relying
        // on the back stack.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.stopService(new Intent(context, MobileService.class));
                prefs.putBooleanPref("PREF_PAIRED_SUCCESS", false);
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        bindViews();
        surfaceView = findViewById(R.id.surfaceView);
        // The camera preview stays below the window, while the small frame and the four border
        // surfaces are drawn above it.
        surfaceView.setZOrderOnTop(false);
        surfaceViewSmall = findViewById(R.id.surfaceViewSmall);
        surfaceViewSmall.setZOrderOnTop(true);
        surfaceViewTop = findViewById(R.id.SurfaceViewTop);
        surfaceViewTop.setZOrderOnTop(true);
        // An alpha of 204 out of 255 makes each border background about 80% opaque, dimming the
        // area around the scan window.
        surfaceViewTop.getBackground().setAlpha(204);
        surfaceViewBelow = findViewById(R.id.SurfaceViewBelow);
        surfaceViewBelow.setZOrderOnTop(true);
        surfaceViewBelow.getBackground().setAlpha(204);
        surfaceViewLeft = findViewById(R.id.surfaceViewLeft);
        surfaceViewLeft.setZOrderOnTop(true);
        surfaceViewLeft.getBackground().setAlpha(204);
        surfaceViewRight = findViewById(R.id.surfaceViewRight);
        surfaceViewRight.setZOrderOnTop(true);
        surfaceViewRight.getBackground().setAlpha(204);

        titleText = findViewById(R.id.txt_titleScanQRcode);
        description1Text = findViewById(R.id.txt_scanqrcode_des1);
        description2Text = findViewById(R.id.txt_scanqrcode_des2);

        // One font loaded from resources is shared by the title and both description texts.
        Typeface predatorTypeface = ResourcesCompat.getFont(context, R.font.predator_regular);
        titleText.setTypeface(predatorTypeface);
        description1Text.setTypeface(predatorTypeface);
        description2Text.setTypeface(predatorTypeface);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera asked for in surfaceCreated starts once it is granted.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && cameraSource != null) {
            try {
                cameraSource.start(surfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * No camera work happens here; the camera source is released through surfaceDestroyed instead.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * On the first resume after onCreate and after any surfaceDestroyed, cameraSource is null and
     * the whole scanner is rebuilt.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Start camera source to scan barcode, unless the one built before is still open
        if (cameraSource == null)
            startBarcodeScanner();

    }
}

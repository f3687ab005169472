/*
 * Runs the start screen: it shows the pairing buttons and a supported-model list, and walks the
 * user through a chain of gates before opening the pairing screens. proceed() is the hub, and each
 * gate (write settings, location services, location and camera permissions) either shows a dialog
 * or calls back into proceed() once it passes. The static flags locationEnabled and
 * locationPermissionGranted record which gates are cleared. Once all pass, it starts
 * NotificationService and opens the QR scanning screen (also starting MobileService) or the search
 * screen, picked by scanQrMode. PairedWifiManager preferences decide the welcome dialog, which
 * buttons show and whether onResume jumps to SystemInfo.
 */
package com.galdador.android.predator.mobile.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.monitor.protocol.AppLogger;
import app.monitor.protocol.PairedWifiManager;
import app.monitor.protocol.ProtocolUtility;
import app.monitor.protocol.TestConfig;

import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.service.MobileService;
import com.galdador.android.predator.mobile.service.NotificationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Static, so a passed gate stays passed for later instances of this activity in the same
     * process, and proceed() skips it.
     */
    private static boolean locationPermissionGranted;
    private static boolean locationEnabled;
    private static boolean devicePaired;
    /**
     * Loaded from PREF_UPDATE_QRCODE, or forced true in test mode; it decides whether the search
     * button, last-connect label and divider are visible.
     */
    private static boolean qrCodeUpdated;
    private static boolean firstLaunch;
    /**
     * Set by whichever pairing button was tapped; proceed() reads it only at the very end to
     * choose the next activity.
     */
    private static boolean scanQrMode;

    /**
     * Filled in onCreate from the default display's metrics, in pixels.
     */
    public static int screenHeight;
    /**
     * Rows for the model list dialog, each keyed MarketingName and ModelName to match the
     * SimpleAdapter mapping; loadSupportedModels rebuilds it.
     */
    private static List<Map<String, String>> supportedModels = new ArrayList<>();
    /**
     * Paired by index with modelNames to form the built-in list; loadSupportedModels indexes
     * modelNames up to marketingNames.length, so both arrays must keep the same length.
     */
    private static final String[] marketingNames = new String[]{
            "Predator Triton 900",
            "Predator Triton 500",
            "Predator Triton 300",
            "Predator Helios 700",
            "Predator Helios 300"};
    private static final String[] modelNames = new String[]{
            "PT917-71",
            "PT515-51",
            "PT315-51",
            "PH717-71",
            "PH315-52, PH317-53"};

    private Button searchButton;
    private Button qrCodeButton;
    private TextView lastConnectView;
    private View dividerView;
    private PairedWifiManager prefs;
    private Context context;
    private Dialog welcomeDialog = null;
    /**
     * Kept so checkWriteSettings can tell whether this dialog is already on screen.
     */
    private AlertDialog writeSettingsDialog;
    /**
     * Used by the rationale dialog after a denial; it asks for the permissions again, and the
     * answer returns through onRequestPermissionsResult.
     */
    private DialogInterface.OnClickListener retryPermissionListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    requestAppPermissions();
                    dialog.cancel();
                }
            };
    /**
     * Stores PREF_PAIRED_INIT as true, which onResume later reads as devicePaired, then runs the
     * gate chain in search mode.
     */
    private View.OnClickListener searchClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    prefs.putBooleanPref("PREF_PAIRED_INIT", true);
                    scanQrMode = false;
                    proceed();
                }
            };
    /**
     * Stores PREF_PAIRED_INIT as false, so onResume will not jump to SystemInfo for this pairing,
     * then runs the gate chain in QR mode.
     */
    private View.OnClickListener qrCodeClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    prefs.putBooleanPref("PREF_PAIRED_INIT", false);
                    scanQrMode = true;
                    proceed();
                }
            };

    /**
     * Reads supported_model.json from the app files dir into one string; a missing file or read
     * error is printed, and the text read before the failure is returned.
     */
    private String readSupportedModelFile() {
        StringBuffer strBuffer = new StringBuffer("");
        try {
            // getName() reduces the full path back to the bare file name, which is the form
            // openFileInput takes.
            FileInputStream fin = openFileInput(new File(context.getFilesDir(), "supported_model.json").getName());
            // Decoded as one stream, so a character split between two reads stays whole
            InputStreamReader reader = new InputStreamReader(fin);
            char[] buffer = new char[1024];
            int length = 0;
            while ((length = reader.read(buffer)) != -1) {
                strBuffer.append(buffer, 0, length);
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strBuffer.toString();
    }

    /**
     * Shows the write-settings dialog only when the app can't change system settings and the SDK
     * level is 23 or lower; it never stops proceed(), which goes on to the next gate either way.
     */
    private void checkWriteSettings() {
        // A gate that passes re-enters proceed() while the dialog is still up; it is shown once.
        if (!Settings.System.canWrite(this) && (writeSettingsDialog == null || !writeSettingsDialog.isShowing())) {
            if (Build.VERSION.SDK_INT <= 23) {
                AppLogger.logDebug("MainActivity",
                        "SDK_INT: " +
                        Build.VERSION.SDK_INT +
                        " ,System.canWrite: " +
                        !Settings.System.canWrite(this));
                showWriteSettingsDialog();
            }
        }
    }

    /**
     * Builds a non-cancelable dialog from the alart_dialog layout with a custom bold title and one
     * positive button, shows it, then styles that button; the shown dialog is returned so callers
     * can track it.
     */
    private AlertDialog showAlertDialog(
            int title,
            int msg,
            int btnText,
            DialogInterface.OnClickListener listener) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.alart_dialog, null);

        new TextView(this);
        TextView titleView = new TextView(this);
        titleView.setTextColor(Color.parseColor("#323232"));
        titleView.setTextSize(20);
        titleView.setTypeface(ResourcesCompat.getFont(context, R.font.predator_bold));
        titleView.setPadding(
                view.getPaddingLeft(),
                view.getPaddingTop(),
                0, 0);
        titleView.setText(title);

        TextView pView = view.findViewById(R.id.image_alert_dialog_message);
        pView.setText(msg);
        pView.setTypeface(ResourcesCompat.getFont(context, R.font.predator_regular));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        // Back and outside touches don't close the dialog, so the positive button is the only way
        // out.
        builder.setCancelable(false);
        builder.setCustomTitle(titleView);
        builder.setPositiveButton(btnText, listener);

// Create the AlertDialog
        AlertDialog dialog = builder.create();
        // The positive button is styled only after show(), because the dialog creates its button
        // views when it is first shown.
        dialog.show();

        Typeface mediumTypeface = ResourcesCompat.getFont(context, R.font.predator_regular);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#008ca0"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(mediumTypeface);
        return dialog;
    }

    /**
     * Sends the user to the system location settings; the gate is checked again the next time
     * proceed() runs.
     */
    private void showLocationDialog() {
        showAlertDialog(
                R.string.enable_location_title,
                R.string.enable_location_msg,
                R.string.enable_location_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                        dialog.cancel();
                    }
                });
    }

    private void showWriteSettingsDialog() {
        writeSettingsDialog = showAlertDialog(
                R.string.no_permission_title,
                R.string.main_dialog_goto_write_setting,
                R.string.no_permission_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings screen directly on this app's
                        // own entry.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
    }

    /**
     * Reuses the alert layout with its message hidden and its list shown, filled from
     * loadSupportedModels; the key and id arrays put MarketingName into each row's title and
     * ModelName into its desc.
     */
    private void showSupportedModels() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.alart_dialog, null);

        TextView titleView = new TextView(this);
        titleView.setTextColor(Color.parseColor("#202020"));
        titleView.setTextSize(20);
        titleView.setTypeface(ResourcesCompat.getFont(context, R.font.predator_bold));
        titleView.setPadding(
                view.getPaddingLeft(),
                view.getPaddingTop(),
                0, 0);
        titleView.setText(R.string.main_support);

        TextView pView = view.findViewById(R.id.image_alert_dialog_message);
        pView.setVisibility(View.GONE);

        ListView listView = view.findViewById(R.id.listView);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(new SimpleAdapter(this,
                loadSupportedModels(),
                R.layout.list_item_model_name,
                new String[]{"MarketingName", "ModelName"},
                new int[]{R.id.title, R.id.desc}));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setCustomTitle(titleView);
        builder.setPositiveButton(R.string.connect_fail_btn_close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

// Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();

        Typeface mediumTypeface = ResourcesCompat.getFont(context, R.font.predator_regular);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#00aec7"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(mediumTypeface);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(14);
    }

    /**
     * Shown only while PREF_FIRSTLAUNCH is true, which is also the default when it is unset;
     * tapping the button stores false so the dialog doesn't appear again.
     */
    private void showWelcomeDialog() {

        firstLaunch = prefs.getBooleanPref("PREF_FIRSTLAUNCH", true);
        if (firstLaunch == false)
            return;

        welcomeDialog = new Dialog(this, R.style.WelcomeDialog);
        welcomeDialog.setContentView(R.layout.welcome_dialog);
        welcomeDialog.setCancelable(false);

        Typeface mediumTypeface = ResourcesCompat.getFont(context, R.font.predator_regular);
        Typeface regularTypeface = ResourcesCompat.getFont(context, R.font.predator_bold);

        TextView title = welcomeDialog.findViewById(R.id.title);
        title.setTypeface(regularTypeface);
        TextView msg1 = welcomeDialog.findViewById(R.id.welcome_msg1);
        msg1.setTypeface(mediumTypeface);
        TextView msg2 = welcomeDialog.findViewById(R.id.welcome_msg2);
        msg2.setTypeface(mediumTypeface);
        Button btnOk = welcomeDialog.findViewById(R.id.btn_gotit);
        btnOk.setTypeface(mediumTypeface);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                prefs.putBooleanPref("PREF_FIRSTLAUNCH", false);
                welcomeDialog.dismiss();
            }
        });
        // Consumes every key, back included, so the dialog can be closed only with its button.
        welcomeDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return true; // pretend we've processed it
            }
        });
        welcomeDialog.show();
    }

    /**
     * Starting a service that already runs delivers another start request to that instance instead
     * of creating a second one.
     */
    private void startMobileService() {
        Intent service = new Intent();
        service.setClass(context, MobileService.class);
        startService(service);
    }

    private void startNotificationService() {
        Intent service = new Intent();
        service.setClass(context, NotificationService.class);
        startService(service);
    }

    /**
     * Used after the user refused permissions without further prompts; the app details page in
     * system settings is then the only place to grant them, and the package URI opens it.
     */
    private void showPermissionSettingsDialog() {
        showAlertDialog(
                R.string.no_permission_title,
                R.string.no_permission_msg,
                R.string.no_permission_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
    }

    /**
     * The fonts are crossed with the names: mediumTypeface holds the regular font and
     * regularTypeface the bold one, so step headings get bold and their descriptions regular. It
     * needs the buttons that onCreate looks up first.
     */
    private void applyTypefaces() {
        Typeface mediumTypeface = ResourcesCompat.getFont(context, R.font.predator_regular);
        Typeface regularTypeface = ResourcesCompat.getFont(context, R.font.predator_bold);

        TextView title = findViewById(R.id.title);
        title.setTypeface(mediumTypeface);

        TextView step1 = findViewById(R.id.step1);
        step1.setTypeface(regularTypeface);
        TextView step1Des = findViewById(R.id.step1_des);
        step1Des.setTypeface(mediumTypeface);

        TextView step2 = findViewById(R.id.step2);
        step2.setTypeface(regularTypeface);
        TextView step2Des = findViewById(R.id.step2_des);
        step2Des.setTypeface(mediumTypeface);

        TextView step3 = findViewById(R.id.step3);
        step3.setTypeface(regularTypeface);
        TextView step3Des = findViewById(R.id.step3_des);
        step3Des.setTypeface(mediumTypeface);

        TextView lastConn = findViewById(R.id.last_connect);
        lastConn.setTypeface(mediumTypeface);

        qrCodeButton.setTypeface(mediumTypeface);
        searchButton.setTypeface(mediumTypeface);
    }

    /**
     * Re-reads the pairing prefs into the static flags and updates the labels; the search button
     * shows the last device name from PREF_DEVICE_NAME.
     */
    private void refreshViews() {
        // load pref setting
        devicePaired = prefs.getBooleanPref("PREF_PAIRED_INIT", false);
        qrCodeUpdated = prefs.getBooleanPref("PREF_UPDATE_QRCODE", false);
        firstLaunch = prefs.getBooleanPref("PREF_FIRSTLAUNCH", true);
        String deviceName = prefs.getStringPref("PREF_DEVICE_NAME", "");
        searchButton.setText(deviceName);

        TextView version = findViewById(R.id.version);
        version.setText("v " + getVersionName());

        TextView support = findViewById(R.id.supported);
        String html = getResources().getString(R.string.main_support);
        SpannableString spannableString = new SpannableString(html);
        // The underline spans the whole string, from index 0 to its length.
        spannableString.setSpan(new UnderlineSpan(), 0, html.length(), 0);
        support.setText(spannableString);
        support.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The download runs on its own thread, so the dialog opened right after reads
                // whatever file an earlier download left, or the built-in list.
                downloadSupportedModels();
                showSupportedModels();
            }
        });

        if (TestConfig.isTestMode()) {
            qrCodeUpdated = true;
            searchButton.setText(TestConfig.testLinkLabel);
        }

        if (qrCodeUpdated == false) {
            searchButton.setVisibility(View.GONE);
            lastConnectView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else {
            searchButton.setVisibility(View.VISIBLE);
            lastConnectView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled; then the gate
     * is marked passed and proceed() is entered again, otherwise the location dialog appears. The
     * return value is always true.
     */
    private boolean checkLocationEnabled() {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);

        // A provider lookup that throws is treated as disabled.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            AppLogger.logError("MainActivity", "gps_enabled = " + gps_enabled);
            AppLogger.logError("MainActivity", "network_enabled = " + network_enabled);
            showLocationDialog();
        } else {
            locationEnabled = true;
            proceed();
        }
        return true;
    }

    /**
     * Asks for coarse location and camera together whenever either is missing, and the answer
     * comes back in onRequestPermissionsResult; when both are already granted, the gate is marked
     * passed and proceed() is entered directly.
     */
    private void requestAppPermissions() {
        // request permissions
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA}, 0x44B);
        } else if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true;
            proceed();
        }
    }

    /**
     * Fetches the model list on a new thread and writes supported_model.json only on HTTP 200. The
     * whole body is read before the file is opened, so a failed request or read leaves any earlier
     * file in place.
     */
    private void downloadSupportedModels() {
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // the setting monitor.models.url points the download elsewhere
                    URL url = new URL(System.getProperty("monitor.models.url",
                            "https://downloads.example/supportfiles/files/support/sourcefile/Mobile_Support_Model.txt"));
                    connection = (HttpURLConnection) url.openConnection();
                    if (connection.getResponseCode() == 200) {
// read stream from data file stream
                        InputStreamReader inputStreamReader =
                                new InputStreamReader(connection.getInputStream(), "utf-8");
                        int value = 0;
                        String data = "";
                        // Decodes UTF-8 one char at a time and appends each one to the String.
                        while ((value = inputStreamReader.read()) != -1) {
                            data += (char) value;
                        }
                        inputStreamReader.close();
                        connection.disconnect();

// save file to app files dir
                        FileOutputStream fos =
                                context.openFileOutput("supported_model.json",
                                        Context.MODE_PRIVATE);
                        // Writes with the platform default charset, which is UTF-8 on Android and
                        // matches how readSupportedModelFile decodes the file.
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                        outputStreamWriter.write(data);
                        outputStreamWriter.close();
                    }
                } catch (UnsupportedEncodingException ue) {
                    ue.printStackTrace();
                } catch (MalformedURLException me) {
                    me.printStackTrace();
                } catch (IOException ie) {
                    ie.printStackTrace();
                } finally {
                    // also when the answer is not 200 or reading fails
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();

    }

    /**
     * Stores the default display's height in pixels and also returns it; onCreate assigns the
     * result to screenHeight again.
     */
    private int readScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return screenHeight = displayMetrics.heightPixels;
    }

    /**
     * Parses the downloaded file when it exists; without a file, the list from the previous call
     * is kept.
     */
    private List<Map<String, String>> loadSupportedModels() {
        File file = new File(context.getFilesDir(), "supported_model.json");
        if (file.exists()) {
            String json = readSupportedModelFile();
            supportedModels = parseSupportedModels(json);
        }

        // Fewer than two parsed models falls back to the built-in five; for example, a file
        // listing one model, or one that fails to parse, gives the built-in list.
        if (supportedModels.size() < 2) {
            supportedModels.clear();
            for (int index = 0; index < marketingNames.length; index++) {
                Map<String, String> item = new HashMap<>();
                item.put("MarketingName", marketingNames[index]);
                item.put("ModelName", modelNames[index]);
                supportedModels.add(item);
            }
        }
        return supportedModels;
    }

    /**
     * Compares the class name against each service that ActivityManager.getRunningServices
     * reports; on newer platform levels that call reports only the caller's own services.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A gate that isn't cleared runs its check and returns; the check enters proceed() again once
     * it passes, so one full run passes through here several times.
     */
    public void proceed() {
        checkWriteSettings();

        // checkLocationEnabled either shows the location dialog or sets locationEnabled and calls
        // proceed() again.
        if (!locationEnabled) {
            checkLocationEnabled();
            return;
        }

        if (!locationPermissionGranted) {
            requestAppPermissions();
            locationPermissionGranted = false;
            return;
        }

        // reset the fan counts of the last device info
        ProtocolUtility.resetFanCounts();

        // start notification service
        startNotificationService();

        Intent intent = new Intent();
        // Only the QR path starts MobileService here; the search path opens SearchActivity without
        // it.
        if (scanQrMode) {
            startMobileService();
            intent.setClass(this, ScanqrcodeActivity.class);
        } else
            intent.setClass(this, SearchActivity.class);

        startActivity(intent);
    }

    /**
     * Expects an object whose Android member maps the first character of the version name to an
     * array of entries, each with a MarketingName string and a ModelName array. For version 2.1.0
     * the key is "2", and a ModelName array ["A","B"] becomes "A, B". A JSON error stops parsing
     * and returns the entries read so far.
     */
    public List<Map<String, String>> parseSupportedModels(String response) {
        List<Map<String, String>> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            jsonObject = jsonObject.getJSONObject("Android");
            String versionName = getVersionName().substring(0, 1);
            AppLogger.logError("MainActivity", "Version: " + versionName);

            JSONArray jsonArray = jsonObject.getJSONArray(versionName);
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject object = jsonArray.getJSONObject(index);
                String name = object.getString("MarketingName");
                AppLogger.logError("MainActivity", "MarketingName: " + name);

                Map<String, String> item = new HashMap<>();
                item.put("MarketingName", name);
                String ModelNames = "";
                JSONArray modelsJsonArray = object.getJSONArray("ModelName");
                for (int count = 0; count < modelsJsonArray.length(); count++) {
                    if (count != 0)
                        ModelNames += ", ";
                    ModelNames += modelsJsonArray.getString(count);
                }
                AppLogger.logError("MainActivity", "ModelName: " + ModelNames);
                item.put("ModelName", ModelNames);

                list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logDebug("MainActivity", "onCreate");
        context = this;
        setContentView(R.layout.activity_main);

        // permitAll lifts StrictMode checks on the main thread, so disk and network calls made
        // from it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        prefs = PairedWifiManager.getInstance(this);
        dividerView = findViewById(R.id.divider);
        lastConnectView = findViewById(R.id.last_connect);
        searchButton = (Button) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(searchClickListener);
        qrCodeButton = (Button) findViewById(R.id.btn_qrcode);
        qrCodeButton.setOnClickListener(qrCodeClickListener);

        prefs.putBooleanPref("PREF_SYSINFO", false);

        // Has to run before the welcome check below, because it loads firstLaunch and devicePaired
        // from prefs.
        refreshViews();
        // Runs after the button lookups above, since it styles both buttons.
        applyTypefaces();

        screenHeight = readScreenHeight();
        if (firstLaunch && !devicePaired) {
            showWelcomeDialog();
        }
    }

    /**
     * An empty result means the request was interrupted, so it asks again; if every permission is
     * granted, the gate passes and proceed() runs. Otherwise the dialog text depends on which
     * permissions the platform says still merit an explanation, and the retry button asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        boolean hasPermissionError = false;
        boolean shouldShowRationale = false;
        boolean hasPermissionResult = false;

        for (int index = 0; index < grantResults.length; ++index) {
            hasPermissionResult = true;
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                hasPermissionError = true;
                // A denied permission with no rationale means the user chose not to be asked
                // again; this later leads to the settings dialog instead of another request.
                if (!shouldShowRequestPermissionRationale(permissions[index])) {
                    shouldShowRationale = true;
                }
            }
        }

        if (hasPermissionResult == false) {
            requestAppPermissions();
            return;
        }

        if (hasPermissionError == false) {
            locationPermissionGranted = true;
            proceed();
        } else {
            int permissionChoice = 0;
            int permissionGuide = 0;
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                permissionChoice = R.string.why_permission_title;
                permissionGuide = R.string.why_permission_msg;
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    permissionChoice = R.string.why_location_title;
                    permissionGuide = R.string.why_location_msg;
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    permissionChoice = R.string.why_camera_title;
                    permissionGuide = R.string.why_camera_msg;
                } else {
                    // Neither permission gets a rationale here, so asking again would show no
                    // prompt; only the settings page can grant them.
                    if (shouldShowRationale) {
                        showPermissionSettingsDialog();
                    }
                    return;
                }
            }

            showAlertDialog(permissionChoice,
                    permissionGuide,
                    R.string.welcome_btn_ok,
                    retryPermissionListener);
        }
    }

    /**
     * Jumps straight to SystemInfo and finishes when MobileService is running, PREF_PAIRED_INIT is
     * set and PREF_PAIRED_SUCCESS is true. Otherwise PREF_PAIRED_SUCCESS is cleared, so an old
     * success can't trigger the jump on a later resume.
     */
    @Override
    protected void onResume() {
        AppLogger.logDebug("MainActivity", "onResume");

        devicePaired = prefs.getBooleanPref("PREF_PAIRED_INIT", false);
        boolean bConnectSuccess =
                prefs.getBooleanPref("PREF_PAIRED_SUCCESS", false);
        AppLogger.logDebug("MainActivity", "mConnectData: " +
                devicePaired + " ,bConnectSuccess: " + bConnectSuccess);
        if (isServiceRunning(MobileService.class) && devicePaired && bConnectSuccess) {
            AppLogger.logDebug("MainActivity", "Service is Running. start sysinfo");
            Intent intent = new Intent();
            intent.setClass(this, SystemInfo.class);
            startActivity(intent);
            finish();
        } else {
            prefs.putBooleanPref("PREF_PAIRED_SUCCESS", false);
        }

        refreshViews();
        // Each resume starts a fresh background download, so the model list is usually current by
        // the time the user opens it.
        downloadSupportedModels();

        super.onResume();
    }

    /**
     * Returns the versionName from this package's PackageInfo; if the lookup fails, the exception
     * is printed and the initial value is returned.
     */
    public String getVersionName() {
        PackageManager packageManager = context.getPackageManager();

        // getPackageName() is the Context's package name
        String packageName = context.getPackageName();
        String version = "";
        try {
            version = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }
}

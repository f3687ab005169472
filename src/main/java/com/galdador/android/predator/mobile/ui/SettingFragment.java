/*
 * Settings tab shown inside SystemInfo. It toggles the incoming-call notification flag, shows the
 * stored PC name and temperature unit, opens the unit picker and disconnects. onCreateView reads
 * each control's starting state from the PairedWifiManager preferences, and changes are written
 * back there, so they persist across launches. The static fields pcNameView, temperatureUnitView
 * and incomingCallNotify are shared with other classes: UnitoftemperatureActivity writes the unit
 * label directly, and onDestroyView nulls the views. Disconnect ends the service and the pairing,
 * returns to MainActivity and finishes the hosting activity.
 */
package com.galdador.android.predator.mobile.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import app.monitor.protocol.AppLogger;
import app.monitor.protocol.BackHandlingFragment;
import app.monitor.protocol.PairedWifiManager;

import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.service.MobileService;

public class SettingFragment extends BackHandlingFragment {

    private Context context;
    /**
     * Static so other classes can update the PC name label without holding this fragment; it is
     * null between onDestroyView and the next onCreateView.
     */
    public static TextView pcNameView;

    /**
     * Mirrors the stored PREF_INCOMINGCALL_NOTIFY_SWITCH value, refreshed when the view is built
     * and on each switch change, so other code can read the flag without going through the
     * preferences.
     */
    public static boolean incomingCallNotify = false;
    private Switch notifySwitch;
    private Button disconnectButton;
    private TextView unitOfTemperatureView;
    public static TextView temperatureUnitView;
    private static PairedWifiManager prefs;
    /**
     * onRequestPermissionsResult compares this with 1; when it is 1 after a grant, the switch
     * click is replayed.
     */
    public static int pendingPermissionAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_settings, container, false);

        // The listeners use the application context to stop the service and build intents, and it
        // outlives the hosting activity.
        context = getActivity().getApplicationContext();

        prefs = PairedWifiManager.getInstance(context);

        disconnectButton = view.findViewById(R.id.btn_disconnect);
        disconnectButton.setOnClickListener(disconnectListener);

        notifySwitch = view.findViewById(R.id.switch_IncomingCallNotify);
        // An unset preference counts as off.
        incomingCallNotify = prefs.getBooleanPref("PREF_INCOMINGCALL_NOTIFY_SWITCH", false);
        notifySwitch.setChecked(incomingCallNotify);
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.putBooleanPref("PREF_INCOMINGCALL_NOTIFY_SWITCH", isChecked);
                // The stored value is read back right after writing, so the static flag matches
                // what was persisted.
                incomingCallNotify = prefs.getBooleanPref("PREF_INCOMINGCALL_NOTIFY_SWITCH",false);
            }
        });
        Typeface tf = ResourcesCompat.getFont(context, R.font.predator_regular);
        notifySwitch.setTypeface(tf);

        disconnectButton = view.findViewById(R.id.btn_disconnect);
        disconnectButton.setOnClickListener(disconnectListener);
        pcNameView = view.findViewById(R.id.textView_setting_PC_name);
        // Falls back to "NONAME" when no device name was ever stored.
        String text = prefs.getStringPref("PREF_DEVICE_NAME", "NONAME");
        pcNameView.setText(text);

        unitOfTemperatureView = view.findViewById(R.id.misc_unitoftemperature);
        unitOfTemperatureView.setOnClickListener(unitOfTemperatureListener);
        temperatureUnitView = view.findViewById(R.id.textView_C_F);
        // The unit defaults to Celsius when the preference is unset; UnitoftemperatureActivity
        // keeps this label current while the view exists.
        if (prefs.getBooleanPref("isUnitoftemperature_Celsius", true) == true)
            temperatureUnitView.setText("\u00baC");
        else
            temperatureUnitView.setText("\u00baF");
        return view;
    }

    @Override
    public void onDestroyView() {
        // The static views are let go with this view, unless a newer one already holds them.
        if (getView().findViewById(R.id.textView_C_F) == temperatureUnitView) {
            pcNameView = null;
            temperatureUnitView = null;
        }
        super.onDestroyView();
    }

    private View.OnClickListener disconnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = "SettingFragment";
            AppLogger.logDebug(tag, "Manual Disconnect!");
            disconnectButton.setBackgroundColor(38056);
            // The service is stopped and the paired flag cleared before MainActivity starts, so
            // that screen sees the device as unpaired. Finishing the host then runs
            // SystemInfo.onDestroy, which stops the service and clears the flag again, but does
            // not open MainActivity a second time because shouldGoToMain stays false.
            context.stopService(new Intent(context, MobileService.class));
            prefs.putBooleanPref("PREF_PAIRED_SUCCESS", false);
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    };

    private View.OnClickListener unitOfTemperatureListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            AppLogger.logDebug("SettingFragment", "mUnitoftemperatureOnClickListener");
            Intent intent = new Intent(context, UnitoftemperatureActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Sends the user to the launcher without finishing anything, so this activity stays in its
     * task.
     */
    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean handleBackPressed() {
        goHome();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1011:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingPermissionAction == 1) {
                        // performClick toggles the switch and fires its listener, so the new state
                        // is stored as if the user had tapped it.
                        notifySwitch.performClick();
                    }
                } else {
                    // Android returns false here when the user has refused with "don't ask again",
                    // and then the no-permission toast is shown; a true result shows nothing.
                    final boolean readSMSPermission = shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS);

                    if (!readSMSPermission) {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.no_permission_title),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}

/*
 * Temperature-unit picker. Tapping Celsius or Fahrenheit moves the check mark, stores the choice
 * as the boolean preference isUnitoftemperature_Celsius and, while SettingFragment's view exists,
 * updates its unit label at once. onCreate shows the stored choice, Celsius when nothing is
 * stored, and writes it back. The back button reopens SystemInfo and closes this screen.
 */
package com.galdador.android.predator.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.monitor.protocol.AppLogger;
import app.monitor.protocol.PairedWifiManager;

import com.galdador.android.predator.mobile.R;

public class UnitoftemperatureActivity extends Activity {

    /**
     * Static and shared across instances; set in onCreate and nulled in onDestroy.
     */
    public static TextView titleView;
    public static TextView celsiusView;
    public static TextView fahrenheitView;

    public static ImageView celsiusCheckView;
    public static ImageView fahrenheitCheckView;

    private static PairedWifiManager prefs;

    ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unitoftemperature);

        // prefs is static too and is replaced on each creation.
        prefs = PairedWifiManager.getInstance(this);

        titleView = findViewById(R.id.textView_title_unitoftemperature);
        backButton = findViewById(R.id.unitoftemperature_ibtn_back);
        backButton.setOnClickListener(backListener);

        celsiusView = findViewById(R.id.textView_temperature_C);
        celsiusView.setOnClickListener(celsiusListener);

        fahrenheitView = findViewById(R.id.textView_temperature_F);
        fahrenheitView.setOnClickListener(fahrenheitListener);

        Typeface tf = ResourcesCompat.getFont(this, R.font.predator_regular);
        titleView.setTypeface(tf);
        celsiusView.setTypeface(tf);
        fahrenheitView.setTypeface(tf);

        celsiusCheckView = findViewById(R.id.imageView_temperature_C_ok);
        fahrenheitCheckView = findViewById(R.id.imageView_temperature_F_ok);

        if (prefs.getBooleanPref("isUnitoftemperature_Celsius", true) == true)
        {
            celsiusCheckView.setImageResource(R.drawable.ic_ok);
            fahrenheitCheckView.setImageResource(0); //clear

            // Writing back the value just read makes the key explicit, so after the first visit it
            // is stored even if the user picks nothing.
            prefs.putBooleanPref("isUnitoftemperature_Celsius", true);
        }
        else
        {
            celsiusCheckView.setImageResource(0); //clear
            fahrenheitCheckView.setImageResource(R.drawable.ic_ok);

            prefs.putBooleanPref("isUnitoftemperature_Celsius", false);
        }
    }

    @Override
    protected void onDestroy() {
        // The static views would otherwise keep this screen alive after it closes
        titleView = celsiusView = fahrenheitView = null;
        celsiusCheckView = fahrenheitCheckView = null;
        super.onDestroy();
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            // Back starts SystemInfo explicitly before finishing, rather than only finishing.
            Intent intent = new Intent(UnitoftemperatureActivity.this, SystemInfo.class);
            startActivity(intent);
            finish();
        }
    };

    private View.OnClickListener celsiusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            // Looked up again from this activity's own layout, so the check marks change on this
            // screen even if another instance replaced the static fields.
            celsiusCheckView = findViewById(R.id.imageView_temperature_C_ok);
            fahrenheitCheckView = findViewById(R.id.imageView_temperature_F_ok);

            celsiusCheckView.setImageResource(R.drawable.ic_ok);
            fahrenheitCheckView.setImageResource(0); //clear

            prefs.putBooleanPref("isUnitoftemperature_Celsius", true);

            // Writes straight into SettingFragment's static label while its view exists; a new one
            // reads the stored unit.
            if (SettingFragment.temperatureUnitView != null)
                SettingFragment.temperatureUnitView.setText("\u00baC");

            // Read back with Celsius as the default, so the log shows what was stored.
            AppLogger.logDebug("UnitoftemperatureActivity", "dev-isUnitoftemperature_Celsius="
                    + String.valueOf(prefs.getBooleanPref("isUnitoftemperature_Celsius", true)));
        }
    };

    private View.OnClickListener fahrenheitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            celsiusCheckView = findViewById(R.id.imageView_temperature_C_ok);
            fahrenheitCheckView = findViewById(R.id.imageView_temperature_F_ok);

            celsiusCheckView.setImageResource(0);//clear
            fahrenheitCheckView.setImageResource(R.drawable.ic_ok);

            // Mirrors the Celsius listener with the choice reversed.
            prefs.putBooleanPref("isUnitoftemperature_Celsius", false);

            if (SettingFragment.temperatureUnitView != null)
                SettingFragment.temperatureUnitView.setText("\u00baF");

            AppLogger.logDebug("UnitoftemperatureActivity", "dev-isUnitoftemperature_Celsius="
                    + String.valueOf(prefs.getBooleanPref("isUnitoftemperature_Celsius", true)));
        }
    };

}

/*
 * Shows one sub page of tuning options as a checkable list and keeps it in step with the option
 * lists that ProtocolUtility holds. onCreate reads the POSITION and TITLE extras, lets setupTitle
 * choose the starting options and TuningFragment.tuningIndex, binds a TuningListAdapter over
 * items, then starts refreshRunnable. refreshRunnable runs refreshList on the UI thread every
 * refreshDelay milliseconds: the first round builds the rows, and each later round only moves the
 * check mark. Slot 0 of every options array is the current value and slots 1 onward are the
 * choices, so list row p is option p + 1. A tap stores the raw option name as UTF-16LE bytes in
 * selectedBytes and sets ProtocolUtility.PAGE_TUNING; a broadcast receiver handles disconnect and
 * reconnect state.
 */
package com.galdador.android.predator.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.monitor.protocol.AppLogger;
import app.monitor.protocol.Packet;
import app.monitor.protocol.PairedWifiManager;
import app.monitor.protocol.ProtocolUtility;
import app.monitor.protocol.TestConfig;
import app.monitor.protocol.TuningListAdapter;

import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.service.MobileService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Sub_TuningActivity extends Activity implements AdapterView.OnItemClickListener{

    TuningListAdapter adapter;
    ImageButton backButton;
    Typeface typeface;
    ListView listView;
    Intent intent = new Intent();
    ArrayList<String> optionNames = new ArrayList<>();
    /**
     * Static, so it is shared by every instance; the back button resets it to 0, and
     * getDefaultOptions reads it only in test mode.
     */
    private static int position;
    private Context context;
    private Dialog connectingDialog = null;
    private static PairedWifiManager prefs;
    /**
     * Milliseconds between refresh rounds; 200 gives about five list refreshes per second.
     */
    public static int refreshDelay = 200;
    // Current packet options
    public static String[] currentOptions = {""};
    /**
     * Single-entry starting arrays that setupTitle picks from; refreshList replaces currentOptions
     * once a sub page list arrives.
     */
    public static String[] defaultOptions = {"Default"};
    public static String[] hotkeyOptions = {"None"};
    public static String[] lightingOptions = {"None"};
    public static final String[] cpuOcOptions = {"None"};
    public static final String[] gpuOcOptions = {"None"};
    public static final String[] trueHarmonyOptions = {"None"};

    /**
     * True while the current value is Disable_OC, which also disables the list view.
     */
    public static boolean ocDisabled;
    /**
     * Set by the reconnect broadcast and cleared on reconnect success; onItemClick shows the
     * connecting dialog only while it is true.
     */
    public static boolean reconnecting;
    /**
     * Icon resource per row, or 0 for no icon; the first fill indexes it by option index and later
     * rounds by row index.
     */
    public static final int[] checkIcons = new int[128];
    public static byte[] selectedBytes = new byte[82];
    /**
     * Rows shown by the adapter; an empty list is what makes refreshList do a first fill.
     */
    List<Packet> items;

    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread's
     * looper; it is used only to post and remove refreshRunnable.
     */
    Handler handler = new Handler(){

        public void handleMessage(Message msg) {

        }
    };

    /**
     * The thread started in onCreate runs this once, which hands the work to the UI thread; from
     * then on the handler reposts it, so refreshList never runs off the UI thread.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Updated List depends on round of runnable
                    refreshList();
                    adapter.notifyDataSetChanged();
                    // Reschedules itself, so the loop runs until stopRefresh removes the pending
                    // post in onDestroy.
                    handler.postDelayed(refreshRunnable, refreshDelay);
                }
            });
        }
    };

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // UI_UPDATE_RECONNECTING is also registered but has no case here, so it is received
            // and ignored.
            switch (intent.getAction()) {
                case "UI_UPDATE_DISCONNECT":
                    finish();
                    break;
                case "ACTION_COMMAND_RECONNECT":
                    reconnecting = true;
                    break;
                case "UI_UPDATE_RECONNECTING_SUCCESS":
                    dismissConnectingDialog();
                    reconnecting = false;
                    break;
            }
        }
    };

    private void dismissConnectingDialog() {
        if (connectingDialog != null) {
            if (connectingDialog.isShowing())
                connectingDialog.dismiss();
        }
    }

    private void registerConnectionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("UI_UPDATE_DISCONNECT");
        filter.addAction("UI_UPDATE_RECONNECTING");
        filter.addAction("ACTION_COMMAND_RECONNECT");
        filter.addAction("UI_UPDATE_RECONNECTING_SUCCESS");
        ContextCompat.registerReceiver(this, connectionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Builds the dialog once and reuses it; a later call returns at once if it is already showing,
     * and otherwise shows it again.
     */
    private void showConnectingDialog() {
        if (connectingDialog == null) {
            connectingDialog = new Dialog(Sub_TuningActivity.this, R.style.WelcomeDialog);
            connectingDialog.setContentView(R.layout.reconnect_dialog);
            connectingDialog.setCancelable(false);
            Typeface pr_regular = ResourcesCompat.getFont(Sub_TuningActivity.this, R.font.predator_regular);
            TextView txt_connecting = (TextView) connectingDialog.findViewById(R.id.connecting);
            String device_name = Sub_TuningActivity.prefs.getStringPref("PREF_DEVICE_NAME", "");
            String connecting = txt_connecting.getResources().getString(R.string.connecting);
            txt_connecting.setTypeface(pr_regular);
            // The connecting string carries a % placeholder that is replaced with the paired
            // device name from prefs, or with an empty string if none is stored.
            txt_connecting.setText(connecting.replace("%", device_name));
            connectingDialog.setOnKeyListener(new Dialog.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(home);
                    }
                    // Consumes every key, so the dialog can only be left through the home screen
                    // or the cancel button.
                    return true;
                }
            });
            Button btn_cancel = (Button) connectingDialog.findViewById(R.id.btn_cancel);
            btn_cancel.setTypeface(pr_regular);
            btn_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancelling stops MobileService and clears the paired flag before closing
                    // this screen.
                    context.stopService(new Intent(context, MobileService.class));
                    Sub_TuningActivity.prefs.putBooleanPref("PREF_PAIRED_SUCCESS", false);
                    connectingDialog.dismiss();
                    finish();
                }
            });
        } else if (connectingDialog.isShowing()) {
            return;
        }

        connectingDialog.show();
    }

    /**
     * Keeps the raw names in optionNames for sending and overwrites the array in place with
     * localized text for display, so both lists share one index order.
     */
    private void prepareOptions(String[] options) {
        optionNames.clear();
        for (int i = 0; i < options.length; i++) {
            optionNames.add(options[i]);
            options[i] = adapter.localizeValue(options[i]);
        }
    }

    /**
     * Used only in test mode; position 4 gives "None" as the current value and eight choices, and
     * position 5 gives just {"Default"}, which has no slot 1 and so builds no rows.
     */
    private String[] getDefaultOptions() {
        if (position == 2 ||
                position == 1 ||
                position == 3 ||
                position == 0) {
            return currentOptions;
        } else if (position == 4) {
            return new String[] { "None", "Default", "Music", "Movie", "Automatic", "Custom_Audio", "RPG", "Shooter", "Strategy" };
        } else if (position == 5){
            return new String[] {"Default" };
        } else {
            return currentOptions;
        }
    }

    private void setupTitle(String mTitle) {
        TextView tv = (TextView) findViewById(R.id.txt_sub_tuning);
        tv.setTypeface(typeface);
        tv.setText(mTitle);
        // Title resources map to tuningIndex values: hotkey 1, CPU OC 2, GPU OC 3, lighting 4,
        // TrueHarmony 5; any other title gets the generic title and defaultOptions.
        if (mTitle.equals(getResources().getString(R.string.tuning_Hotkey_tittle))) {
            TuningFragment.tuningIndex = 1;
            currentOptions = hotkeyOptions;

        } else if (mTitle.equals(getResources().getString(R.string.tuning_lighting_tittle))) {
            TuningFragment.tuningIndex = 4;
            currentOptions = lightingOptions;

        } else if (mTitle.equals(getResources().getString(R.string.tuning_cpu_oc_tittle))) {
            TuningFragment.tuningIndex = 2;
            currentOptions = cpuOcOptions;

        } else if (mTitle.equals(getResources().getString(R.string.tuning_gpu_oc_tittle))) {
            TuningFragment.tuningIndex = 3;
            currentOptions = gpuOcOptions;

        } else if(mTitle.equals(getResources().getString(R.string.sub_tuning_trueharmony_title))){
            TuningFragment.tuningIndex = 5;
            currentOptions = trueHarmonyOptions;

        } else {
            tv.setText(R.string.tuning_tittle);
            currentOptions = defaultOptions;
        }
    }

    private void stopRefresh() {
        handler.removeCallbacks(refreshRunnable);
    }

    private void refreshList() {
        // First fill: the options come from test defaults or from the sub page list; later rounds
        // read the sub page list even in test mode, and a sub page outside 1 to 5 keeps the
        // previous options.
        if( items.size()<=0 ) {
            // Receiving the first packet
            if( TestConfig.isTestMode() ) {
                currentOptions = getDefaultOptions();
            } else if( ProtocolUtility.getSubPage() == 1 ) {
                currentOptions = ProtocolUtility.getSubPage1List();
            } else if( ProtocolUtility.getSubPage() == 2 ) {
                currentOptions = ProtocolUtility.getSubPage2List();
            } else if( ProtocolUtility.getSubPage() == 3 ) {
                currentOptions = ProtocolUtility.getSubPage3List();
            } else if (ProtocolUtility.getSubPage() == 4) {
                currentOptions = ProtocolUtility.getSubPage4List();
            } else if (ProtocolUtility.getSubPage() == 5) {
                currentOptions = ProtocolUtility.getSubPage5List();
            }
            if (currentOptions == null) {
                // With this fallback, slot 1 equals slot 0, so exactly one row appears and it is
                // checked.
                currentOptions = new String[] {"None_Default", "None_Default"};
            }
            prepareOptions(currentOptions);

            // Add items according to current packet's option strings length
            for (int i = 1; i < currentOptions.length; i++) {
                // Both sides are localized by prepareOptions at this point; row i - 1 is scrolled
                // to because row indices are one less than option indices.
                if (currentOptions[i].equals(currentOptions[0])) {
                    // This option is selected, put a checked icon
                    checkIcons[i] = R.drawable.ic_ok;
                    listView.setSelection(i - 1);
                } else {
                    checkIcons[i] = 0;
                }

                // Checked on every pass of the loop with the same result; a one-entry array skips
                // the loop and leaves the list's enabled state unchanged.
                if (currentOptions[0].equals("Disable_OC")) {
                    checkIcons[1] = R.drawable.ic_ok;
                    listView.setEnabled(false);
                    ocDisabled = true;
                } else {
                    listView.setEnabled(true);
                    ocDisabled = false;
                }

                Packet tuning_item;
                tuning_item = new Packet(checkIcons[i], currentOptions[i]);
                items.add(tuning_item);
            }
        } else {
            // Have received packets before
            if( ProtocolUtility.getSubPage() == 1 ) {
                currentOptions = ProtocolUtility.getSubPage1List();
            } else if( ProtocolUtility.getSubPage() == 2 ) {
                currentOptions = ProtocolUtility.getSubPage2List();
            } else if( ProtocolUtility.getSubPage() == 3 ) {
                currentOptions = ProtocolUtility.getSubPage3List();
            } else if (ProtocolUtility.getSubPage() == 4) {
                currentOptions = ProtocolUtility.getSubPage4List();
            } else if (ProtocolUtility.getSubPage() == 5) {
                currentOptions = ProtocolUtility.getSubPage5List();
            }
            if (currentOptions == null) {
                // The same fallback as the first fill, while the sub page's list is not in yet.
                currentOptions = new String[] {"None_Default", "None_Default"};
            }

            // Get current packet option
            String curItem = adapter.localizeValue(currentOptions[0]);

            // Loop though original packet
            String item;
            // Rows are not rebuilt here; only the icon on each existing row changes, and
            // optionNames keeps the names from the first fill.
            for (int i = 0; i < items.size(); i++) {
                Packet tuning_item = items.get(i);

                //Compare with current packet
                item = tuning_item.getMessage();
                // Row messages hold localized text from the first fill, which is why curItem is
                // localized before this comparison.
                if(item.equals(curItem)) {
                    checkIcons[i] = R.drawable.ic_ok;
                    listView.setSelection(i);
                } else {
                    checkIcons[i] = 0;
                }

                if(curItem.equals("Disable_OC")) {
                    checkIcons[0] = R.drawable.ic_ok;
                    listView.setEnabled(false);
                    ocDisabled = true;

                } else {
                    listView.setEnabled(true);
                    ocDisabled = false;
                }

                // The row carries its own icon code, so the adapter redraws the check mark without
                // the options array.
                tuning_item.setCode(checkIcons[i]);

            }

        }
        // Runs after both branches so the list redraws even when no row changed.
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onBackPressed() {
        // Back follows the same path as the on-screen back button, including the reset of static
        // state.
        backButton.callOnClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_tuning);
        backButton = (ImageButton) findViewById(R.id.ibtn_back);
        // Stays true while this screen is open; only the back button sets it back to false.
        TuningFragment.isPaused = true;
        intent = getIntent();
        registerConnectionReceiver();
        prefs = PairedWifiManager.getInstance(getApplicationContext());
        context = this;

        position = intent.getIntExtra("POSITION", 0);
        String mTitle = intent.getStringExtra("TITLE");
        items = new ArrayList<>();

        typeface = ResourcesCompat.getFont(this, R.font.predator_regular);

        items.clear();
        setupTitle(mTitle);

        //Tuning setting
        listView = (ListView) findViewById(R.id.sub_tuning_list);
        TextView tv_title_profile = (TextView) findViewById(R.id.title_Profile);
        tv_title_profile.setTypeface(typeface);

        // Created before the refresh thread starts, because every refresh round uses adapter,
        // listView and items.
        adapter = new TuningListAdapter(this, items, true);
        listView.setAdapter(adapter);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(true);
        listView.setOnItemClickListener(this);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reuses the launch intent, so its POSITION and TITLE extras are carried to
                // SystemInfo.
                intent.setClass(Sub_TuningActivity.this, SystemInfo.class);
                TuningFragment.isPaused = false;
                startActivity(intent);
                TuningFragment.tuningIndex = 0;
                position = 0;
                finish();
            }
        });

        // The thread only posts to the UI thread and then ends; the periodic loop itself runs on
        // the handler.
        new Thread(refreshRunnable).start();//define and start thread
    }

    @Override
    protected void onDestroy() {
        // Stops reposting before unregistering the receiver, so no further refresh round is
        // scheduled after this point.
        stopRefresh();
        unregisterReceiver(connectionReceiver);
        dismissConnectingDialog();
        AppLogger.logDebug("Sub_TuningActivity", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The packet item selected
        int realPosition = position + 1;

        //auto refresh with new option value
        if(realPosition < currentOptions.length) {
            // For example, tapping row 2 gives realPosition 3 and copies option 3 into slot 0 as
            // the current value.
            currentOptions[0]=currentOptions[realPosition];
        }

        // Selection still proceeds while reconnecting; the dialog only blocks further taps until
        // the link is back.
        if (reconnecting) {
            showConnectingDialog();
        }

        ProtocolUtility.PAGE_TUNING = true;
        // Sends the raw name rather than the localized text; "Music" becomes 10 bytes, two per
        // character.
        selectedBytes = optionNames.get(realPosition).getBytes(StandardCharsets.UTF_16LE);
    }
}

/*
 * Main paired-device screen. A bottom navigation bar switches among three fragments, while two
 * self-reposting loops on a shared Handler drive them. One loop broadcasts a data request for the
 * selected page, every 200 ms on the tuning page and every 1000 ms otherwise; the other refreshes
 * the selected fragment every second on the UI thread. A receiver for status broadcasts finishes
 * the screen, shows or hides the reconnect dialog and counts service restarts, and a watchdog loop
 * turns a long restart into the dialog and then a timeout. onDestroy removes the loops,
 * unregisters the receiver, stops MobileService and, if shouldGoToMain was set, opens
 * MainActivity.
 */
package com.galdador.android.predator.mobile.ui;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;

import app.monitor.protocol.AppLogger;
import app.monitor.protocol.BackHandledInterface;
import app.monitor.protocol.BackHandlingFragment;
import app.monitor.protocol.PairedWifiManager;
import app.monitor.protocol.TestConfig;

import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.service.MobileService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

public class SystemInfo extends AppCompatActivity implements BackHandledInterface {

    private static final String TAG = "Sysinfo";

    /**
     * Selected tab, one of the MESSAGEPAGE_ constants; both loops read it on each pass to choose
     * what to request and refresh.
     */
    public int selectedPage = MESSAGEPAGE_SPEC;
    /**
     * Shared by every loop and by removeCallbacks; posted work runs on this Handler's looper
     * thread, not on the short-lived threads that start the loops.
     */
    private static Handler handler = new Handler();

    /**
     * Static so each pass can repost the same object; removeCallbacks needs these exact references
     * to stop the loops.
     */
    private static Runnable commandRunnable = null;
    private static Runnable updateRunnable = null;
    private Runnable watchdogRunnable = null;

    private Dialog reconnectDialog = null;
    /**
     * Set by the paths that end the session; onDestroy reads it to decide whether to open
     * MainActivity.
     */
    private boolean shouldGoToMain = false;

    private static PairedWifiManager prefs;

    public static final int MESSAGEPAGE_SPEC = 1;
    public static final int MESSAGEPAGE_TUNE = 2;
    public static final int MESSAGEPAGE_SETTING = 3;

    // Interval between page data requests, in milliseconds
    public static int refreshInterval = 1000;
    private Context context;
    /**
     * Number of UI_UPDATE_SERVICE_RESTART broadcasts since the last reset; the watchdog measures
     * time only while this is at least 1.
     */
    private int restartCount = 0;
    /**
     * Static, so its value carries over between instances of the screen; it is set at the first
     * restart of a series and on restart completion.
     */
    private static long restartStartTime = System.currentTimeMillis();

    /**
     * Looks for MobileService by comparing class names in the running-service list and starts it
     * only when no match is found.
     */
    private void ensureServiceRunning(){
        String message = "mobile Service is running";
        android.app.ActivityManager manager = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, so no size limit can cut off the match.
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
        boolean findService = false;
        for (ActivityManager.RunningServiceInfo info : list) {
            if (MobileService.class.getName().equals(info.service.getClassName())) {
                findService = true;
                break;
            }
        }
        if(!findService){
            //start mobile service
            Intent intent = new Intent();
            intent.setClass(context, MobileService.class);
            startService(intent);
            message = "start mobile Service.";
        }
        AppLogger.logDebug(TAG, message);
    }

    /**
     * The guard makes this harmless when the dialog was never built or is already hidden.
     */
    private void dismissReconnectDialog() {
        if (reconnectDialog != null && reconnectDialog.isShowing()) {
            reconnectDialog.dismiss();
        }
    }

    private IMBroadcastReceiver statusReceiver = new IMBroadcastReceiver();
    private void registerStatusReceiver() {
        // In test mode neither the receiver nor the watchdog starts; stopMobileService checks the
        // same flag, so it only unregisters what was registered.
        if (!TestConfig.isTestMode()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("UI_UPDATE_DISCONNECT");
            intentFilter.addAction("UI_UPDATE_RECONNECTING");
            intentFilter.addAction("UI_UPDATE_RECONNECTING_SUCCESS");
            intentFilter.addAction("UI_UPDATE_SERVICE_STOP");
            intentFilter.addAction("UI_UPDATE_SERVICE_RESTART");
            intentFilter.addAction("UI_UPDATE_SERVICE_RESTART_COMPLETE");
            intentFilter.addAction("UI_UPDATE_GOTO_CONNECT_FAIL");
            intentFilter.addAction("ACTION_COMMAND_RECONNECT");
            // Not exported, so only broadcasts from this app reach the receiver.
            ContextCompat.registerReceiver(this, statusReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            // The watchdog starts only together with the receiver, because only the receiver's
            // restart broadcasts arm it.
            startRestartWatchdog();
        }
    }

    // Every second, shows the reconnect dialog when a service restart takes too long and gives up after a timeout
    private void startRestartWatchdog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The runnable is stored in watchdogRunnable as it is posted, so removeCallbacks
                // can later cancel it by reference.
                handler.post(watchdogRunnable = new Runnable() {
                    @Override
                    public synchronized void run() {
                        // Example: a first restart at time T arms the check. A pass at T+11 s
                        // shows the reconnect dialog, and later passes leave it as is because it
                        // is already showing. A pass at T+31 s broadcasts UI_UPDATE_SERVICE_STOP
                        // and finishes with shouldGoToMain set. A RESTART_COMPLETE or
                        // RECONNECTING_SUCCESS broadcast sets the count back to 0, which stops the
                        // measuring.
                        if (restartCount >= 1 ) {
                            // The cast comes before the division, so the elapsed milliseconds are
                            // logged as whole seconds, e.g. 12345 ms as 12.
                            AppLogger.logError(TAG, "restart Time: " + (int) (System.currentTimeMillis() - restartStartTime)/ 1000);
                            if(10000L < System.currentTimeMillis() - restartStartTime){
                                showReconnectDialog();
                            }
                            if (30000L < System.currentTimeMillis() - restartStartTime ) {
                                AppLogger.logError(TAG, "restart Timeout: " + (int) (System.currentTimeMillis() - restartStartTime)/ 1000);
                                sendBroadcastAction("UI_UPDATE_SERVICE_STOP");
                                shouldGoToMain = true;
                                finish();
                            }
                        }
                        // Reposts itself, so the check repeats every second until onDestroy
                        // removes it.
                        handler.postDelayed(this, 1000);
                    }
                });
            }
        }).start();
    }

    private class IMBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.logDebug(TAG, "imBroadcastReceiver: "+intent.getAction());
            switch (intent.getAction()){
                // DISCONNECT and GOTO_CONNECT_FAIL set shouldGoToMain and fall through to finish,
                // so they end on MainActivity; SERVICE_STOP only finishes.
                case "UI_UPDATE_DISCONNECT":
                case "UI_UPDATE_GOTO_CONNECT_FAIL":
                    shouldGoToMain = true;
                case "UI_UPDATE_SERVICE_STOP":
                    finish();
                    break;
                case "UI_UPDATE_SERVICE_RESTART":
                    // Only the first restart of a series records the start time, so the watchdog's
                    // 10 s and 30 s limits run from the first restart, not the latest.
                    restartCount++;
                    if(restartCount == 1)
                        restartStartTime = System.currentTimeMillis();
                    AppLogger.logDebug(TAG, "UI_UPDATE_SERVICE_RESTART: " + restartCount);
                    break;
                case "ACTION_COMMAND_RECONNECT":
                    // Marks the monitor fragment; UI_UPDATE_RECONNECTING_SUCCESS clears the mark
                    // again.
                    monitorFragment.reconnectPending = true;
                    break;
                case "UI_UPDATE_SERVICE_RESTART_COMPLETE":
                    // The start time is reset too, so a later restart series is timed on its own.
                    restartCount = 0;
                    restartStartTime = System.currentTimeMillis();
                    AppLogger.logDebug(TAG, "UI_UPDATE_SERVICE_RESTART_COMPLETE: " + restartCount);
                    break;
                case "UI_UPDATE_RECONNECTING":
                        showReconnectDialog();
                        break;
                case "UI_UPDATE_RECONNECTING_SUCCESS":
                    // A successful reconnect clears the mark, hides the dialog and zeroes the
                    // count, which stops the watchdog's timing; restartStartTime is left as is
                    // until the next first restart sets it.
                    monitorFragment.reconnectPending = false;
                    dismissReconnectDialog();
                    restartCount = 0;
                    break;
                default:
                    break;
            }
        }
    }

    private void gotoMainActivity() {
        AppLogger.logDebug(TAG, "gotoMainActivity()");
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_monitor:
                    // Setting selectedPage changes what both loops do on their next pass; no
                    // request is sent immediately.
                    selectedPage = MESSAGEPAGE_SPEC;
                    showFragment(R.id.item_monitor);
                    return true;
                case R.id.item_tune:
                    selectedPage = MESSAGEPAGE_TUNE;
                    // Leaving the monitor tab calls cancelReposition on the monitor fragment
                    // before switching.
                    monitorFragment.cancelReposition();
                    showFragment(R.id.item_tune);
                    return true;
                case R.id.item_setting:
                    selectedPage = MESSAGEPAGE_SETTING;
                    monitorFragment.cancelReposition();
                    showFragment(R.id.item_setting);
                    return true;
            }
            // Unknown item ids are not consumed, so the bar does not select them.
            return false;
        }
    };

    private TuningFragment tuningFragment;
    private SettingFragment settingFragment;
    private MonitorFragment monitorFragment;
    private BackHandlingFragment currentFragment;

    /**
     * All three fragments are added once and kept, then only shown or hidden, so each keeps its
     * views and state across tab switches. The monitor tab is shown first, matching selectedPage's
     * starting value.
     */
    private void setupFragments() {
        monitorFragment = new MonitorFragment();
        tuningFragment = new TuningFragment();
        settingFragment = new SettingFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.content, monitorFragment);
        fragmentTransaction.add(R.id.content, tuningFragment);
        fragmentTransaction.add(R.id.content, settingFragment);
        fragmentTransaction.hide(monitorFragment);
        fragmentTransaction.hide(tuningFragment);
        fragmentTransaction.hide(settingFragment);
        fragmentTransaction.commit();
        showFragment(R.id.item_monitor);
    }

    /**
     * Hides the other two fragments and shows the chosen one in a single transaction; an unknown
     * id returns before commit, leaving the screen unchanged.
     */
    private void showFragment(int id) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        BackHandlingFragment fragmentToShow = null;
        switch (id) {
            case R.id.item_monitor:
                AppLogger.logDebug(TAG, "MonitorFragment");
                fragmentTransaction.hide(tuningFragment);
                fragmentTransaction.hide(settingFragment);
                fragmentToShow = monitorFragment;
                break;
            case R.id.item_tune:
                AppLogger.logDebug(TAG, "TuningFragment");
                fragmentTransaction.hide(monitorFragment);
                fragmentTransaction.hide(settingFragment);
                fragmentToShow = tuningFragment;
                break;
            case R.id.item_setting:
                AppLogger.logDebug(TAG, "SettingFragment");
                fragmentTransaction.hide(tuningFragment);
                fragmentTransaction.hide(monitorFragment);
                fragmentToShow = settingFragment;
                break;
            default:
                return;
        }
        fragmentTransaction.show(fragmentToShow);
        fragmentTransaction.commit();
    }

    /**
     * Unregisters only outside test mode, matching registerStatusReceiver, and clears the paired
     * flag before stopping the service.
     */
    private void stopMobileService() {
        if (!TestConfig.isTestMode())
            unregisterReceiver(statusReceiver);
        prefs.putBooleanPref("PREF_PAIRED_SUCCESS", false);
        stopService(new Intent(this, MobileService.class));
    }

    /**
     * Cancels the pending posts of the three loops; because the loops repost themselves, they
     * would otherwise keep running after the screen closes.
     */
    private void removeCallbacks() {
        handler.removeCallbacks(commandRunnable);
        handler.removeCallbacks(updateRunnable);
        handler.removeCallbacks(watchdogRunnable);
    }

    /**
     * Sends an intent that carries only the action; the loops, onCreate and the watchdog use it
     * for page requests, the connect-success notice and the stop signal.
     */
    public void sendBroadcastAction(String broadcastAction) {
        Intent intent = new Intent();
        intent.setAction(broadcastAction);
        sendBroadcast(intent);
    }

    /**
     * The dialog is built on first use and kept. Later calls only show it, and a call while it is
     * showing returns at once, so the one-second watchdog can call this repeatedly.
     */
    public void showReconnectDialog() {
        if (null == reconnectDialog) {
            reconnectDialog = new Dialog(SystemInfo.this, R.style.WelcomeDialog);
            reconnectDialog.setContentView(R.layout.reconnect_dialog);
            // Not cancelable, and the key listener below consumes every key, so the dialog closes
            // only through dismissReconnectDialog or its cancel button.
            reconnectDialog.setCancelable(false);

            final Typeface tf = ResourcesCompat.getFont(this, R.font.predator_regular);

            TextView connecting = reconnectDialog.findViewById(R.id.connecting);
            reconnectDialog.setOnKeyListener(new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        // This one key code also opens the home screen; the dialog stays up.
                        if(keyCode == 4){
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        return true;
                    }
                });

            String text = prefs.getStringPref("PREF_DEVICE_NAME", "");
            String connectingText = connecting.getResources().getString(R.string.connecting);

            TextView outlinetext = connecting;
            outlinetext.setTypeface(tf);
            // Every "%" in the connecting string is replaced by the stored device name, or removed
            // when no name is stored.
            outlinetext.setText(connectingText.replace("%", text));

            Button disconnectButton = reconnectDialog.findViewById(R.id.btn_cancel);
            disconnectButton.setTypeface(tf);
            disconnectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stops the service and clears pairing, then finishes with shouldGoToMain set,
                    // so onDestroy opens MainActivity.
                    context.stopService(new Intent(context, MobileService.class));
                    prefs.putBooleanPref("PREF_PAIRED_SUCCESS", false);
                    reconnectDialog.dismiss();
                    shouldGoToMain = true;
                    finish();
                }
            });
        }
        else if (reconnectDialog.isShowing()) {
            return;
        }
        reconnectDialog.show();
    }

    @Override
    public void registerFragment(BackHandlingFragment fragment) {
        // The fragment given here is asked first on back presses.
        currentFragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // If the registered fragment consumes back, nothing else happens. Otherwise a fragment
        // back-stack entry is popped, and only an empty stack lets the activity handle back
        // itself.
        if (currentFragment == null || !currentFragment.handleBackPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_systeminfo);
        AppLogger.logDebug(TAG, "onCreate()");
        context = this;

        // The fragments are created before the receiver is registered, because several broadcasts
        // set monitorFragment.reconnectPending.
        setupFragments();
        registerStatusReceiver();

        BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        navView.setOnNavigationItemSelectedListener(navigationListener);
        // prefs is static and shared by all instances; onResume and onDestroy write PREF_SYSINFO
        // through it.
        prefs = PairedWifiManager.getInstance(getApplicationContext());

        // Announces a successful connection once each time the screen is created.
        sendBroadcastAction("UI_UPDATE_CONNECT_SUCCESS");

        // Periodically requests data for the selected page
        commandRunnable = new Runnable() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public synchronized void run() {
                        // Example: on the tuning tab the next request follows after 200 ms, five
                        // per second; switching to monitor raises the interval back to 1000 ms
                        // from the next pass. The settings tab sends the monitor page's request.
                        if (selectedPage == MESSAGEPAGE_SPEC) {
                            SystemInfo.refreshInterval = 1000;
                            sendBroadcastAction("ACTION_COMMAND_PAGE_MONITORGFRAGMENT");
                            AppLogger.logDebug(TAG, " monitorFragment.SendCommand()");
                        } else if (selectedPage == MESSAGEPAGE_TUNE) {
                            SystemInfo.refreshInterval = 200;
                            sendBroadcastAction("ACTION_COMMAND_PAGE_TUNINGFRAGMENT");
                            AppLogger.logDebug(TAG, " TuningFragment.SendCommand()");
                        } else if (selectedPage == MESSAGEPAGE_SETTING) {
                            SystemInfo.refreshInterval = 1000;
                            sendBroadcastAction("ACTION_COMMAND_PAGE_MONITORGFRAGMENT");
                            AppLogger.logDebug(TAG, " settingFragment.SendCommand()");
                        }
                        // Reposts the outer commandRunnable, which posts a fresh inner runnable,
                        // so the loop continues until removeCallbacks.
                        handler.postDelayed(commandRunnable, SystemInfo.refreshInterval);
                    }
                });
            }
        };
        new Thread(commandRunnable).start();

        // Refreshes the selected page every second
        updateRunnable = new Runnable() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public synchronized void run() {
                        // The fragment refreshes run on the UI thread, whatever thread the Handler
                        // uses.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (selectedPage == MESSAGEPAGE_SPEC) {
                                    monitorFragment.refreshData();
                                    AppLogger.logDebug(TAG, " MonitorFragment.updateUI()");
                                } else if (selectedPage == MESSAGEPAGE_TUNE) {
                                    tuningFragment.refresh();
                                    AppLogger.logDebug(TAG, " TuningFragment.updateUI()");
                                } else if (selectedPage == MESSAGEPAGE_SETTING) {
                                    // The settings tab only logs; it has nothing to refresh.
                                    AppLogger.logDebug(TAG, " SettingFragment.updateUI()");
                                }
                                else
                                    return;
                            }
                        });
                        // Unlike the command loop, this loop always waits one second between
                        // refreshes.
                        handler.postDelayed(updateRunnable, 1000);
                    }
                });
            }
        };
        new Thread(updateRunnable).start();
    }

    @Override
    protected void onDestroy() {
        removeCallbacks();
        stopMobileService();
        // The count and the dialog are reset, so nothing new shows on a closing window.
        restartCount = 0;
        dismissReconnectDialog();
        if (shouldGoToMain) {
            gotoMainActivity();
        }
        AppLogger.logDebug(TAG, "onDestroy()");
        // PREF_SYSINFO is true from onResume until here; onPause does not clear it, so it stays
        // true while the screen is in the background.
        prefs.putBooleanPref("PREF_SYSINFO", false);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.logDebug(TAG, "onNewIntent()");
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        AppLogger.logDebug(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        prefs.putBooleanPref("PREF_SYSINFO", true);
        // Runs on every resume, so the service is started again if it stopped while the screen was
        // in the background.
        ensureServiceRunning();
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        super.onStart();
    }
}

/*
 * Runs the pairing screen shown while MobileService tries to connect: onCreate builds the password
 * dialog, registers a receiver for this package's broadcasts, starts two polling timers and only
 * then starts the service. The service reports progress through broadcasts, which the receiver
 * turns into the password dialog, a failure dialog, a restart count, or closing the task on
 * success. The receiver and the timers share the flags connectFailed, waitingForPassword,
 * passwordFailed and restartCount. The timers turn a restart lasting over 30 seconds, or a
 * password check lasting over 25 seconds, into failure. Replies go back to the service as
 * broadcasts and as values in the PairedWifiManager preference store.
 */
package com.galdador.android.predator.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.concurrent.TimeUnit;

import app.monitor.protocol.AppLogger;
import app.monitor.protocol.PairedWifiManager;
import app.monitor.protocol.TestConfig;
import app.monitor.protocol.WifiConnectionMgr;

import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.service.MobileService;

public class SearchActivity extends Activity {
    private final String TAG = "SearchActivity";
    private Context context;
    /**
     * Static, so each onCreate replaces the instance for all code of this class; onCreate must run
     * before the receiver or dialogs use connector or prefs.
     */
    private static WifiConnectionMgr connector;
    private static PairedWifiManager prefs;
    private TextView messageView = null;
    AlertDialog.Builder dialogBuilder = null;
    private TextView passwordHintText;
    private Button cancelButton;
    private TextView wrongPasswordText;
    private TextView titleView = null;
    private AlertDialog dialog = null;
    private EditText passwordInput;
    /**
     * Once true, the receiver ignores every further broadcast, so a late service update cannot
     * reopen dialogs while the activity is leaving.
     */
    private boolean isExiting = false;
    /**
     * Set by the cancel paths and by the restart timeout; while true, the restart timer returns
     * without rescheduling itself, which ends that loop.
     */
    private boolean connectFailed = false;
    /**
     * True from the moment Connect is pressed until the password check times out; while true,
     * showPasswordDialog returns without showing anything.
     */
    private boolean waitingForPassword = false;
    /**
     * Set only by the password timeout; the next time the password dialog is shown, it marks the
     * input as wrong.
     */
    private boolean passwordFailed = false;
    /**
     * Counts UI_UPDATE_SERVICE_RESTART broadcasts since the last reset; the restart timer checks
     * for a timeout only while this is at least 1.
     */
    private int restartCount = 0;
    /**
     * Shared by both timers; their runnables run on this handler's looper, not on the threads that
     * post them.
     */
    private static Handler handler = new Handler();
    /**
     * Static and set at class load, then reset on the first restart and on restart completion;
     * onDestroy does not reset it.
     */
    private static long restartStartTime = System.currentTimeMillis();
    private final static int RESTART_SOCKET_TIMEOUT_SEC = 30;
    private final static int RESTART_SOCKET_USHER_TIME_SEC = 2;
    /**
     * Set when Connect is pressed; the password timer measures the 25-second limit from here.
     */
    private static long passwordStartTime = System.currentTimeMillis();
    private final static int CHECK_PW_TIMEOUT_SEC = 25;
    // the two repeating timer tasks, removed in onDestroy
    private Runnable passwordTimer, restartTimer;
    // false when onCreate closed the task before setting up
    private boolean receiverRegistered;

    /**
     * Starts a repeating task which checks if the password checking state has exceeded 25 seconds.
     */
    private void startPasswordCheckTimer() {
        // The new thread only posts the runnable once; every later run happens on the handler,
        // every RESTART_SOCKET_USHER_TIME_SEC (2) seconds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(passwordTimer = new Runnable() {
                    @Override
                    public synchronized void run() {
                        if (waitingForPassword) {
                            AppLogger.logDebug(TAG, "check PW Timer: " + (int) (System.currentTimeMillis() -
                                    passwordStartTime) / 1000);

                            // Strict comparison: with Connect pressed at 0 ms and ticks about
                            // every 2 s, the tick at about 26 s (26000 > 25000) is the first to
                            // flag the failure.
                            if (TimeUnit.SECONDS.toMillis(CHECK_PW_TIMEOUT_SEC) < System.currentTimeMillis() -
                                    passwordStartTime) {
                                AppLogger.logDebug(TAG, "[ShowPWFAIL] Check Timeout: "
                                        + (int) (System.currentTimeMillis() - passwordStartTime) / 1000);
                                // Clearing waitingForPassword lets the next
                                // UI_UPDATE_SHOW_PASSWORD_DIALOG broadcast show the dialog again,
                                // now with the wrong-password marking.
                                passwordFailed = true;
                                waitingForPassword = false;
                            }
                        }
                        // This reschedules itself; nothing in this task stops the loop, onDestroy
                        // does.
                        handler.postDelayed(this, TimeUnit.SECONDS.toMillis(RESTART_SOCKET_USHER_TIME_SEC));
                    }
                });
            }
        }).start();
    }

    /**
     * Starts a repeating task which checks if the service restart is taking too long (> 30 seconds).
     * If it is, then the service is stopped and the connection failure dialog is shown.
     */
    private void startRestartTimer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(restartTimer = new Runnable() {
                    @Override
                    public synchronized void run() {
                        // Returning here skips the postDelayed below, so after any failure or
                        // cancel this loop is not rescheduled.
                        if (connectFailed) {
                            return;
                        }
                        if (restartCount >= 1) {
                            AppLogger.logDebug(TAG, "[RestatrtCount] restart Time: "
                                    + (int) (System.currentTimeMillis() - restartStartTime) / 1000);
                            // Example: a restart broadcast at 0 s sets restartCount to 1; if no
                            // restart-complete or password-dialog broadcast resets the count
                            // before about 32 s (the first tick past 30000 ms), the connection is
                            // treated as failed.
                            if (TimeUnit.SECONDS.toMillis(RESTART_SOCKET_TIMEOUT_SEC) < System.currentTimeMillis() -
                                    restartStartTime) {
                                AppLogger.logDebug(TAG, "restart Timeout: "
                                        + (int) (System.currentTimeMillis() - restartStartTime) / 1000);

                                // Stops the service, tells listeners in this package it stopped,
                                // shows the failure dialog, then clears PREF_PAIRED_SUCCESS so a
                                // later onCreate does not treat the device as paired.
                                SearchActivity.this.stopService(new Intent(SearchActivity.this.context, MobileService.class));
                                sendBroadcastAction("UI_UPDATE_SERVICE_STOP");
                                showConnectFailDialog(R.string.connect_fail_des);
                                connectFailed = true;
                                isExiting = true;
                                prefs.putBooleanPref("PREF_PAIRED_SUCCESS", false);
                            }
                        }
                        handler.postDelayed(this, TimeUnit.SECONDS.toMillis(RESTART_SOCKET_USHER_TIME_SEC));
                    }
                });
            }
        }).start();
    }

    /**
     * Sends a broadcast with a specified action.
     *
     * @param action The broadcast action.
     */
    private void sendBroadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Limits delivery to this app's package, matching the not-exported receiver registered in
        // startUiUpdates.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Starts a broadcast receiver to listen for updates from the backend.
     *
     * The broadcast receiver allows the UI to be updated if the service returns a different state.
     */
    private void startUiUpdates() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("UI_UPDATE_SHOW_PASSWORD_DIALOG");
        filter.addAction("UI_UPDATE_GOTO_CONNECT_FAIL");
        filter.addAction("UI_UPDATE_CONNECT_SUCCESS");
        filter.addAction("UI_UPDATE_PAIR_DENY");
        filter.addAction("UI_UPDATE_SERVICE_RESTART");
        filter.addAction("UI_UPDATE_SERVICE_RESTART_COMPLETE");

        // Registered before the service is started, so broadcasts the service sends early are not
        // missed.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
        // Both timers start here, so they exist only when the receiver was registered; onDestroy
        // removes them.
        startRestartTimer();
        startPasswordCheckTimer();
    }

    /**
     * Turns each of the six filtered service broadcasts into a UI change or an update of the
     * restart state read by the restart timer.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isExiting) return;

            AppLogger.logDebug(TAG, "mBroadcastReceiver: " + intent.getAction());
            switch (intent.getAction()) {
                case "UI_UPDATE_SHOW_PASSWORD_DIALOG":
                    showPasswordDialog();
                    // A password request means the restart finished, so the restart timeout stops
                    // being checked.
                    restartCount = 0;
                    break;

                case "UI_UPDATE_GOTO_CONNECT_FAIL":
                    showConnectFailDialog(R.string.connect_fail_des);
                    break;

                case "UI_UPDATE_PAIR_DENY":
                    showConnectFailDialog(R.string.connect_fail_deny_des1);
                    break;

                case "UI_UPDATE_CONNECT_SUCCESS":
                    // Closes this activity and the activities below it in the task that share its
                    // affinity.
                    finishAffinity();
                    break;

                case "UI_UPDATE_SERVICE_RESTART_COMPLETE":
                    // Stops the timeout check and restarts the clock for a possible later restart.
                    restartCount = 0;
                    restartStartTime = System.currentTimeMillis();
                    break;

                case "UI_UPDATE_SERVICE_RESTART":
                    if (connectFailed) {
                        AppLogger.logDebug(TAG, "UI_UPDATE_SERVICE_RESTART: Connect Fail");
                        SearchActivity.this.stopService(new Intent(SearchActivity.this.context, MobileService.class));
                    }

                    // Only the first restart of a run records the start time and calls
                    // disableWifi; later ones just add to the count.
                    restartCount++;
                    if (restartCount == 1) {
                        restartStartTime = System.currentTimeMillis();
                        connector.disableWifi();
                    }

                    AppLogger.logDebug(TAG, "UI_UPDATE_SERVICE_RESTART: " + restartCount);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Starts the Mobile Service.
     *
     * After starting the service, this activity will wait until the service broadcasts
     * updates to the receiver.
     */
    private void startMobileService() {
        Intent intent = new Intent();
        intent.setClass(context, MobileService.class);
        startService(intent);
    }

    /**
     * Displays a dialog when a connection fails; the close button returns to the main activity.
     */
    public void showConnectFailDialog(int resId) {
        // Builds a non-cancelable dialog from the alart_dialog layout, with resId as the message;
        // its single button leads back to MainActivity.
        View customTitle = LayoutInflater.from(context).inflate(R.layout.alart_dialog, null);
        // Its own title view: titleView stays the password dialog's.
        TextView titleView = new TextView(this);
        titleView.setTextColor(Color.parseColor("#202020"));
        titleView.setTextSize(20.0F);
        Typeface tf = ResourcesCompat.getFont(context, R.font.predator_bold);
        titleView.setTypeface(tf);
        titleView.setPadding(customTitle.getPaddingLeft(), customTitle.getPaddingTop(), 0, 0);
        titleView.setText(R.string.connect_fail_page_title);

        TextView dialogTitle = customTitle.findViewById(R.id.image_alert_dialog_message);
        dialogTitle.setText(resId);
        dialogTitle.setTextColor(Color.parseColor("#666666"));
        dialogTitle.setTextSize(16);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(customTitle);
        builder.setCancelable(false);
        builder.setCustomTitle(titleView);
        builder.setPositiveButton(R.string.connect_fail_btn_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing this dialog does not stop the service or clear PREF_PAIRED_SUCCESS; it
                // only leaves for MainActivity.
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        Typeface tf2 = ResourcesCompat.getFont(context, R.font.predator_regular);
        // The button can be styled only here, after show(), because AlertDialog creates its
        // buttons when it is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#00aec7"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(tf2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(14);
    }

    /**
     * Prepares a dialog for the password.
     *
     * If the password is incorrect, then the user can key in another password, and try to connect
     * again. Otherwise, the user can cancel, which broadcasts a cancel command and aborts
     * the connection.
     */
    public void buildPasswordDialog() {
        // Only sets up dialogBuilder and the view fields; showPasswordDialog creates the dialog
        // later, so this must run before the receiver can call showPasswordDialog.
        View customTitle = LayoutInflater.from(context).inflate(R.layout.alart_dialog, null);
        titleView = new TextView(this);
        titleView.setTextColor(Color.parseColor("#000000"));
        titleView.setTextSize(20.0F);
        Typeface tf = ResourcesCompat.getFont(context, R.font.predator_bold);
        titleView.setTypeface(tf);
        titleView.setPadding(customTitle.getPaddingLeft(), customTitle.getPaddingTop(),
                customTitle.getPaddingLeft(), 0);

        TextView dialogTitle = customTitle.findViewById(R.id.image_alert_dialog_message);
        dialogTitle.setText(R.string.connect_fail_input_wifi_pw);
        dialogTitle.setTypeface(tf);
        dialogTitle.setTextColor(Color.parseColor("#666666"));
        dialogTitle.setTextSize(16.0F);

        // These views are kept in fields so showPasswordDialog and the text watcher can change
        // them each time the dialog is shown.
        wrongPasswordText = customTitle.findViewById(R.id.wrong_password);
        wrongPasswordText.setTypeface(tf);

        passwordHintText = customTitle.findViewById(R.id.password_hint);
        passwordHintText.setTypeface(tf);

        passwordInput = customTitle.findViewById(R.id.dialog_input);
        passwordInput.setVisibility(View.VISIBLE);

        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(customTitle);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setCustomTitle(titleView);

        // Cancel Button.
        dialogBuilder.setNegativeButton(R.string.connect_fail_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marking failure first stops both timers from acting before the service is
                // stopped and the cancel command is sent.
                connectFailed = true;
                waitingForPassword = false;
                connectFailed = true;

                context.stopService(new Intent(context, MobileService.class));
                prefs.putBooleanPref("PREF_PAIRED_SUCCESS",false);
                isExiting = true;
                sendBroadcastAction("ACTION_COMMAND_CANCLE_PWD");
                dialog.cancel();

                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Connect.
        dialogBuilder.setPositiveButton(R.string.connect_fail_btn_connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = passwordInput.getText().toString();
                // The password goes into the preference store before the broadcast, so the service
                // can read it when ACTION_COMMAND_UPDATE_PWD arrives.
                prefs.putStringPref("PREF_PAIRED_PWD", input);
                sendBroadcastAction("ACTION_COMMAND_UPDATE_PWD");

                // Starts the 25-second password check and, until it ends, blocks the password
                // dialog from being shown again.
                waitingForPassword = true;
                passwordStartTime = System.currentTimeMillis();

                dialog.cancel();
            }
        });
    }

    /**
     * A function which handles whenever the password is changed in the password input.
     */
    public void watchPasswordInput() {
        // Must be called after dialog.show(), since getButton returns the buttons only once the
        // dialog is shown.
        Button connect = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Typeface tf2 = ResourcesCompat.getFont(context, R.font.predator_regular);
        connect.setTextColor(Color.parseColor("#999999"));
        connect.setTypeface(tf2);
        // Connect starts disabled because showPasswordDialog empties the input just before showing
        // the dialog.
        connect.setEnabled(false);

        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancel.setTypeface(tf2);
        cancel.setTextColor(Color.parseColor("#00aec7"));

        passwordInput.addTextChangedListener(new TextWatcher() {
            /**
             * Implements functionality to handle when text is inputted in the password input.
             */
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Connect is enabled only for 8 or more characters: 7 characters leave it grey and
                // disabled, 8 turn it blue and enabled.
                if (passwordInput.getText().length() >= 8) {
                    connect.setTextColor(Color.parseColor("#00aec7"));
                    connect.setEnabled(true);
                }
                else {
                    connect.setTextColor(Color.parseColor("#999999"));
                    connect.setEnabled(false);
                }

                // The hint turns white while the input is empty and grey as soon as it has text.
                if (passwordInput.getText().length() == 0) {
                    passwordHintText.setTextColor(Color.parseColor("#FFFFFF"));
                }
                else {
                    passwordHintText.setTextColor(Color.parseColor("#999999"));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Displays the password input dialog.
     *
     * Called by the broadcast receiver if it receives a password dialog showing broadcast from
     * the backend service.
     */
    public void showPasswordDialog() {
        // The dialog is created once, with the paired SSID (or "CURRENT_WIFI" when none is stored)
        // as its title, and is reused on every later show.
        if (dialog == null) {
            String ssid = prefs.getStringPref("PREF_PAIRED_SSID", "CURRENT_WIFI");
            // titleView is the title that buildPasswordDialog made for this dialog.
            titleView.setText(ssid);
            dialog = dialogBuilder.create();
        }

        // Skips a duplicate request while the dialog is already up or while a submitted password
        // is still being checked.
        if (dialog.isShowing() || waitingForPassword) {
            return;
        }

        // Nothing here hides the wrong-password text or resets the tint, so once shown, the
        // marking stays on later shows.
        if (passwordFailed) {
            wrongPasswordText.setVisibility(View.VISIBLE);
            passwordInput.setBackgroundTintList(getResources().getColorStateList(R.color.red));
        }

        AppLogger.logDebug(TAG, "show_pwDialog: " + connector.getWifiState());
        passwordHintText.setTextColor(Color.parseColor("#FFFFFF"));
        passwordInput.setText("");
        dialog.show();
        // Styles the buttons and attaches the length check to the input, which needs the dialog
        // already shown.
        watchPasswordInput();
    }

    /**
     * Code to handle when the back button is tapped.
     *
     * Stops the backend service and clears the paired flag before leaving the activity.
     */
    @Override
    public void onBackPressed() {
        // Leaving by back stops the service and clears PREF_PAIRED_SUCCESS before the default back
        // handling finishes the activity.
        context.stopService(new Intent(context, MobileService.class));
        prefs.putBooleanPref("PREF_PAIRED_SUCCESS", false);

        super.onBackPressed();
    }

    /**
     * Defines the behavior of the search activity upon creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        context = this;

        connector = new WifiConnectionMgr(context);
        prefs = PairedWifiManager.getInstance(getApplicationContext());

        messageView = (TextView) findViewById(R.id.msg);
        cancelButton = findViewById(R.id.btn_cancel);
        // Marks failure so the restart timer stops, stops the service, clears the paired flag and
        // returns to MainActivity.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectFailed = true;

                context.stopService(new Intent(context, MobileService.class));
                prefs.putBooleanPref("PREF_PAIRED_SUCCESS", false);
                isExiting = true;

                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Already paired: the task is closed and nothing more is set up.
        if (prefs.getBooleanPref("PREF_PAIRED_SUCCESS", false)) {
            finishAffinity();
            return;
        }

        // Show the device name on the search screen.
        String deviceName = prefs.getStringPref("PREF_DEVICE_NAME", "");
        // Every "%" in the connecting text is replaced with the stored device name, which is the
        // test label in test mode and an empty string when none is stored.
        String searching = messageView.getResources().getString(R.string.connecting);
        if (TestConfig.isTestMode()) {
            deviceName = TestConfig.testLinkLabel;
        }
        searching = searching.replace("%", deviceName);
        messageView.setText(searching);

        Typeface tf2 = ResourcesCompat.getFont(context, R.font.predator_regular);
        messageView.setTypeface(tf2);
        cancelButton.setTypeface(tf2);
        // Built before the receiver is registered, because a password-dialog broadcast needs
        // dialogBuilder and titleView.
        buildPasswordDialog();

        // The receiver and timers are started before the service, so the service's first
        // broadcasts find them in place.
        startUiUpdates();
        startMobileService();
    }

    /**
     * Function to handle the activity when it is destroyed.
     *
     * Destroying the page will unregister the broadcast receiver and re-initialize variables
     * to their initial values.
     */
    @Override
    protected void onDestroy() {
        // receiverRegistered stays false when onCreate closed the task early, so unregistering is
        // skipped there.
        if (receiverRegistered)
            unregisterReceiver(mBroadcastReceiver);
        handler.removeCallbacks(passwordTimer);
        handler.removeCallbacks(restartTimer);
        // Resets the instance state that the receiver and timers read; the static start times and
        // isExiting keep their values.
        connectFailed = false;
        passwordFailed = false;
        waitingForPassword = false;
        restartCount = 0;
        super.onDestroy();
    }
}

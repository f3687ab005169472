/*
 * Shows live hardware readings in seven reorderable cards: temperatures, fan speeds, CPU and GPU
 * frequency and load, network rates and RAM usage. It also lets the user pick a fan mode.
 * onCreateView reads ProtocolUtility's capability values to choose a three- or four-button fan
 * control set and to hide parts for a single GPU or missing fans, wires the listeners, and then
 * bindCards places the cards in the order saved in PairedWifiManager prefs. Each public
 * refreshData call pulls every reading from ProtocolUtility's static getters and redraws the
 * views. A fan tap only writes ProtocolUtility's static request fields, and the move button
 * toggles a drag mode whose final card order is saved when it ends.
 */
package com.galdador.android.predator.mobile.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.monitor.protocol.BackHandlingFragment;
import app.monitor.protocol.PairedWifiManager;
import app.monitor.protocol.ProtocolUtility;

import com.galdador.android.predator.mobile.R;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

/**
 * Overrides handleBackPressed from BackHandlingFragment; the override sends the user to the home
 * screen and reports the press as handled.
 */
public class MonitorFragment extends BackHandlingFragment {

    private static final String TAG = "Monitor";
    private Context appContext;
    /**
     * Static, so every instance of this fragment shares it. A fan button tap sets it false and a
     * Runnable posted one second later sets it true again. While it is false, refreshData skips
     * updateFanModeView, so the styling the tap just applied is not replaced by the fan mode
     * status the device reports.
     */
    private static boolean fanModeRefreshOn = true;
    /**
     * Only read in this class. When true, a fan button tap first asks the SystemInfo activity to
     * show its reconnect dialog and then still records the fan mode request.
     */
    public static boolean reconnectPending = false;

    /**
     * Static and reassigned by each onCreateView through PairedWifiManager.getInstance. It
     * supplies the temperature unit setting and stores the card order.
     */
    private static PairedWifiManager prefs;
    /**
     * The readings below are boxed and stay null until loadReadings fills them. The update methods
     * unbox them, so they must run only after loadReadings, which refreshData ensures by calling
     * it first. cpuFanSpeed and gpuFanSpeed are fetched only when the matching fan count is
     * positive, and they are read only under the same check.
     */
    private Integer cpuFreq;
    private Integer cpuOcMode;
    private Integer gpuFreq;
    private Integer gpuOcMode;
    private Integer uploadRate;
    /**
     * updateEthernetView shows unit code 0 as kbps and 1 as Mbps; any other code leaves the unit
     * text as it was.
     */
    private Integer uploadUnitCode;
    private Integer downloadRate;
    private Integer downloadUnitCode;
    private Integer cpuTemp;
    private Integer gpuTemp;
    private Integer systemTemp;
    private Integer cpuFanSpeed;
    private Integer gpuFanSpeed;
    private Integer wifiUploadRate;
    private Integer wifiUploadUnitCode;
    private Integer wifiDownloadRate;
    private Integer wifiDownloadUnitCode;
    private Integer cpuLoad;
    private Integer gpuLoad;
    private Integer usage;
    /**
     * Fan mode status from the device; updateFanModeView maps codes 1 to 4 onto the auto, max,
     * custom and silent buttons.
     */
    private Integer fanMode;

    /**
     * moveBackground takes the taps that toggle reposition mode; moveButton only shows the move or
     * OK icon.
     */
    private ImageButton moveButton;
    private ImageButton moveBackground;
    private ImageButton arrowLeft;
    private ImageButton arrowRight;
    /**
     * Aliases chosen in onCreateView for the active control set, so listener and styling code use
     * one set of names. In three-button mode, fanSilentButton and fanSilentLabel still point into
     * the second set, whose container is hidden.
     */
    private ImageButton fanAutoButton;
    private ImageButton fanMaxButton;
    private ImageButton fanCustomButton;
    private ImageButton fanSilentButton;
    private ImageView cpuTempIcon;
    private ImageView gpuTempIcon;
    private ImageView sysTempIcon;
    private ImageView cpuFreqIcon;
    private ImageView gpuFreqIcon;
    /**
     * These rows are hidden in onCreateView when the CPU or GPU fan count is zero.
     */
    private RelativeLayout layoutCpuFan;
    private RelativeLayout layoutGpuFan;

    private TextView cpuTempValue;
    private TextView gpuTempValue;
    private TextView sysTempValue;
    /**
     * GPU labels read "GPU" when there are fewer than two GPUs. Otherwise they read "GPU" plus the
     * selected index plus one.
     */
    private TextView gpuTempLabel;
    private TextView gpuFanLabel;
    private TextView gpuFreqLabel;
    private TextView gpuLoadText;
    private TextView fanAutoLabel;
    private TextView fanMaxLabel;
    private TextView fanCustomLabel;
    private TextView fanSilentLabel;
    private TextView cpuFanValue;
    private TextView gpuFanValue;
    private TextView cpuFreqValue;
    private TextView gpuFreqValue;
    private TextView cpuLoadValue;
    private TextView gpuLoadValue;
    private TextView ethernetLabel;
    private TextView downloadValue;
    private TextView uploadValue;
    private TextView downloadUnit;
    private TextView uploadUnit;
    private TextView usageValue;
    private TextView monitorTitle;

    private TextView autoControlText;
    private TextView autoControlText2;
    private TextView maxControlText;
    private TextView maxControlText2;
    private TextView customControlText;
    private TextView customControlText2;
    private TextView silentControlText2;

    /**
     * The seven fixed slots of the card grid, in slot order 1 to 7. Child 0 of each slot is the
     * card that saveRepositionLayout records and the drag listener swaps.
     */
    private LinearLayout temperatureContainer;
    private LinearLayout controlContainer;
    private LinearLayout controlContainer2;
    private LinearLayout fanControlContainer;
    private LinearLayout fanSpeedContainer;
    private LinearLayout frequencyContainer;
    private LinearLayout ethernetContainer;
    private LinearLayout loadingContainer;
    private LinearLayout ramUsageContainer;

    /**
     * After bindCards these fields name slots, not card kinds: cardTemperature is whatever card
     * sits in slot 1, cardFanControl is the card in slot 2, and so on. Before that, they hold the
     * cards of their own names.
     */
    private CardView cardTemperature;
    /**
     * The two control card variants. Only one is used, chosen by fourFanButtons, and
     * cardFanControl starts out as that one.
     */
    private CardView cardFanControlAuto;
    private CardView cardFanControlAlt;
    private CardView cardFanControl;
    private CardView cardFanSpeed;
    private CardView cardFrequency;
    private CardView cardEthernet;
    private CardView cardLoading;
    private CardView cardRamUsage;

    private ImageButton autoControlButton;
    private ImageButton autoControlButton2;
    private ImageButton maxControlButton;
    private ImageButton maxControlButton2;
    private ImageButton customControlButton;
    private ImageButton customControlButton2;
    private ImageButton silentControlButton2;

    /**
     * Receives fresh slice data from updateUsageChart on each refresh.
     */
    private PieChartView usagePieChart;

    /**
     * 1 is normal mode with working fan buttons; 2 is reposition mode, where touching a card
     * starts a drag. A tap on the move button switches between them.
     */
    private int displayMode = 1;
    /**
     * Read once in onCreateView. A zero count hides the matching fan row. When both are zero, the
     * fan speed card is hidden, its slot gets no drag listener and loadRepositionLayout pins it to
     * slot 3.
     */
    private int cpuFanCount;
    private int gpuFanCount;
    private int gpuCount;
    /**
     * Zero-based index of the GPU shown. It is passed to every per-GPU getter in loadReadings and
     * shown in the labels as index + 1.
     */
    private int gpuIndex;
    /**
     * Tags of the two control card variants, used to recognise a control card in a saved order
     * whichever variant it was saved as.
     */
    private String fanControlTag;
    private String fanControlAltTag;
    private int fanControlId;
    private int fanControl2Id;
    /**
     * Identity of the fan speed card, used to move it back to slot 3 when the device has no fans.
     */
    private int fanSpeedId;
    private String fanSpeedTag;
    /**
     * Tag of the card in each slot 1 to 7. These are kept parallel to slot1Id to slot7Id and saved
     * together with them.
     */
    private String sequenceTag1;
    private String sequenceTag2;
    private String sequenceTag3;
    private String sequenceTag4;
    private String sequenceTag5;
    private String sequenceTag6;
    private String sequenceTag7;
    /**
     * View id of the card that bindCards places into each slot; loaded from prefs when a saved
     * order exists.
     */
    private int slot1Id;
    private int slot2Id;
    private int slot3Id;
    private int slot4Id;
    private int slot5Id;
    private int slot6Id;
    private int slot7Id;
    /**
     * True when a saved card order was loaded; when false, bindCards saves the default order.
     */
    private boolean repositioned;
    /**
     * True when ProtocolUtility reports silent mode support; this selects the four-button control
     * set.
     */
    private boolean fourFanButtons;
    /**
     * Scratch value rebuilt for each temperature in updateTemperatureView.
     */
    private String tempImageName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view and its host attaches it.
        View rootView = inflater.inflate(R.layout.activity_monitor, container, false);

        // The application context, not the activity, is handed to PairedWifiManager.getInstance.
        appContext = getActivity().getApplicationContext();
        prefs = PairedWifiManager.getInstance(appContext);

        // A positive getSilentModeSupport selects the second control set (auto, max, custom and
        // silent, styled by applyFanStyles) instead of the first (styled by applyAutoFanStyles).
        if (ProtocolUtility.getSilentModeSupport() > 0) {
            fourFanButtons = true;
        } else {
            fourFanButtons = false;
        }

        // Hardware counts are read once per view, so later changes are not seen until the view is
        // recreated.
        gpuCount = ProtocolUtility.getGpuCount();
        cpuFanCount = ProtocolUtility.getCpuFanCount();
        gpuFanCount = ProtocolUtility.getGpuFanCount();
        // A new view starts on the first GPU, matching the GPU1 labels set below.
        gpuIndex = 0;

        moveButton = (ImageButton) rootView.findViewById(R.id.img_move);
        moveBackground = (ImageButton) rootView.findViewById(R.id.img_move_bg);
        cpuTempIcon = (ImageView) rootView.findViewById(R.id.img_cputemp);
        gpuTempIcon = (ImageView) rootView.findViewById(R.id.img_gputemp);
        sysTempIcon = (ImageView) rootView.findViewById(R.id.img_systemp);
        cpuFreqIcon = (ImageView) rootView.findViewById(R.id.img_cpufreq);
        gpuFreqIcon = (ImageView) rootView.findViewById(R.id.img_gpufreq);
        arrowLeft = (ImageButton) rootView.findViewById(R.id.img_arrow_left);
        arrowRight = (ImageButton) rootView.findViewById(R.id.img_arrow_right);
        autoControlButton = (ImageButton) rootView.findViewById(R.id.img_autocontrol);
        autoControlButton2 = (ImageButton) rootView.findViewById(R.id.img_autocontrol2);
        maxControlButton = (ImageButton) rootView.findViewById(R.id.img_maxcontrol);
        maxControlButton2 = (ImageButton) rootView.findViewById(R.id.img_maxcontrol2);
        customControlButton = (ImageButton) rootView.findViewById(R.id.img_customcontrol);
        customControlButton2 = (ImageButton) rootView.findViewById(R.id.img_customcontrol2);
        silentControlButton2 = (ImageButton) rootView.findViewById(R.id.img_silentcontrol2);
        cpuTempValue = (TextView) rootView.findViewById(R.id.txt_cputempval);
        gpuTempValue = (TextView) rootView.findViewById(R.id.txt_gputempval);
        sysTempValue = (TextView) rootView.findViewById(R.id.txt_systempval);
        gpuTempLabel = (TextView) rootView.findViewById(R.id.txt_gputemp);
        gpuFanLabel = (TextView) rootView.findViewById(R.id.txt_gpufan);
        gpuFreqLabel = (TextView) rootView.findViewById(R.id.txt_gpufreq);
        gpuLoadText = (TextView) rootView.findViewById(R.id.txt_gpuload);
        autoControlText = (TextView) rootView.findViewById(R.id.txt_autocontrol);
        autoControlText2 = (TextView) rootView.findViewById(R.id.txt_autocontrol2);
        maxControlText = (TextView) rootView.findViewById(R.id.txt_maxcontrol);
        maxControlText2 = (TextView) rootView.findViewById(R.id.txt_maxcontrol2);
        customControlText = (TextView) rootView.findViewById(R.id.txt_customcontrol);
        customControlText2 = (TextView) rootView.findViewById(R.id.txt_customcontrol2);
        silentControlText2 = (TextView) rootView.findViewById(R.id.txt_silentcontrol2);
        cpuFanValue = (TextView) rootView.findViewById(R.id.txt_cpufanval);
        gpuFanValue = (TextView) rootView.findViewById(R.id.txt_gpufanval);
        cpuFreqValue = (TextView) rootView.findViewById(R.id.txt_cpufreqval);
        gpuFreqValue = (TextView) rootView.findViewById(R.id.txt_gpufreqval);
        cpuLoadValue = (TextView) rootView.findViewById(R.id.txt_cpuloadval);
        gpuLoadValue = (TextView) rootView.findViewById(R.id.txt_gpuloadval);
        ethernetLabel = (TextView) rootView.findViewById(R.id.txt_ethernet);
        downloadValue = (TextView) rootView.findViewById(R.id.txt_downloadval);
        uploadValue = (TextView) rootView.findViewById(R.id.txt_uploadval);
        downloadUnit = (TextView) rootView.findViewById(R.id.txt_downloadunit);
        uploadUnit = (TextView) rootView.findViewById(R.id.txt_uploadunit);
        usageValue = (TextView) rootView.findViewById(R.id.txt_usageval);
        usagePieChart = (PieChartView) rootView.findViewById(R.id.piechart);
        temperatureContainer = (LinearLayout) rootView.findViewById(R.id.temperature_container);
        controlContainer = (LinearLayout) rootView.findViewById(R.id.control_container);
        controlContainer2 = (LinearLayout) rootView.findViewById(R.id.control_container2);
        fanSpeedContainer = (LinearLayout) rootView.findViewById(R.id.fanspeed_container);
        frequencyContainer = (LinearLayout) rootView.findViewById(R.id.frequency_container);
        ethernetContainer = (LinearLayout) rootView.findViewById(R.id.ethernet_container);
        loadingContainer = (LinearLayout) rootView.findViewById(R.id.loading_container);
        ramUsageContainer = (LinearLayout) rootView.findViewById(R.id.ramusage_container);
        // Card fields first point at the cards of their own names; bindCards may later repoint
        // them to the saved slot order.
        cardTemperature = (CardView) rootView.findViewById(R.id.cardview_temperature);
        cardFanControlAuto = (CardView) rootView.findViewById(R.id.cardview_fancontrol);
        cardFanControlAlt = (CardView) rootView.findViewById(R.id.cardview_fancontrol2);
        cardFanSpeed = (CardView) rootView.findViewById(R.id.cardview_fanspeed);
        cardFrequency = (CardView) rootView.findViewById(R.id.cardview_frequency);
        cardEthernet = (CardView) rootView.findViewById(R.id.cardview_ethernet);
        cardLoading = (CardView) rootView.findViewById(R.id.cardview_loading);
        cardRamUsage = (CardView) rootView.findViewById(R.id.cardview_ramusage);
        layoutCpuFan = (RelativeLayout) rootView.findViewById(R.id.layout_cpufan);
        layoutGpuFan = (RelativeLayout) rootView.findViewById(R.id.layout_gpufan);
        monitorTitle = (TextView) rootView.findViewById(R.id.txt_monitor);

        // Default order: slot N holds the card from its own container. bindCards uses these tags
        // and the slot ids below when no saved order exists, and loadRepositionLayout overwrites
        // them when one does. sequenceTag2 and slot2Id are replaced by the control set branch.
        sequenceTag1 = (String) cardTemperature.getTag();
        fanControlTag = (String) cardFanControlAuto.getTag();
        fanControlAltTag = (String) cardFanControlAlt.getTag();
        sequenceTag2 = fanControlAltTag;
        fanSpeedTag = (String) cardFanSpeed.getTag();
        sequenceTag3 = (String) cardFanSpeed.getTag();
        sequenceTag4 = (String) cardFrequency.getTag();
        sequenceTag5 = (String) cardEthernet.getTag();
        sequenceTag6 = (String) cardLoading.getTag();
        sequenceTag7 = (String) cardRamUsage.getTag();
        slot1Id = R.id.cardview_temperature;
        fanControlId = R.id.cardview_fancontrol;
        fanControl2Id = R.id.cardview_fancontrol2;
        slot2Id = R.id.cardview_fancontrol2;
        fanSpeedId = R.id.cardview_fanspeed;
        slot3Id = R.id.cardview_fanspeed;
        slot4Id = R.id.cardview_frequency;
        slot5Id = R.id.cardview_ethernet;
        slot6Id = R.id.cardview_loading;
        slot7Id = R.id.cardview_ramusage;

        // The rest of the class works through the aliases, fanControlContainer and cardFanControl,
        // so this branch is the one place that decides which control set is live.
        if (fourFanButtons) {
            fanAutoButton = autoControlButton2;
            fanMaxButton = maxControlButton2;
            fanCustomButton = customControlButton2;
            fanSilentButton = silentControlButton2;
            fanAutoLabel = autoControlText2;
            fanMaxLabel = maxControlText2;
            fanCustomLabel = customControlText2;
            fanSilentLabel = silentControlText2;
            // The unused control container drops out of the layout, and slot 2 defaults to the
            // control card this device uses.
            controlContainer.setVisibility(View.GONE);
            fanControlContainer = controlContainer2;
            sequenceTag2 = fanControlAltTag;
            slot2Id = fanControl2Id;
            cardFanControl = cardFanControlAlt;
        } else {
            fanAutoButton = autoControlButton;
            fanMaxButton = maxControlButton;
            fanCustomButton = customControlButton;
            // The silent alias is bound to the second set even here. Its container is hidden just
            // below, and the silent listener applies styling only when fourFanButtons is true.
            fanSilentButton = silentControlButton2;
            fanAutoLabel = autoControlText;
            fanMaxLabel = maxControlText;
            fanCustomLabel = customControlText;
            fanSilentLabel = silentControlText2;
            // Hide the four-button container and use the three-button container as slot 2.
            controlContainer2.setVisibility(View.GONE);
            fanControlContainer = controlContainer;
            sequenceTag2 = fanControlTag;
            slot2Id = fanControlId;
            cardFanControl = cardFanControlAuto;
        }

        // With one GPU, either arrow would only wrap back to index 0, so the arrows are hidden and
        // the labels drop the number. With two or more GPUs, the first is labelled GPU1.
        if (gpuCount < 2) {
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);
            gpuTempLabel.setText("GPU");
            gpuFanLabel.setText("GPU");
            gpuFreqLabel.setText("GPU");
            gpuLoadText.setText("GPU");
        } else {
            gpuTempLabel.setText("GPU1");
            gpuFanLabel.setText("GPU1");
            gpuFreqLabel.setText("GPU1");
            gpuLoadText.setText("GPU1");
        }

        if (cpuFanCount == 0) {
            layoutCpuFan.setVisibility(View.GONE);
        }
        if (gpuFanCount == 0) {
            layoutGpuFan.setVisibility(View.GONE);
        }
        // With no fans at all, the fan speed card is hidden as well as both rows.
        if (cpuFanCount == 0 && gpuFanCount == 0) {
            cardFanSpeed.setVisibility(View.GONE);
        }

        // Must run after the control set branch: setupFanButtons attaches to the aliases, and
        // bindCards uses fourFanButtons, fanControlContainer and the default slot order.
        setupFanButtons();
        bindCards(rootView);
        return rootView;
    }

    /**
     * Installs the move, arrow and fan listeners. It is called from onCreateView and again when
     * reposition mode ends, where it restores the fan click listeners that entering the mode
     * cleared; the other listeners are simply replaced.
     */
    private void setupFanButtons() {
        moveBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering reposition mode sets the OK icon, the reposition title and move-style
                // card backgrounds, and makes the cards draggable.
                if (displayMode == 1) {
                    moveButton.setBackgroundResource(R.drawable.ic_ok);
                    monitorTitle.setText(R.string.monitor_reposition);
                    displayMode = 2;
                    setCardBackground(R.drawable.cardview_move);
                    setupCardDrag();
                    // With the fan listeners cleared, a tap on a fan button in this mode records
                    // no fan mode request.
                    fanAutoButton.setOnClickListener(null);
                    fanMaxButton.setOnClickListener(null);
                    fanCustomButton.setOnClickListener(null);
                    fanSilentButton.setOnClickListener(null);
                } else if (displayMode == 2) {
                    moveButton.setBackgroundResource(R.drawable.ic_move);
                    monitorTitle.setText(R.string.monitor_page_title);
                    displayMode = 1;
                    setCardBackground(R.drawable.cardview_normal);
                    setupFanButtons();
                    cardTemperature.setOnTouchListener(null);
                    cardFanControl.setOnTouchListener(null);
                    if (cpuFanCount > 0 || gpuFanCount > 0) {
                        cardFanSpeed.setOnTouchListener(null);
                    }
                    cardFrequency.setOnTouchListener(null);
                    cardEthernet.setOnTouchListener(null);
                    cardLoading.setOnTouchListener(null);
                    cardRamUsage.setOnTouchListener(null);
                    // saveRepositionLayout reads child 0 of each container, so the stored order is
                    // exactly what the drags left on screen.
                    saveRepositionLayout();
                }
            }
        });

        // The left arrow steps to the previous GPU and wraps around: with gpuCount 3, index 0
        // becomes -1 and wraps to 2, labelled GPU3. The loop only locates the current index; with
        // gpuCount 0 it finds nothing and just refreshes.
        arrowLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    arrowLeft.setBackgroundResource(R.drawable.ic_arrow_left_p);
                    for (int i = 0; i < gpuCount; i++) {
                        if (i == gpuIndex) {
                            gpuIndex--;
                            if (gpuIndex < 0) {
                                gpuIndex = gpuCount - 1;
                            }
                            String id = "GPU" + (gpuIndex + 1);
                            gpuTempLabel.setText(id);
                            gpuFanLabel.setText(id);
                            gpuFreqLabel.setText(id);
                            gpuLoadText.setText(id);
                            break;
                        }
                    }
                    // Re-reads at once so the views show the newly selected GPU without waiting
                    // for the next refresh.
                    refreshData();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    arrowLeft.setBackgroundResource(R.drawable.ic_arrow_left);
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs and the later ACTION_UP that restores the normal icon also reaches
                // this listener.
                return false;
            }
        });

        // The right arrow steps forward and wraps around: with gpuCount 2, index 1 becomes 2,
        // which is not below 2, so it wraps to 0 and shows GPU1.
        arrowRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    arrowRight.setBackgroundResource(R.drawable.ic_arrow_right_p);
                    for (int i = 0; i < gpuCount; i++) {
                        if (i == gpuIndex) {
                            gpuIndex++;
                            if (gpuIndex >= gpuCount) {
                                gpuIndex = 0;
                            }
                            String id = "GPU" + (gpuIndex + 1);
                            gpuTempLabel.setText(id);
                            gpuFanLabel.setText(id);
                            gpuFreqLabel.setText(id);
                            gpuLoadText.setText(id);
                            break;
                        }
                    }
                    refreshData();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    arrowRight.setBackgroundResource(R.drawable.ic_arrow_right);
                }
                return false;
            }
        });

        // Every fan button follows the same steps. It may show the reconnect dialog, then holds
        // fan mode refresh for one second with SystemInfo.refreshInterval lowered from 1000 to
        // 100. It then styles the tapped button at once and finally records the request in
        // ProtocolUtility's static fields.
        fanAutoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog does not stop the tap; the request below is still recorded.
                if (reconnectPending) {
                    ((SystemInfo) getActivity()).showReconnectDialog();
                }
                fanModeRefreshOn = false;
                SystemInfo.refreshInterval = 100;
                // The Handler is created on the thread handling the click and runs the reset there
                // after 1000 ms. A tap does not cancel an earlier reset: taps at 0 and 600 ms give
                // a reset at 1000 ms, only 400 ms after the second tap.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fanModeRefreshOn = true;
                        SystemInfo.refreshInterval = 1000;
                    }
                }, 1000L);

                if (fourFanButtons) {
                    applyFanStyles(R.drawable.btn_fan_auto_p, R.drawable.btn_fan_max,
                            R.drawable.btn_fan_custom, R.drawable.btn_fan_silent,
                            "#00aec7", "#b2b2b2", "#b2b2b2", "#b2b2b2");
                } else {
                    applyAutoFanStyles(R.drawable.btn_fan_auto_p, R.drawable.btn_fan_max,
                            R.drawable.btn_fan_custom, "#00aec7", "#b2b2b2", "#b2b2b2");
                }

                // fanModeRequested flags a pending request and requestedFanMode holds its code, 1
                // for auto. These codes are the same ones updateFanModeView reads back from the
                // status.
                ProtocolUtility.fanModeRequested = true;
                ProtocolUtility.requestedFanMode = 1;
            }
        });

        fanMaxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reconnectPending) {
                    ((SystemInfo) getActivity()).showReconnectDialog();
                }
                fanModeRefreshOn = false;
                SystemInfo.refreshInterval = 100;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fanModeRefreshOn = true;
                        SystemInfo.refreshInterval = 1000;
                    }
                }, 1000L);

                if (fourFanButtons) {
                    applyFanStyles(R.drawable.btn_fan_auto, R.drawable.btn_fan_max_p,
                            R.drawable.btn_fan_custom, R.drawable.btn_fan_silent,
                            "#b2b2b2", "#00aec7", "#b2b2b2", "#b2b2b2");
                } else {
                    applyAutoFanStyles(R.drawable.btn_fan_auto, R.drawable.btn_fan_max_p,
                            R.drawable.btn_fan_custom, "#b2b2b2", "#00aec7", "#b2b2b2");
                }

                // Code 2 is max.
                ProtocolUtility.fanModeRequested = true;
                ProtocolUtility.requestedFanMode = 2;
            }
        });

        fanCustomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reconnectPending) {
                    ((SystemInfo) getActivity()).showReconnectDialog();
                }
                fanModeRefreshOn = false;
                SystemInfo.refreshInterval = 100;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fanModeRefreshOn = true;
                        SystemInfo.refreshInterval = 1000;
                    }
                }, 1000L);

                if (fourFanButtons) {
                    applyFanStyles(R.drawable.btn_fan_auto, R.drawable.btn_fan_max,
                            R.drawable.btn_fan_custom_p, R.drawable.btn_fan_silent,
                            "#b2b2b2", "#b2b2b2", "#00aec7", "#b2b2b2");
                } else {
                    applyAutoFanStyles(R.drawable.btn_fan_auto, R.drawable.btn_fan_max,
                            R.drawable.btn_fan_custom_p, "#b2b2b2", "#b2b2b2", "#00aec7");
                }

                // Code 3 is custom.
                ProtocolUtility.fanModeRequested = true;
                ProtocolUtility.requestedFanMode = 3;
            }
        });

        fanSilentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reconnectPending) {
                    ((SystemInfo) getActivity()).showReconnectDialog();
                }
                fanModeRefreshOn = false;
                SystemInfo.refreshInterval = 100;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fanModeRefreshOn = true;
                        SystemInfo.refreshInterval = 1000;
                    }
                }, 1000L);

                // Silent is styled only with four fan buttons. This matches updateFanModeView,
                // which ignores code 4 otherwise.
                if (fourFanButtons) {
                    applyFanStyles(R.drawable.btn_fan_auto, R.drawable.btn_fan_max,
                            R.drawable.btn_fan_custom, R.drawable.btn_fan_silent_p,
                            "#b2b2b2", "#b2b2b2", "#b2b2b2", "#00aec7");
                }

                // Code 4 is silent.
                ProtocolUtility.fanModeRequested = true;
                ProtocolUtility.requestedFanMode = 4;
            }
        });
    }

    /**
     * Makes the seven slot cards draggable. Each touch listener starts a drag whose local state is
     * the card view itself, and the drag listener below works from that local state rather than
     * from the ClipData text.
     */
    private void setupCardDrag() {
        cardTemperature.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.startDrag(new ClipData(ClipData.newPlainText("viewTemperature", "viewTemperature")),
                        new View.DragShadowBuilder(v), v, 0);
                return false;
            }
        });

        cardFanControl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.startDrag(new ClipData(ClipData.newPlainText("viewControl", "viewControl")),
                        new View.DragShadowBuilder(v), v, 0);
                return false;
            }
        });

        // The fan speed card gets a touch listener even without fans; it is hidden then, and its
        // slot has no drag listener.
        cardFanSpeed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.startDrag(new ClipData(ClipData.newPlainText("viewFanSpeed", "viewFanSpeed")),
                        new View.DragShadowBuilder(v), v, 0);
                return false;
            }
        });

        cardFrequency.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.startDrag(new ClipData(ClipData.newPlainText("viewFrequency", "viewFrequency")),
                        new View.DragShadowBuilder(v), v, 0);
                return false;
            }
        });

        cardEthernet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.startDrag(new ClipData(ClipData.newPlainText("viewEthernet", "viewEthernet")),
                        new View.DragShadowBuilder(v), v, 0);
                return false;
            }
        });

        cardLoading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.startDrag(new ClipData(ClipData.newPlainText("viewLoading", "viewLoading")),
                        new View.DragShadowBuilder(v), v, 0);
                return false;
            }
        });

        cardRamUsage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.startDrag(new ClipData(ClipData.newPlainText("viewRAMUsage", "viewRAMUsage")),
                        new View.DragShadowBuilder(v), v, 0);
                return false;
            }
        });

        // One listener serves every slot container. Returning true for ACTION_DRAG_STARTED is what
        // lets a container receive the later events of the drag, and every case here returns true.
        View.OnDragListener dragListener = new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                Log.i(TAG, "container.onDrag called======");
                View draggedView = (View) event.getLocalState();
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        Log.i(TAG, "Enter");
                        return true;
                    // Swaps happen live while the pointer moves over a slot, not on drop. The
                    // order on screen is updated continuously, and ACTION_DROP has nothing left to
                    // do.
                    case DragEvent.ACTION_DRAG_LOCATION:
                        Log.i(TAG, "Location");
                        // Swap the dragged card with the card currently held by this container
                        ViewGroup parent = (ViewGroup) v;
                        View currentChild = parent.getChildAt(0);
                        if (draggedView != currentChild) {
                            // Both views are removed before either is added, because a view can
                            // have only one parent and addView throws for a view that still has
                            // one. Example: dragging the slot 4 card over slot 1 puts it in slot 1
                            // and moves slot 1's card to slot 4.
                            ViewGroup draggedParent = (ViewGroup) draggedView.getParent();
                            parent.removeView(currentChild);
                            draggedParent.removeView(draggedView);
                            parent.addView(draggedView);
                            draggedParent.addView(currentChild);
                        }
                        return true;
                    case DragEvent.ACTION_DRAG_EXITED:
                        Log.i(TAG, "Exit");
                        return true;
                    case DragEvent.ACTION_DROP:
                        Log.i(TAG, "Drop");
                        return true;
                    // Each listening container receives ACTION_DRAG_ENDED, so the card becomes
                    // visible again with the move-mode background even when the drag ends outside
                    // every slot.
                    case DragEvent.ACTION_DRAG_ENDED:
                        Log.i(TAG, "End");
                        draggedView.setAlpha(1.0f);
                        draggedView.setBackgroundResource(R.drawable.cardview_move);
                        return true;
                    // Each container receives this too; it hides the original card so only the
                    // drag shadow shows while the card moves.
                    case DragEvent.ACTION_DRAG_STARTED:
                        draggedView.setAlpha(0.0f);
                        Log.i(TAG, "Start");
                        return true;
                    default:
                        return true;
                }
            }
        };

        temperatureContainer.setOnDragListener(dragListener);
        fanControlContainer.setOnDragListener(dragListener);
        // Without fans, the hidden fan speed slot gets no drag listener, so no card can be swapped
        // into it.
        if (cpuFanCount > 0 || gpuFanCount > 0) {
            fanSpeedContainer.setOnDragListener(dragListener);
        }
        frequencyContainer.setOnDragListener(dragListener);
        ethernetContainer.setOnDragListener(dragListener);
        loadingContainer.setOnDragListener(dragListener);
        ramUsageContainer.setOnDragListener(dragListener);
    }

    /**
     * Places cards into slots. It loads any saved order, reconciles the control card variant,
     * repoints the card fields by slot id and then rebuilds each container. On first use it saves
     * the default order so later loads find one.
     */
    private void bindCards(View rootView) {
        loadRepositionLayout();

        // Point the slot holding a fan control card at the variant used on this device
        if (repositioned) {
            // Only the first slot, in order 1 to 7, whose tag matches either control tag is
            // changed. Example: an order saved in three-button mode has fanControlTag in slot 5;
            // with fourFanButtons now true, slot 5 becomes fanControlAltTag and fanControl2Id. If
            // no slot matches, nothing changes.
            if (!sequenceTag1.equals(fanControlTag) && !sequenceTag1.equals(fanControlAltTag)) {
                if (!sequenceTag2.equals(fanControlTag) && !sequenceTag2.equals(fanControlAltTag)) {
                    if (!sequenceTag3.equals(fanControlTag) && !sequenceTag3.equals(fanControlAltTag)) {
                        if (!sequenceTag4.equals(fanControlTag) && !sequenceTag4.equals(fanControlAltTag)) {
                            if (!sequenceTag5.equals(fanControlTag) && !sequenceTag5.equals(fanControlAltTag)) {
                                if (!sequenceTag6.equals(fanControlTag) && !sequenceTag6.equals(fanControlAltTag)) {
                                    if (sequenceTag7.equals(fanControlTag) || sequenceTag7.equals(fanControlAltTag)) {
                                        if (!fourFanButtons) {
                                            if (!sequenceTag7.equals(fanControlTag)) {
                                                sequenceTag7 = fanControlTag;
                                                slot7Id = fanControlId;
                                            }
                                        } else {
                                            if (!sequenceTag7.equals(fanControlAltTag)) {
                                                sequenceTag7 = fanControlAltTag;
                                                slot7Id = fanControl2Id;
                                            }
                                        }
                                    }
                                } else {
                                    if (!fourFanButtons) {
                                        if (!sequenceTag6.equals(fanControlTag)) {
                                            sequenceTag6 = fanControlTag;
                                            slot6Id = fanControlId;
                                        }
                                    } else {
                                        if (!sequenceTag6.equals(fanControlAltTag)) {
                                            sequenceTag6 = fanControlAltTag;
                                            slot6Id = fanControl2Id;
                                        }
                                    }
                                }
                            } else {
                                if (!fourFanButtons) {
                                    if (!sequenceTag5.equals(fanControlTag)) {
                                        sequenceTag5 = fanControlTag;
                                        slot5Id = fanControlId;
                                    }
                                } else {
                                    if (!sequenceTag5.equals(fanControlAltTag)) {
                                        sequenceTag5 = fanControlAltTag;
                                        slot5Id = fanControl2Id;
                                    }
                                }
                            }
                        } else {
                            if (!fourFanButtons) {
                                if (!sequenceTag4.equals(fanControlTag)) {
                                    sequenceTag4 = fanControlTag;
                                    slot4Id = fanControlId;
                                }
                            } else {
                                if (!sequenceTag4.equals(fanControlAltTag)) {
                                    sequenceTag4 = fanControlAltTag;
                                    slot4Id = fanControl2Id;
                                }
                            }
                        }
                    } else {
                        if (!fourFanButtons) {
                            if (!sequenceTag3.equals(fanControlTag)) {
                                sequenceTag3 = fanControlTag;
                                slot3Id = fanControlId;
                            }
                        } else {
                            if (!sequenceTag3.equals(fanControlAltTag)) {
                                sequenceTag3 = fanControlAltTag;
                                slot3Id = fanControl2Id;
                            }
                        }
                    }
                } else {
                    if (!fourFanButtons) {
                        if (!sequenceTag2.equals(fanControlTag)) {
                            sequenceTag2 = fanControlTag;
                            slot2Id = fanControlId;
                        }
                    } else {
                        if (!sequenceTag2.equals(fanControlAltTag)) {
                            sequenceTag2 = fanControlAltTag;
                            slot2Id = fanControl2Id;
                        }
                    }
                }
            } else {
                if (!fourFanButtons) {
                    if (!sequenceTag1.equals(fanControlTag)) {
                        sequenceTag1 = fanControlTag;
                        slot1Id = fanControlId;
                    }
                } else {
                    if (!sequenceTag1.equals(fanControlAltTag)) {
                        sequenceTag1 = fanControlAltTag;
                        slot1Id = fanControl2Id;
                    }
                }
            }
        }

        // findViewById searches the whole tree under rootView, so each card is found whichever
        // container holds it now.
        cardTemperature = (CardView) rootView.findViewById(slot1Id);
        cardFanControl = (CardView) rootView.findViewById(slot2Id);
        if (cpuFanCount > 0 || gpuFanCount > 0) {
            cardFanSpeed = (CardView) rootView.findViewById(slot3Id);
        }
        cardFrequency = (CardView) rootView.findViewById(slot4Id);
        cardEthernet = (CardView) rootView.findViewById(slot5Id);
        cardLoading = (CardView) rootView.findViewById(slot6Id);
        cardRamUsage = (CardView) rootView.findViewById(slot7Id);

        // All containers are emptied before any card is added, because a card may still sit in a
        // container later in the list and adding it while it has a parent would throw. Without
        // fans, the fan speed container is left as it is; this works because slot 3 then holds the
        // fan speed card, by default or after loadRepositionLayout.
        temperatureContainer.removeAllViews();
        fanControlContainer.removeAllViews();
        if (cpuFanCount > 0 || gpuFanCount > 0) {
            fanSpeedContainer.removeAllViews();
        }
        frequencyContainer.removeAllViews();
        ethernetContainer.removeAllViews();
        loadingContainer.removeAllViews();
        ramUsageContainer.removeAllViews();

        temperatureContainer.addView(cardTemperature);
        fanControlContainer.addView(cardFanControl);
        if (cpuFanCount > 0 || gpuFanCount > 0) {
            fanSpeedContainer.addView(cardFanSpeed);
        }
        frequencyContainer.addView(cardFrequency);
        ethernetContainer.addView(cardEthernet);
        loadingContainer.addView(cardLoading);
        ramUsageContainer.addView(cardRamUsage);

        // On first run, writes the default order together with version 1 and the repositioned
        // flag.
        if (!repositioned) {
            saveRepositionLayout();
        }
    }

    /**
     * Pulls one snapshot of every reading from ProtocolUtility's static getters, with per-GPU
     * values taken for gpuIndex. It touches no views, so refreshData can call it before checking
     * for an activity.
     */
    private void loadReadings() {
        cpuTemp = ProtocolUtility.getCpuTemperature();
        gpuTemp = ProtocolUtility.getGpuTemperature(gpuIndex);
        systemTemp = ProtocolUtility.getSystemTemperature();
        fanMode = ProtocolUtility.getFanControlStatus();

        // Fan speeds are fetched only for fan types that exist. Otherwise the field keeps its
        // earlier value, which updateFanSpeedView then does not read.
        if (cpuFanCount > 0) {
            cpuFanSpeed = ProtocolUtility.getCpuFanSpeed();
        }
        if (gpuFanCount > 0) {
            gpuFanSpeed = ProtocolUtility.getGpuFanSpeed(gpuIndex);
        }

        cpuFreq = ProtocolUtility.getCpuFrequency();
        cpuOcMode = ProtocolUtility.getCpuOcMode();
        gpuFreq = ProtocolUtility.getGpuFrequency(gpuIndex);
        gpuOcMode = ProtocolUtility.getGpuOcMode(gpuIndex);

        uploadRate = ProtocolUtility.getEthernetUpload();
        uploadUnitCode = ProtocolUtility.getEthernetUploadUnit();
        downloadRate = ProtocolUtility.getEthernetDownload();
        downloadUnitCode = ProtocolUtility.getEthernetDownloadUnit();
        wifiUploadRate = ProtocolUtility.getWifiUpload();
        wifiUploadUnitCode = ProtocolUtility.getWifiUploadUnit();
        wifiDownloadRate = ProtocolUtility.getWifiDownload();
        wifiDownloadUnitCode = ProtocolUtility.getWifiDownloadUnit();

        cpuLoad = ProtocolUtility.getCpuUsage();
        gpuLoad = ProtocolUtility.getGpuUsage(gpuIndex);
        usage = ProtocolUtility.getRamUsage();
    }

    /**
     * Reads a saved order only when the version pref is 1. Otherwise repositioned keeps its
     * current value and the defaults set in onCreateView stay. Missing keys fall back to empty
     * tags and id 0.
     */
    private void loadRepositionLayout() {
        if (prefs.getIntPref("PREF_IS_REPOSITION_VERSION", 0) == 1) {
            repositioned = prefs.getBooleanPref("PREF_IS_REPOSITIONED", false);
            if (repositioned) {
                sequenceTag1 = prefs.getStringPref("PREF_REPOSITION_SEQUENCE_1S", "");
                sequenceTag2 = prefs.getStringPref("PREF_REPOSITION_SEQUENCE_2S", "");
                sequenceTag3 = prefs.getStringPref("PREF_REPOSITION_SEQUENCE_3S", "");
                sequenceTag4 = prefs.getStringPref("PREF_REPOSITION_SEQUENCE_4S", "");
                sequenceTag5 = prefs.getStringPref("PREF_REPOSITION_SEQUENCE_5S", "");
                sequenceTag6 = prefs.getStringPref("PREF_REPOSITION_SEQUENCE_6S", "");
                sequenceTag7 = prefs.getStringPref("PREF_REPOSITION_SEQUENCE_7S", "");
                slot1Id = prefs.getIntPref("PREF_REPOSITION_SEQUENCE_1", 0);
                slot2Id = prefs.getIntPref("PREF_REPOSITION_SEQUENCE_2", 0);
                slot3Id = prefs.getIntPref("PREF_REPOSITION_SEQUENCE_3", 0);
                slot4Id = prefs.getIntPref("PREF_REPOSITION_SEQUENCE_4", 0);
                slot5Id = prefs.getIntPref("PREF_REPOSITION_SEQUENCE_5", 0);
                slot6Id = prefs.getIntPref("PREF_REPOSITION_SEQUENCE_6", 0);
                slot7Id = prefs.getIntPref("PREF_REPOSITION_SEQUENCE_7", 0);

                // Without fans the hidden fan speed card is moved back to slot 3, shifting the cards between
                if (cpuFanCount == 0 && gpuFanCount == 0) {
                    // Example: the order A B C D S E G, with the fan speed card S in slot 5,
                    // becomes A B S C D E G, since the cards in slots 3 and 4 each move down one
                    // slot. Starting from slot 1, S A B becomes A B S. Slot 3's id is set to
                    // fanSpeedId at the end.
                    if (sequenceTag1.equals(fanSpeedTag)) {
                        sequenceTag1 = sequenceTag2;
                        sequenceTag2 = sequenceTag3;
                        sequenceTag3 = fanSpeedTag;
                        slot1Id = slot2Id;
                        slot2Id = slot3Id;
                    } else if (!sequenceTag2.equals(fanSpeedTag)) {
                        if (sequenceTag3.equals(fanSpeedTag)) {
                            // Already in slot 3, so nothing is shifted.
                            return;
                        } else if (sequenceTag4.equals(fanSpeedTag)) {
                            sequenceTag4 = sequenceTag3;
                            sequenceTag3 = fanSpeedTag;
                            slot4Id = slot3Id;
                        } else if (sequenceTag5.equals(fanSpeedTag)) {
                            sequenceTag5 = sequenceTag4;
                            sequenceTag4 = sequenceTag3;
                            sequenceTag3 = fanSpeedTag;
                            slot5Id = slot4Id;
                            slot4Id = slot3Id;
                        } else if (sequenceTag6.equals(fanSpeedTag)) {
                            sequenceTag6 = sequenceTag5;
                            sequenceTag5 = sequenceTag4;
                            sequenceTag4 = sequenceTag3;
                            sequenceTag3 = fanSpeedTag;
                            slot6Id = slot5Id;
                            slot5Id = slot4Id;
                            slot4Id = slot3Id;
                        } else if (sequenceTag7.equals(fanSpeedTag)) {
                            sequenceTag7 = sequenceTag6;
                            sequenceTag6 = sequenceTag5;
                            sequenceTag5 = sequenceTag4;
                            sequenceTag4 = sequenceTag3;
                            sequenceTag3 = fanSpeedTag;
                            slot7Id = slot6Id;
                            slot6Id = slot5Id;
                            slot5Id = slot4Id;
                            slot4Id = slot3Id;
                        } else {
                            // The fan speed card is in no slot, so the saved order is kept
                            // unchanged.
                            return;
                        }
                    } else {
                        sequenceTag2 = sequenceTag3;
                        sequenceTag3 = fanSpeedTag;
                        slot2Id = slot3Id;
                    }
                    // Only the shifting branches reach this line, so after any shift slot 3 holds
                    // the fan speed card's id.
                    slot3Id = fanSpeedId;
                }
            }
        }
    }

    /**
     * Shows the home screen, which puts this app in the background without closing the fragment.
     */
    private void goHome() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    /**
     * Applies one background to all seven slot cards, including the fan speed card while it is
     * hidden.
     */
    private void setCardBackground(int resourceId) {
        cardTemperature.setBackgroundResource(resourceId);
        cardFanControl.setBackgroundResource(resourceId);
        cardFanSpeed.setBackgroundResource(resourceId);
        cardFrequency.setBackgroundResource(resourceId);
        cardEthernet.setBackgroundResource(resourceId);
        cardLoading.setBackgroundResource(resourceId);
        cardRamUsage.setBackgroundResource(resourceId);
    }

    /**
     * Four-button styling. Each button gets an image and its label a color: the pressed drawable
     * with #00aec7 marks the selected mode, and #b2b2b2 marks the others.
     */
    private void applyFanStyles(int autoBtn, int maxBtn, int customBtn, int silentBtn,
                                 String autoColor, String maxColor, String customColor, String silentColor) {
        fanAutoButton.setImageResource(autoBtn);
        // Color.parseColor accepts the "#rrggbb" strings every caller passes; a malformed string
        // would throw IllegalArgumentException.
        fanAutoLabel.setTextColor(Color.parseColor(autoColor));
        fanMaxButton.setImageResource(maxBtn);
        fanMaxLabel.setTextColor(Color.parseColor(maxColor));
        fanCustomButton.setImageResource(customBtn);
        fanCustomLabel.setTextColor(Color.parseColor(customColor));
        fanSilentButton.setImageResource(silentBtn);
        fanSilentLabel.setTextColor(Color.parseColor(silentColor));
    }

    /**
     * Three-button styling for devices without the silent button, which is left untouched with
     * its label.
     */
    private void applyAutoFanStyles(int autoBtn, int maxBtn, int customBtn,
                                     String autoColor, String maxColor, String customColor) {
        fanAutoButton.setImageResource(autoBtn);
        fanAutoLabel.setTextColor(Color.parseColor(autoColor));
        fanMaxButton.setImageResource(maxBtn);
        fanMaxLabel.setTextColor(Color.parseColor(maxColor));
        fanCustomButton.setImageResource(customBtn);
        fanCustomLabel.setTextColor(Color.parseColor(customColor));
    }

    /**
     * Writes child 0 of each slot in order 1 to 7, with tags under the S keys and view ids under
     * the plain keys, then the version and flag that loadRepositionLayout checks.
     * fanSpeedContainer is read even without fans, which works because bindCards leaves its card
     * in place then.
     */
    private void saveRepositionLayout() {
        prefs.putStringPref("PREF_REPOSITION_SEQUENCE_1S",
                (String) temperatureContainer.getChildAt(0).getTag());
        prefs.putStringPref("PREF_REPOSITION_SEQUENCE_2S",
                (String) fanControlContainer.getChildAt(0).getTag());
        prefs.putStringPref("PREF_REPOSITION_SEQUENCE_3S",
                (String) fanSpeedContainer.getChildAt(0).getTag());
        prefs.putStringPref("PREF_REPOSITION_SEQUENCE_4S",
                (String) frequencyContainer.getChildAt(0).getTag());
        prefs.putStringPref("PREF_REPOSITION_SEQUENCE_5S",
                (String) ethernetContainer.getChildAt(0).getTag());
        prefs.putStringPref("PREF_REPOSITION_SEQUENCE_6S",
                (String) loadingContainer.getChildAt(0).getTag());
        prefs.putStringPref("PREF_REPOSITION_SEQUENCE_7S",
                (String) ramUsageContainer.getChildAt(0).getTag());
        prefs.putIntPref("PREF_REPOSITION_SEQUENCE_1",
                temperatureContainer.getChildAt(0).getId());
        prefs.putIntPref("PREF_REPOSITION_SEQUENCE_2",
                fanControlContainer.getChildAt(0).getId());
        prefs.putIntPref("PREF_REPOSITION_SEQUENCE_3",
                fanSpeedContainer.getChildAt(0).getId());
        prefs.putIntPref("PREF_REPOSITION_SEQUENCE_4",
                frequencyContainer.getChildAt(0).getId());
        prefs.putIntPref("PREF_REPOSITION_SEQUENCE_5",
                ethernetContainer.getChildAt(0).getId());
        prefs.putIntPref("PREF_REPOSITION_SEQUENCE_6",
                loadingContainer.getChildAt(0).getId());
        prefs.putIntPref("PREF_REPOSITION_SEQUENCE_7",
                ramUsageContainer.getChildAt(0).getId());
        prefs.putIntPref("PREF_IS_REPOSITION_VERSION", 1);
        prefs.putBooleanPref("PREF_IS_REPOSITIONED", true);
    }

    /**
     * Chooses the source to show: Ethernet when either Ethernet rate is nonzero, else WiFi when
     * either WiFi rate is nonzero, else zeros in kbps. Example: Ethernet 0 and 0 with a WiFi
     * download of 12 at unit code 1 shows the WiFi label and 12 Mbps.
     */
    private void updateEthernetView() {
        if (downloadRate == 0 && uploadRate == 0) {
            if (wifiDownloadRate == 0 && wifiUploadRate == 0) {
                // When both sources are idle, the label is not set, so it keeps whichever of
                // Ethernet or WiFi was shown last, or the layout's text.
                downloadValue.setText(downloadRate.toString());
                uploadValue.setText(uploadRate.toString());
                uploadUnit.setText(R.string.monitor_ethernet_unit_kbps);
                downloadUnit.setText(R.string.monitor_ethernet_unit_kbps);
            } else {
                ethernetLabel.setText(R.string.monitor_wifi);
                downloadValue.setText(wifiDownloadRate.toString());
                uploadValue.setText(wifiUploadRate.toString());
                // Unit code 0 is kbps and 1 is Mbps; any other code leaves the previous unit text.
                if (wifiUploadUnitCode.equals(Integer.valueOf(0))) {
                    uploadUnit.setText(R.string.monitor_ethernet_unit_kbps);
                } else if (wifiUploadUnitCode.equals(Integer.valueOf(1))) {
                    uploadUnit.setText(R.string.monitor_ethernet_unit_mbps);
                }
                if (wifiDownloadUnitCode.equals(Integer.valueOf(0))) {
                    downloadUnit.setText(R.string.monitor_ethernet_unit_kbps);
                } else if (wifiDownloadUnitCode.equals(Integer.valueOf(1))) {
                    downloadUnit.setText(R.string.monitor_ethernet_unit_mbps);
                }
            }
        } else {
            ethernetLabel.setText(R.string.monitor_ethernet);
            downloadValue.setText(downloadRate.toString());
            uploadValue.setText(uploadRate.toString());
            if (uploadUnitCode.equals(Integer.valueOf(0))) {
                uploadUnit.setText(R.string.monitor_ethernet_unit_kbps);
            } else if (uploadUnitCode.equals(Integer.valueOf(1))) {
                uploadUnit.setText(R.string.monitor_ethernet_unit_mbps);
            }
            if (downloadUnitCode.equals(Integer.valueOf(0))) {
                downloadUnit.setText(R.string.monitor_ethernet_unit_kbps);
            } else if (downloadUnitCode.equals(Integer.valueOf(1))) {
                downloadUnit.setText(R.string.monitor_ethernet_unit_mbps);
            }
        }
    }

    /**
     * Maps fanMode 1 to auto, 2 to max, 3 to custom and 4 to silent (four fan buttons only). Any
     * other value leaves the buttons as they are.
     */
    private void updateFanModeView() {
        // fanMode is the status the device reports, so once the one-second hold after a tap ends,
        // the buttons follow the device rather than the last tap.
        if (fanMode.intValue() == 1) {
            if (!fourFanButtons) {
                applyAutoFanStyles(R.drawable.btn_fan_auto_p, R.drawable.btn_fan_max,
                        R.drawable.btn_fan_custom, "#00aec7", "#b2b2b2", "#b2b2b2");
            } else {
                applyFanStyles(R.drawable.btn_fan_auto_p, R.drawable.btn_fan_max,
                        R.drawable.btn_fan_custom, R.drawable.btn_fan_silent,
                        "#00aec7", "#b2b2b2", "#b2b2b2", "#b2b2b2");
            }
        } else if (fanMode.intValue() == 2) {
            if (!fourFanButtons) {
                applyAutoFanStyles(R.drawable.btn_fan_auto, R.drawable.btn_fan_max_p,
                        R.drawable.btn_fan_custom, "#b2b2b2", "#00aec7", "#b2b2b2");
            } else {
                applyFanStyles(R.drawable.btn_fan_auto, R.drawable.btn_fan_max_p,
                        R.drawable.btn_fan_custom, R.drawable.btn_fan_silent,
                        "#b2b2b2", "#00aec7", "#b2b2b2", "#b2b2b2");
            }
        } else if (fanMode.intValue() == 3) {
            if (!fourFanButtons) {
                applyAutoFanStyles(R.drawable.btn_fan_auto, R.drawable.btn_fan_max,
                        R.drawable.btn_fan_custom_p, "#b2b2b2", "#b2b2b2", "#00aec7");
            } else {
                applyFanStyles(R.drawable.btn_fan_auto, R.drawable.btn_fan_max,
                        R.drawable.btn_fan_custom_p, R.drawable.btn_fan_silent,
                        "#b2b2b2", "#b2b2b2", "#00aec7", "#b2b2b2");
            }
        } else if (fanMode.intValue() == 4 && fourFanButtons) {
            applyFanStyles(R.drawable.btn_fan_auto, R.drawable.btn_fan_max,
                    R.drawable.btn_fan_custom, R.drawable.btn_fan_silent_p,
                    "#b2b2b2", "#b2b2b2", "#b2b2b2", "#00aec7");
        }
    }

    private void updateFanSpeedView() {
        if (cpuFanCount > 0) {
            // 65535 and -1 both show as --; any other value is shown as a number.
            if (cpuFanSpeed.intValue() == 65535 || cpuFanSpeed.intValue() == -1) {
                cpuFanValue.setText("--");
            } else {
                cpuFanValue.setText(cpuFanSpeed.toString());
            }
        }
        if (gpuFanCount > 0) {
            if (gpuFanSpeed.intValue() == 65535 || gpuFanSpeed.intValue() == -1) {
                gpuFanValue.setText("--");
            } else {
                gpuFanValue.setText(gpuFanSpeed.toString());
            }
        }
    }

    private void updateFrequencyView() {
        // OC mode codes 0 to 4 choose the icon; any other code keeps the current icon.
        if (cpuOcMode.intValue() == 1) {
            cpuFreqIcon.setBackgroundResource(R.drawable.ic_card_cpu_normal);
        } else if (cpuOcMode.intValue() == 2) {
            cpuFreqIcon.setBackgroundResource(R.drawable.ic_card_cpu_fast);
        } else if (cpuOcMode.intValue() == 3) {
            cpuFreqIcon.setBackgroundResource(R.drawable.ic_card_cpu_boosted);
        } else if (cpuOcMode.intValue() == 4) {
            cpuFreqIcon.setBackgroundResource(R.drawable.ic_card_cpu_extreme);
        } else if (cpuOcMode.intValue() == 0) {
            cpuFreqIcon.setBackgroundResource(R.drawable.ic_card_noneoc);
        }

        if (gpuOcMode.intValue() == 1) {
            gpuFreqIcon.setBackgroundResource(R.drawable.ic_card_gpu_normal);
        } else if (gpuOcMode.intValue() == 2) {
            gpuFreqIcon.setBackgroundResource(R.drawable.ic_card_gpu_fast);
        } else if (gpuOcMode.intValue() == 3) {
            gpuFreqIcon.setBackgroundResource(R.drawable.ic_card_gpu_boosted);
        } else if (gpuOcMode.intValue() == 4) {
            gpuFreqIcon.setBackgroundResource(R.drawable.ic_card_gpu_extreme);
        } else if (gpuOcMode.intValue() == 0) {
            gpuFreqIcon.setBackgroundResource(R.drawable.ic_card_noneoc);
        }

        // As with fan speeds, 65535 and -1 show as --.
        if (cpuFreq.intValue() == 65535 || cpuFreq.intValue() == -1) {
            cpuFreqValue.setText("--");
        } else {
            cpuFreqValue.setText(cpuFreq.toString());
        }

        if (gpuFreq.intValue() == 65535 || gpuFreq.intValue() == -1) {
            gpuFreqValue.setText("--");
        } else {
            gpuFreqValue.setText(gpuFreq.toString());
        }
    }

    private void updateLoadView() {
        // Load uses 255 and -1 as its no-value markers, not 65535.
        if (cpuLoad.intValue() == 255 || cpuLoad.intValue() == -1) {
            cpuLoadValue.setText("--");
        } else {
            cpuLoadValue.setText(cpuLoad.toString());
        }

        if (gpuLoad.intValue() == 255 || gpuLoad.intValue() == -1) {
            gpuLoadValue.setText("--");
        } else {
            gpuLoadValue.setText(gpuLoad.toString());
        }
    }

    private void updateUsageChart() {
        // Two slices out of 100, used and remaining: usage 40 gives 40 and 60. At 100 the empty
        // remainder slice is left out. No value (255 or -1) draws an empty chart.
        int used = (usage.intValue() == 255 || usage.intValue() == -1) ? 0 : usage.intValue();
        List<SliceValue> usageSlices = new ArrayList<>();
        usageSlices.add(new SliceValue(used, Color.parseColor("#00aec7")));
        if (used != 100) {
            usageSlices.add(new SliceValue(100 - used, Color.parseColor("#363636")));
        }

        PieChartData usageData = new PieChartData(usageSlices);

        // The text is based on the raw reading, so a no-value reading shows -- while the chart
        // draws 0 used.
        if (usage.intValue() == 255 || usage.intValue() == -1) {
            usageValue.setText("--");
        } else {
            usageValue.setText(usage.toString());
        }

        // Rotation and data are set again on every refresh; false turns off the rotation
        // animation.
        usagePieChart.setChartRotation(270, false);
        usagePieChart.setPieChartData(usageData);
    }

    /**
     * Picks a thermometer icon for each temperature from the raw readings, converts the values to
     * Fahrenheit if that setting is chosen, and then writes the icons and text.
     */
    private void updateTemperatureView() {
        // Unboxing here requires loadReadings to have filled all three fields.
        int[] temps = new int[]{this.cpuTemp, this.gpuTemp, this.systemTemp};
        int[] iconIds = new int[temps.length];
        int idx = 0;

        // Pick the thermometer drawable "img_temp_NN" for each temperature in steps of 4 degrees
        for (int i = 0; i < temps.length; i++) {
            int temp = temps[i];
            tempImageName = "img_temp_";
            if (temp == -1) {
                tempImageName = "img_temp_00";
                // getIdentifier looks the drawable up by name in this app's package. It needs
                // resources and a context, which is why refreshData checks for an activity first.
                iconIds[idx] = getResources().getIdentifier(tempImageName, "drawable", getContext().getPackageName());
            } else {
                // level = temp / 4 - 1 with integer division, zero-padded to two digits and capped
                // at 24. For example, 45 gives 10 and img_temp_10, 30 gives 6 and img_temp_06, 0
                // to 7 give img_temp_00, and 100 or more give img_temp_24.
                int level = temp / 4 - 1;
                if (level < 0) {
                    tempImageName = tempImageName + "00";
                } else if (level <= 24) {
                    StringBuilder sb;
                    if (level >= 0 && level < 10) {
                        sb = new StringBuilder();
                        sb.append(tempImageName);
                        sb.append("0");
                        tempImageName = sb.toString();
                    }
                    sb = new StringBuilder();
                    sb.append(tempImageName);
                    sb.append(level);
                    tempImageName = sb.toString();
                } else {
                    tempImageName = tempImageName + 24;
                }
                iconIds[idx] = getResources().getIdentifier(tempImageName, "drawable", getContext().getPackageName());
            }
            idx++;
        }

        // Fahrenheit uses integer math, so 45 becomes 45 * 9 / 5 + 32 = 113. A temperature of -1
        // is left unconverted so it still shows as --.
        if (!prefs.getBooleanPref("isUnitoftemperature_Celsius", true)) {
            // The conversion overwrites the fields, but loadReadings refills them on the next
            // refresh, so no value is converted twice.
            if (cpuTemp != -1) {
                cpuTemp = (cpuTemp * 9 / 5) + 32;
            }
            if (gpuTemp != -1) {
                gpuTemp = (gpuTemp * 9 / 5) + 32;
            }
            if (systemTemp != -1) {
                systemTemp = (systemTemp * 9 / 5) + 32;
            }
        }

        // The icons were chosen from the readings before conversion, so the Fahrenheit setting
        // changes only the text.
        cpuTempIcon.setImageResource(iconIds[0]);
        gpuTempIcon.setImageResource(iconIds[1]);
        sysTempIcon.setImageResource(iconIds[2]);

        // 65535 and -1 show as --°.
        if (cpuTemp == 65535 || cpuTemp == -1) {
            cpuTempValue.setText("--°");
        } else {
            cpuTempValue.setText(cpuTemp + "°");
        }

        if (gpuTemp == 65535 || gpuTemp == -1) {
            gpuTempValue.setText("--°");
        } else {
            gpuTempValue.setText(gpuTemp + "°");
        }

        if (systemTemp == 65535 || systemTemp == -1) {
            sysTempValue.setText("--°");
        } else {
            sysTempValue.setText(systemTemp + "°");
        }
    }

    /**
     * loadReadings runs before the attachment check. The views are updated only while an activity
     * is attached, because updateTemperatureView needs resources and a context.
     */
    public void refreshData() {
        loadReadings();
        if (getActivity() == null) {
            return;
        }

        updateTemperatureView();
        // Skipped during the one-second hold after a fan tap.
        if (fanModeRefreshOn) {
            updateFanModeView();
        }
        // Uses the same condition that keeps the fan speed card visible.
        if (cpuFanCount > 0 || gpuFanCount > 0) {
            updateFanSpeedView();
        }
        updateFrequencyView();
        updateEthernetView();
        updateLoadView();
        updateUsageChart();
    }

    /**
     * Leaves reposition mode through the move button's own click path, so the layout is saved
     * exactly as a tap on the OK button would save it. In normal mode it does nothing.
     */
    public void cancelReposition() {
        if (displayMode == 2) {
            moveBackground.performClick();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true after sending the user home, so the press counts as handled.
        goHome();
        return true;
    }
}

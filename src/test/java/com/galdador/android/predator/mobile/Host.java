/*
 * Does what Android's system would do for the app, on top of Robolectric. The constructor puts the
 * phone on Wi-Fi and clears static state left from earlier tests. startIntent and startService
 * build activities and services from intents and keep them in lists. pump repeatedly idles the
 * main looper and carries out the starts, stops and finishes the app asked for until none remain.
 * waitUntil and elapse add clock steps between pumps, and stopAll ends every service and closes
 * pc. The activity list is the back stack, and every change to services is copied into
 * ActivityManager's running-services list.
 */
package com.galdador.android.predator.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.monitor.protocol.PairedWifiManager;
import app.monitor.protocol.ProtocolUtility;

import com.galdador.android.predator.mobile.ui.MainActivity;
import com.galdador.android.predator.mobile.ui.MonitorFragment;
import com.galdador.android.predator.mobile.ui.SearchActivity;
import com.galdador.android.predator.mobile.ui.Sub_TuningActivity;
import com.galdador.android.predator.mobile.ui.SystemInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import pcside.PcSide;

/**
 * The Android host's part, as Robolectric leaves it to the caller: starts the activities and
 * services that the app asks for, stops them, finishes activities and moves time on.
 */
public final class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Back stack in launch order: the last element is the foreground activity, and lifecycle calls
     * in startIntent and pump follow this order.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Holds at most one controller per service class, because startService reuses a running one.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Intents without a component are recorded here instead of being run, for tests to inspect.
     */
    public final List<Intent> otherIntents = new ArrayList<>();
    /**
     * Every activity class started through startIntent, in order, including those since finished.
     */
    public final List<Class<? extends Activity>> opened = new ArrayList<>();
    /**
     * Increases with each start command, so every onStartCommand gets a distinct startId.
     */
    private int startId;
    /** The PC side stand-in that a test started; stopAll closes it. */
    public PcSide pc;

    public Host() {
        BluetoothAdapter.getDefaultAdapter().setName("Test phone");
        // the phone is on Wi-Fi
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so mTypeName is set directly; getTypeName then returns
        // "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // a new test is a new process: drop what the app kept in static fields in the last one
        try {
            // Clearing the singleton makes the next getInstance build a new one for this test's
            // application.
            Field instance = PairedWifiManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // Only the listed fields are reset to -1, the same value in every test whatever ran
            // before. Other ProtocolUtility statics keep what the last parse left.
            for (Field f : ProtocolUtility.class.getDeclaredFields()) {
                if (java.util.Arrays.asList("mPairResult", "mMachineType", "mGpuCount", "mCpuFanCount",
                        "mGpuFanCount", "mCpuOcSupport", "mGpuOcSupport", "mHotkeySupport", "mLightingSupport",
                        "mKeyboardBacklightSupport", "mTrueHarmonySupport", "mSilentModeSupport").contains(f.getName())) {
                    f.setAccessible(true);
                    f.setInt(null, -1);
                }
            }
            MonitorFragment.reconnectPending = false;
            Sub_TuningActivity.reconnecting = false;
            // Every static boolean of MainActivity is cleared whatever its name, so a new flag is
            // covered without listing it.
            for (Field f : MainActivity.class.getDeclaredFields()) {
                if (f.getType() == boolean.class && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.setBoolean(null, false);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of leaving state from an
            // earlier test.
            throw new AssertionError(e);
        }
    }

    public <T extends Activity> T launch(Class<T> cls) {
        // Pumping after the start lets the new activity's own requests run. If it finishes at once
        // and another is on top, the cast throws ClassCastException; if nothing is left, it
        // returns null.
        startIntent(new Intent(app, cls));
        pump();
        return cls.cast(top());
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        for (ServiceController<? extends Service> s : services) {
            // Returns the first running service that is an instance of cls, subclasses included.
            if (cls.isInstance(s.get())) return (T) s.get();
        }
        return null;
    }

    /** Runs what is due on the main thread and does what the app asked of the host, until calm. */
    public void pump() {
        // Each round idles the looper, then applies stop requests, then start requests, then
        // finished activities. Any change sets busy and runs the looper again, because lifecycle
        // callbacks can post work and ask for more. The method returns only after a round in which
        // nothing changed.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                // stopService returns false for a class that isn't running, so such a request does
                // not cause another round.
                busy |= stopService(intent.getComponent());
            }
            // Iterates a copy because stopService removes entries from services.
            for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
                if (shadowOf(s.get()).isStoppedBySelf()) {
                    busy |= stopService(new ComponentName(app, s.get().getClass()));
                }
            }
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                startIntent(intent);
                busy = true;
            }
            // Iterates a copy, as finished activities are removed inside the loop. A finishing
            // activity leaves the stack, its surfaces are destroyed, and it goes through pause,
            // stop and destroy. If it was on top, the one beneath is restarted and resumed, as a
            // device does when returning to it.
            for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
                if (a.get().isFinishing()) {
                    boolean wasTop = a.get() == top();
                    activities.remove(a);
                    surfaces(a.get().getWindow().getDecorView(), false);
                    a.pause().stop().destroy();
                    if (wasTop && top() != null) {
                        activities.get(activities.size() - 1).restart().resume();
                    }
                    busy = true;
                }
            }
        }
    }

    /** Pumps while moving the clock on by step at a time, until the condition holds. */
    public boolean waitUntil(BooleanSupplier condition, Duration step, long realMillis) {
        // realMillis bounds wall-clock time, not looper time. Each loop pumps, checks the
        // condition before the deadline, sleeps 10 ms of real time so network threads progress,
        // then moves the looper clock by step. A condition that becomes true on the last pump
        // therefore still returns true.
        long end = System.currentTimeMillis() + realMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout would, returning false.
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }

    /** Lets the given time pass on the clock, 100 ms at a time, for the network too. */
    public void elapse(Duration time) {
        // One second gives ten rounds: pump, a 5 ms real sleep, then 100 ms on the clock; the
        // final pump handles what the last step made due. Any time under 100 ms still runs one
        // round, so 50 ms advances the clock 100 ms.
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            pump();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        pump();
    }

    /** Waits with the clock keeping pace with real time, which the network takes. */
    public boolean waitUntil(BooleanSupplier condition) {
        // The looper clock moves 10 ms per loop, with up to 20 seconds of real time before giving
        // up.
        return waitUntil(condition, Duration.ofMillis(10), 20000);
    }

    /**
     * Only services are stopped; activities are left as they are. pc is closed only if startPc was
     * called.
     */
    public void stopAll() throws IOException {
        for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
            stopService(new ComponentName(app, s.get().getClass()));
        }
        if (pc != null) pc.close();
    }

    /** Starts the PC side stand-in on loopback, described by laptop.properties and these overrides. */
    public PcSide startPc(String... laptop) throws IOException {
        // The result of start() is kept in pc so that stopAll closes it.
        return pc = new PcSide(PcSide.load("stubs/pcside/laptop.properties", laptop)).start();
    }

    /** Stores a pairing with the stand-in the way ScanqrcodeActivity and MobileService.updateQrCodeData store it. */
    public void storePairing(String ip) {
        // Writes the preference keys the app reads when resuming a pairing. PREF_PAIRED_MAC is the
        // BSSID PairingTest later gives its scan results and connection info. The list entry's
        // NETWORK ID is the address tests vary to make the connection succeed or fail.
        PairedWifiManager prefs = PairedWifiManager.getInstance(app);
        prefs.putBooleanPref("PREF_PAIRED_INIT", true);
        prefs.putBooleanPref("PREF_UPDATE_QRCODE", true);
        prefs.putStringPref("PREF_PAIRED_SSID", "LAPTOP-HOTSPOT");
        prefs.putStringPref("PREF_DEVICE_NAME", "LAPTOP-STANDIN");
        prefs.putStringPref("PREF_PAIRED_PWD", "standin-pass");
        prefs.putStringPref("PREF_PAIRED_MAC", "fa:59:71:f4:9a:7a");
        prefs.putIntPref("PREF_PAIRED_PORT", 8988);
        Map<String, String> item = new HashMap<>();
        item.put("NAME", "EN");
        item.put("NETWORK ID", ip);
        item.put("PORT", "8988");
        // List.of is immutable, so the one entry is wrapped in an ArrayList before being stored.
        prefs.putNetworkList("PREF_PAIRED_IP_LIST", new ArrayList<>(List.of(item)));
    }

    /** Pairs with a stand-in started here, from the connecting screen on, and returns the main screen. */
    public SystemInfo pairWithPc(String... laptop) throws IOException {
        startPc(laptop);
        storePairing("127.0.0.1");
        launch(SearchActivity.class);
        // Gives up after waitUntil's 20 seconds of real time if SystemInfo never comes to the top.
        if (!waitUntil(() -> top() instanceof SystemInfo)) throw new AssertionError("no main screen");
        return (SystemInfo) top();
    }

    public void startIntent(Intent intent) {
        // Intents with no component name no activity class, so they are only recorded.
        if (intent.getComponent() == null) {
            otherIntents.add(intent);
            return;
        }
        try {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            opened.add(cls);
            Activity previous = top();
            // The old top is paused before the new activity is created and stopped only
            // afterwards, as on a device. If it finished itself meanwhile, it is not stopped here;
            // pump then stops and destroys it.
            if (previous != null) activities.get(activities.size() - 1).pause();
            ActivityController<? extends Activity> created = Robolectric.buildActivity(cls, intent).setup();
            activities.add(created);
            // setup has run create, start and resume, so surface callbacks registered during them
            // get surfaceCreated.
            surfaces(created.get().getWindow().getDecorView(), true);
            // The new activity was just appended, so size - 2 is the previous top.
            if (previous != null && !previous.isFinishing()) activities.get(activities.size() - 2).stop();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> running = null;
            // An existing controller is reused, so onCreate runs once per running service while
            // onStartCommand runs for each start intent.
            for (ServiceController<? extends Service> s : services) {
                if (cls.isInstance(s.get())) running = s;
            }
            if (running == null) {
                running = Robolectric.buildService(cls, intent).create();
                services.add(running);
                listRunning();
            }
            running.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private boolean stopService(ComponentName name) {
        for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
            // Matching is by exact class name, so a subclass of the named class is not stopped.
            if (s.get().getClass().getName().equals(name.getClassName())) {
                services.remove(s);
                // The running-services list is updated before destroy, so code in onDestroy no
                // longer sees the service as running.
                listRunning();
                s.destroy();
                return true;
            }
        }
        return false;
    }

    private void listRunning() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (ServiceController<? extends Service> s : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, s.get().getClass());
            list.add(info);
        }
        // Replaces the shadow's list of running services with what Host has started, for app code
        // that queries ActivityManager.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /** The window system creates (or destroys) the surfaces of a window's SurfaceViews. */
    private static void surfaces(View view, boolean created) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            // Iterates a copy so callbacks that add or remove holder callbacks do not disturb the
            // loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                if (created) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), created);
            }
        }
    }

    /** The texts that a view shows, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // A view that is not VISIBLE contributes nothing, not even its visible children; empty
        // text views add no line.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}

/*
 * Drives the app by hand through Host. run grants permissions, starts the launcher intent, then
 * for each action either taps, waits, presses back or sets a ringing call state. After every step
 * it calls pump so the app's requests are carried out, then show captures the screen. tap and show
 * share one rule: a dialog that is showing takes precedence over the top activity. find gives tap
 * a depth-first search for a visible view by text or content description.
 */
package com.galdador.android.predator.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in Robolectric from the manifest's launcher activity, as the Android
 * host does, then does what -Dactions asks as the user would (tap:TEXT, wait:MILLIS, back, ring;
 * separated by ';'; TEXT is what a view shows or its content description). After each step it
 * saves the screen as target/screen-N.png and prints its texts. Not part of the default test run:
 * mvn test -Dtest=AppStart -Dactions=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        // a user who allows what the app asks for
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
        // The intent comes from the package manager's launcher entry, so whatever activity the
        // manifest declares is started, not a named class.
        host.startIntent(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        // Pumping before the first screenshot lets the launcher activity's own start requests run
        // and settle.
        host.pump();
        show(host, 0);
        int step = 0;
        // A missing property gives "", whose split yields one empty action. The isEmpty check
        // skips it, and likewise the blank piece in "a;;b".
        for (String action : System.getProperty("actions", "").split(";")) {
            if (action.isEmpty()) continue;
            System.out.println("> " + action);
            if (action.startsWith("tap:")) {
                tap(host, action.substring(4));
            } else if (action.startsWith("wait:")) {
                // The condition is never true, so waitUntil runs for the whole time given. Each
                // loop pumps and moves the clock 10 ms: wait:500 spends about half a second of
                // real time.
                host.waitUntil(() -> false, Duration.ofMillis(10), Long.parseLong(action.substring(5)));
            } else if (action.equals("back")) {
                // Back goes to the top activity only. If it finishes, the pump below destroys it
                // and resumes the one beneath.
                host.top().onBackPressed();
            } else if (action.equals("ring")) {
                // Sets the shadow TelephonyManager's call state to ringing, for the app to
                // observe.
                shadowOf((TelephonyManager) host.app.getSystemService(TelephonyManager.class))
                        .setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
            }
            // Any action, including one matching none of the cases, is followed by a pump and a
            // screenshot.
            host.pump();
            // Step 0 is the start screen, so the first action's screenshot is screen-1.png.
            show(host, ++step);
        }
        host.stopAll();
    }

    private static void tap(Host host, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed no longer counts, and the top activity's window is
        // searched instead.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : host.top().getWindow().getDecorView();
        View view = find(root, text);
        if (view == null) throw new AssertionError("nothing on screen reads " + text);
        // The matched text view is often not clickable itself, so the walk climbs parents to the
        // first clickable one. If an AbsListView parent comes first, the row is clicked through
        // performItemClick with its list position, firing the list's item listener. If no ancestor
        // is clickable, the topmost view reached gets performClick.
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) view.getParent();
                list.performItemClick(view, list.getPositionForView(view), 0);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE is skipped with all its children, so hidden text never
        // matches. Children are searched in order and the first match wins.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void show(Host host, int step) throws Exception {
        View root = host.top().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        String texts = Host.texts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dv = dialog.getWindow().getDecorView();
            // The dialog is drawn centred on the activity's bitmap. With the configured 360x640 dp
            // at xhdpi the root is 720x1280, so a 600x400 dialog is offset by (60, 440).
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            texts += "[dialog]\n" + Host.texts(dv);
        }
        // The path is relative to the working directory, so the target directory must exist. Each
        // run overwrites the files from the previous one.
        String file = "target/screen-" + step + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + host.top().getClass().getSimpleName() + " (" + file + ")\n" + texts);
    }
}

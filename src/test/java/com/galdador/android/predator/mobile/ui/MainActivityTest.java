package com.galdador.android.predator.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.galdador.android.predator.mobile.Host;
import com.galdador.android.predator.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startScreenShowsVersionScanButtonAndWelcomeUntilGotIt() {
        Host host = new Host();
        MainActivity main = host.launch(MainActivity.class);
        assertEquals("v 2.0.0", ((TextView) main.findViewById(R.id.version)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_qrcode).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_search).getVisibility());
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        welcome.findViewById(R.id.btn_gotit).performClick();
        assertFalse(welcome.isShowing());

        host.launch(MainActivity.class);
        assertTrue(ShadowDialog.getLatestDialog() == welcome);
    }
}

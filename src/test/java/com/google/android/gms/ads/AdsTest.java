/*
 * Checks what the ad wrappers in this package hand to the internal classes under c.b.b.a.i. It
 * covers what the request builder passes into the kept request, what the ad view passes to its
 * loader, how video callbacks wait for a controller, and the video option's default. Callbacks,
 * Controller and Listener are the smallest subclasses these checks need. The loader is read from
 * the view's field a by reflection, so the test depends on that field name.
 */
package com.google.android.gms.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;

import c.b.b.a.i.im;
import c.b.b.a.i.mn;
import c.b.b.a.i.on;
import c.b.b.a.i.rn;
import c.b.b.a.i.yn;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    static class Callbacks extends i.a_2 {
        public void a() {
        }
    }

    static class Controller implements mn {
        final List<yn> got = new ArrayList<>();
        /**
         * When set, a6 throws before it records anything, which lets the video test check what
         * happens when a controller fails.
         */
        boolean fails;

        public void a6(yn callbacks) throws RemoteException {
            if (fails) throw new RemoteException("gone");
            got.add(callbacks);
        }
    }

    /**
     * It is both an a_2 and an im, so the view is expected to hand it to the loader both as
     * listener and as im listener.
     */
    static class Listener extends a_2 implements im {
    }

    @Test
    public void adRequestHandsEachValueToTheInternalsAndIsFixedOnceBuilt() {
        Bundle extras = new Bundle();
        extras.putBoolean("_emulatorLiveAds", true);
        Date birthday = new Date(0);
        Location where = new Location("gps");
        c_2.b_2 builder = new c_2.b_2().a("laptops").c("phone-1").e(birthday).f(2).g(true).h(where).i(true)
                .b(AdMobAdapter.class, extras);
        on request = builder.d().a();
        assertEquals(List.of("laptops"), request.keywords);
        // c_2.b comes first among the test devices, ahead of phone-1, and the extra makes it the
        // only live-ad device.
        assertEquals(List.of(c_2.b, "phone-1"), request.testDevices);
        assertEquals(List.of(c_2.b), request.liveAdDevices);
        assertSame(extras, request.networkExtras.get(AdMobAdapter.class));
        assertSame(birthday, request.birthday);
        assertEquals(2, request.gender);
        assertSame(where, request.location);
        assertTrue(request.w);
        assertTrue(request.u);

        // A keyword added after the build leaves the request as it was, since on's constructor
        // copies its builder's lists.
        builder.a("more");
        assertEquals(List.of("laptops"), request.keywords);
        assertTrue(new c_2.b_2().b(AdMobAdapter.class, new Bundle()).d().a().liveAdDevices.isEmpty());
    }

    @Test
    public void adViewPassesItsCallsToTheLoaderAndAnImListenerTwice() {
        h view = new h(RuntimeEnvironment.getApplication());
        rn loader = ReflectionHelpers.getField(view, "a");
        c_2 request = new c_2.b_2().d();
        Listener listener = new Listener();
        com.google.android.gms.ads.o.b_2 handler = new com.google.android.gms.ads.o.b_2() {};
        view.a(request);
        view.b(listener);
        view.c("unit-7");
        view.d(handler);
        view.e();
        view.f(true);
        assertSame(request.a(), loader.request);
        assertSame(listener, loader.listener);
        assertSame(listener, loader.imListener);
        assertEquals("unit-7", loader.adUnitId);
        assertSame(handler, loader.handler);
        assertTrue(loader.shown);
        assertTrue(loader.flag);

        // A plain a_2 replaces only the listener, leaving the im listener as it was, while null
        // clears both.
        a_2 plain = new a_2() {};
        view.b(plain);
        assertSame(plain, loader.listener);
        assertSame(listener, loader.imListener);
        view.b(null);
        assertNull(loader.listener);
        assertNull(loader.imListener);
    }

    @Test
    public void videoCallbacksWaitForAControllerAndSurviveItsFailure() {
        i video = new i();
        Callbacks callbacks = new Callbacks();
        // Null is refused with this message. Callbacks given before any controller are held, and
        // the controller read back stays null.
        NullPointerException refused = assertThrows(NullPointerException.class, () -> video.a(null));
        assertEquals("VideoLifecycleCallbacks may not be null.", refused.getMessage());
        video.a(callbacks);
        assertNull(video.c());

        // A controller whose a6 throws is still the one read back afterwards. A working controller
        // set later receives the held callbacks exactly once, wrapped in a yn.
        Controller failing = new Controller();
        failing.fails = true;
        video.b(failing);
        assertSame(failing, video.c());
        Controller working = new Controller();
        video.b(working);
        assertEquals(1, working.got.size());
        assertSame(callbacks, working.got.get(0).callbacks);
    }

    @Test
    public void videoOptionIsFalseUnlessSet() {
        // The option is false when the builder never sets it. The built option keeps true even
        // after its builder is set back to false.
        assertFalse(new j.b_2().a().a());
        j.b_2 builder = new j.b_2().b(true);
        j option = builder.a();
        builder.b(false);
        assertTrue(option.a());
    }
}

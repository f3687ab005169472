/*
 * Prints what the ad wrappers do rather than checking it. The output covers the request built with
 * a keyword, a test device, the value 1 and AdMob extras; the ad view given a unit id and that
 * request, then shown; a video option set to true; a video controller read before any is set; and
 * RequiredArgHolder turning away null. The test has no assertions, so it fails only on an uncaught
 * exception.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import app.holder.RequiredArgHolder;
import app.internal.RequiredArg;

import c.b.b.a.i.on;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A short example of the ad request, ad view, video option and video controller wrappers and of
 * RequiredArgHolder, against the ads stand-in: mvn test -Dtest=AdsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {

    @Test
    public void run() {
        Bundle extras = new Bundle();
        // With this extra set to true, the built request lists a live-ad device, as AdsTest shows
        // by the empty list it gets without it.
        extras.putBoolean("_emulatorLiveAds", true);
        c_2 request = new c_2.b_2().a("laptop").c("my-test-phone").f(1).b(AdMobAdapter.class, extras).d();
        on kept = request.a();
        System.out.println("request: keywords " + kept.keywords + ", test devices " + kept.testDevices
                + ", live-ad devices " + kept.liveAdDevices);

        h view = new h(RuntimeEnvironment.getApplication());
        view.c("example-unit");
        view.a(request);
        view.e();
        System.out.println("ad view: unit set, request handed on, shown (the stand-in loads no ads)");

        j option = new j.b_2().b(true).a();
        System.out.println("video option: " + option.a());

        i video = new i();
        video.a(new i.a_2() {
            public void a() {
                System.out.println("video ended");
            }
        });
        System.out.println("video controller before one arrives: " + video.c());

        new RequiredArgHolder(new RequiredArg());
        try {
            // Passing null is expected to throw NullPointerException. If it does not throw,
            // nothing is printed and the run still passes.
            new RequiredArgHolder(null);
        } catch (NullPointerException e) {
            System.out.println("RequiredArgHolder refuses null");
        }
    }
}

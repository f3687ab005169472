/*
 * Builds a request through a fluent builder. Each b_2 setter forwards its value to an on.a_2
 * instance and returns the builder for chaining, and d() makes a c_2 whose on is constructed from
 * that accumulated state. The builder's constructor first passes the constant b to on.a_2's b, and
 * a() hands the built on to callers such as h.
 */
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import c.b.b.a.i.on;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Date;

public final class c_2 {

    public static final String b = on.q;

    private final on a;


    private c_2(b_2 builder) {
        this.a = new on(builder.a);
    }

    public on a() {
        return this.a;
    }

    public final static class b_2 {
        private final on.a_2 a = new on.a_2();

        public b_2() {
            this.a.b(c_2.b);
        }

        public b_2 a(String s) {
            this.a.a(s);
            return this;
        }

        public b_2 b(Class<? extends com.google.android.gms.ads.n.b_2> adapterClass, Bundle bundle) {
            this.a.e(adapterClass, bundle);
            // Only for AdMobAdapter with _emulatorLiveAds true is b also passed to c. For that
            // adapter the bundle must be non-null, since getBoolean is called on it.
            if (adapterClass.equals(AdMobAdapter.class) && bundle.getBoolean("_emulatorLiveAds")) {
                this.a.c(c_2.b);
            }

            return this;
        }

        public b_2 c(String s) {
            this.a.b(s);
            return this;
        }

        public c_2 d() {
            return new c_2(this);
        }

        public b_2 e(Date date) {
            this.a.f(date);
            return this;
        }

        public b_2 f(int i) {
            this.a.x(i);
            return this;
        }

        public b_2 g(boolean enabled) {
            this.a.w(enabled);
            return this;
        }

        public b_2 h(Location location) {
            this.a.h(location);
            return this;
        }

        public b_2 i(boolean enabled) {
            this.a.u(enabled);
            return this;
        }
    }
}

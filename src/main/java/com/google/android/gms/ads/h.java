/*
 * Wraps an rn created from the context and forwards each call to it; the request passed to a is
 * unwrapped with c_2.a() first.
 */
package com.google.android.gms.ads;

import android.content.Context;

import c.b.b.a.i.im;
import c.b.b.a.i.rn;

public final class h {
    private final rn a;

    public h(Context context) {
        this.a = new rn(context);
    }

    public void a(c_2 request) {
        this.a.h(request.a());
    }

    public void b(a_2 listener) {
        this.a.a(listener);
        // A listener that is also an im is passed to g as well, and null clears g. A non-null
        // listener of another type leaves g's previous value in place.
        if (listener != null && (listener instanceof im)) {
            this.a.g((im) listener);
        } else if (listener == null) {
            this.a.g(null);
        }
    }

    public void c(String s) {
        this.a.b(s);
    }

    public void d(com.google.android.gms.ads.o.b_2 handler) {
        this.a.c(handler);
    }

    public void e() {
        this.a.d();
    }

    public void f(boolean enabled) {
        this.a.i(enabled);
    }
}

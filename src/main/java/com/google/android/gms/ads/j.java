/*
 * Holds one boolean taken from its builder, where it stays false until b sets it; a() reads it
 * back.
 */
package com.google.android.gms.ads;

import c.b.b.a.i.qu;

@qu
public final class j {
    private final boolean a;

    private j(b_2 builder) {
        this.a = builder.a;
    }

    public boolean a() {
        return this.a;
    }

    public static final class b_2 {
        private boolean a = false;

        public j a() {
            return new j(this);
        }

        public b_2 b(boolean value) {
            this.a = value;
            return this;
        }
    }
}

/*
 * Holds lifecycle callbacks and an mn, guarded by one lock object. Callbacks set before the mn
 * arrives are kept, and b replays them once the mn is set. Callbacks set after that are wrapped in
 * a yn and passed on at once.
 */
package com.google.android.gms.ads;

import android.os.RemoteException;

import c.b.b.a.i.mn;
import c.b.b.a.i.py;
import c.b.b.a.i.qu;
import c.b.b.a.i.yn;

import com.google.android.gms.common.internal.Preconditions;

@qu
public final class i {
    private final Object a = new Object();
    private mn b;
    private a_2 c_4;

    public void a(a_2 callbacks) {
        // Null callbacks throw here, before the lock is taken, so this method never sets c_4 to
        // null.
        Preconditions.checkNotNull(callbacks, "VideoLifecycleCallbacks may not be null.");
        synchronized (this.a) {
            this.c_4 = callbacks;
            if (this.b == null) {
                return;
            }
            try {
                this.b.a6(new yn(callbacks));
            } catch (RemoteException e) {
                py.d("Unable to call setVideoLifecycleCallbacks on video controller.", e);
            }
        }
    }

    public void b(mn videoController) {
        synchronized (this.a) {
            this.b = videoController;
            if (this.c_4 != null) {
                // Calls a while holding the lock; Java locks are reentrant, so the nested
                // synchronized block does not deadlock.
                a(this.c_4);
            }
        }
    }

    public mn c() {
        mn videoController;
        synchronized (this.a) {
            videoController = this.b;
        }
        return videoController;
    }

    public static abstract class a_2 {
        public abstract void a();
    }
}

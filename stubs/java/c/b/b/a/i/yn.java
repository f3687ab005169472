// Stand-in for the ads SDK's internal wrapper of video lifecycle callbacks.
package c.b.b.a.i;

import com.google.android.gms.ads.i;

public final class yn {

    public final i.a_2 callbacks;

    public yn(i.a_2 callbacks) {
        this.callbacks = callbacks;
    }
}

// Stand-in for the ads SDK's internal ad loader: keeps what it is handed and loads no ads.
package c.b.b.a.i;

import android.content.Context;

import com.google.android.gms.ads.a_2;

public final class rn {

    public on request;
    public a_2 listener;
    public im imListener;
    public String adUnitId;
    public com.google.android.gms.ads.o.b_2 handler;
    public boolean shown;
    public boolean flag;

    public rn(Context context) {
    }

    public void h(on request) {
        this.request = request;
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void g(im listener) {
        this.imListener = listener;
    }

    public void b(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void c(com.google.android.gms.ads.o.b_2 handler) {
        this.handler = handler;
    }

    public void d() {
        this.shown = true;
    }

    public void i(boolean flag) {
        this.flag = flag;
    }
}

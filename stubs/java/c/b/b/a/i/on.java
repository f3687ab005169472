// Stand-in for the ads SDK's internal ad request: keeps what its builder was given and loads no
// ads.
package c.b.b.a.i;

import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class on {

    /** The test-device name of an emulator. */
    public static final String q = "emulator";

    public final List<String> keywords;
    public final List<String> testDevices;
    public final List<String> liveAdDevices;
    public final Map<Class<?>, Bundle> networkExtras;
    public final Date birthday;
    public final int gender;
    public final Location location;
    public final boolean w;
    public final boolean u;

    public on(a_2 builder) {
        keywords = new ArrayList<>(builder.keywords);
        testDevices = new ArrayList<>(builder.testDevices);
        liveAdDevices = new ArrayList<>(builder.liveAdDevices);
        networkExtras = new HashMap<>(builder.networkExtras);
        birthday = builder.birthday;
        gender = builder.gender;
        location = builder.location;
        w = builder.w;
        u = builder.u;
    }

    public static final class a_2 {
        private final List<String> keywords = new ArrayList<>();
        private final List<String> testDevices = new ArrayList<>();
        private final List<String> liveAdDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private Date birthday;
        private int gender;
        private Location location;
        private boolean w;
        private boolean u;

        public void a(String keyword) {
            keywords.add(keyword);
        }

        public void b(String testDevice) {
            testDevices.add(testDevice);
        }

        public void c(String device) {
            liveAdDevices.add(device);
        }

        public void e(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
        }

        public void f(Date date) {
            birthday = date;
        }

        public void x(int value) {
            gender = value;
        }

        public void h(Location value) {
            location = value;
        }

        public void w(boolean value) {
            w = value;
        }

        public void u(boolean value) {
            u = value;
        }
    }
}

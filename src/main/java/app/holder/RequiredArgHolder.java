package app.holder;

import app.internal.RequiredArg;

public final class RequiredArgHolder {

    public RequiredArgHolder(RequiredArg value) {
        com.google.android.gms.common.internal.c_2.n(value);
    }

    public static class FirstNested {

    }

    public static class SecondNested {

    }

    public static class ThirdNested {

    }
}

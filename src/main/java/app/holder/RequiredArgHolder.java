/*
 * Checks that the given RequiredArg is not null through Preconditions.checkNotNull and keeps no
 * reference to it; the three nested classes are empty.
 */
package app.holder;

import app.internal.RequiredArg;

import com.google.android.gms.common.internal.Preconditions;

public final class RequiredArgHolder {

    public RequiredArgHolder(RequiredArg value) {
        Preconditions.checkNotNull(value);
    }

    public static class FirstNested {

    }

    public static class SecondNested {

    }

    public static class ThirdNested {

    }
}

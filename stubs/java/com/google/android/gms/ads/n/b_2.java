// Stand-in for the ads SDK's mediation adapter type.
package com.google.android.gms.ads.n;

public interface b_2 {
}

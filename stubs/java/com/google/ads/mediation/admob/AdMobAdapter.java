// Stand-in for the ads SDK's own mediation adapter; loads no ads.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.n.b_2;

public final class AdMobAdapter implements b_2 {
}

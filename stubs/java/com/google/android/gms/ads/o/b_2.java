// Stand-in for the ads SDK's app event listener type.
package com.google.android.gms.ads.o;

public interface b_2 {
}

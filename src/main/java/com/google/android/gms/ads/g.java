/*
 * Declares an abstract type whose one method, a, returns a ym.
 */
package com.google.android.gms.ads;

import c.b.b.a.i.qu;
import c.b.b.a.i.ym;

@qu
public abstract class g {
    public abstract ym a();
}

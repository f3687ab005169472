// Stand-in for Play services' Barcode: e_3 is the decoded text.
package com.google.android.gms.vision.barcode;

public class Barcode {

    /**
     * Holds only the decoded text, unlike Play services' Barcode, which also carries format and
     * corner points.
     */
    public final String e_3;

    public Barcode(String text) {
        this.e_3 = text;
    }
}

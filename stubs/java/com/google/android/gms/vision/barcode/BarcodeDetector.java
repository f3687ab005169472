// Stand-in for Play services' BarcodeDetector, which cannot run here: zxing decodes the QR code in
// each frame.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    protected SparseArray<Barcode> detect(int[] pixels, int width, int height) {
        SparseArray<Barcode> codes = new SparseArray<>();
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            codes.put(0, new Barcode(new QRCodeReader().decode(bitmap).getText()));
        } catch (ReaderException e) {
            // no readable QR code in this frame
        }
        return codes;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * The formats argument is ignored and only QR codes are ever read, whereas Play services'
         * builder limits detection to the formats given.
         */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}

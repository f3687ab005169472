// Stand-in for Play services' vision Detector, which cannot run here: holds the processor that
// receives what the detector finds in each camera frame.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Finds the items in one frame of ARGB pixels. */
    protected abstract SparseArray<T> detect(int[] pixels, int width, int height);

    void receiveFrame(int[] pixels, int width, int height) {
        SparseArray<T> items = detect(pixels, width, height);
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    /**
     * Carries only the items, while the library's Detections also gives frame metadata and whether
     * the detector is operational.
     */
    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}

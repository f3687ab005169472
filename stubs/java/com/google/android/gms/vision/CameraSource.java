// Stand-in for Play services' CameraSource: there is no camera here, so start() reads the picture
// that the setting monitor.camera.image names and hands it to the detector as a frame every 500 ms
// until a() stops it.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {

    private final Detector<?> detector;
    private volatile Thread frames;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * The holder is ignored and nothing is previewed, whereas the library's start(SurfaceHolder)
     * opens the camera and previews into it.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        String path = System.getProperty("monitor.camera.image");
        if (path == null) {
            throw new IOException("no picture: the setting monitor.camera.image is not set");
        }
        BufferedImage image = ImageIO.read(new File(path));
        if (image == null) {
            throw new IOException("not a picture: " + path);
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        frames = new Thread(new Runnable() {
            public void run() {
                while (frames == Thread.currentThread()) {
                    detector.receiveFrame(pixels, width, height);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        frames.start();
        return this;
    }

    /** Stops the frames. */
    public void a() {
        Thread running = frames;
        frames = null;
        if (running != null) {
            running.interrupt();
        }
    }

    /** Releases the camera. */
    public void c() {
        a();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /**
         * Both sizes are ignored here, unlike the library, which asks the camera for the nearest
         * size.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}

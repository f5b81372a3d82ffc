// Stand-in for the camera preview source of the on-device barcode scanning SDK (not served by any
// registry). There is no camera here: start() fails with an IOException, which the scanner screen
// reports to the user.
package vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

import barcode.BarcodeDetector;

public class CameraSource {
    private CameraSource() {
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        throw new IOException("no camera available");
    }

    public void stop() {
    }

    public void release() {
        stop();
    }

    public static class CameraSourceBuilder {
        public CameraSourceBuilder(Context context, BarcodeDetector detector) {
        }

        public CameraSourceBuilder setFacing(int facing) {
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) {
            return this;
        }

        public CameraSourceBuilder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource();
        }
    }
}

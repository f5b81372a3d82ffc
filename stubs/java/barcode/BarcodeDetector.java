// Stand-in for the on-device barcode scanning SDK (not served by any registry). This device has no
// detection engine: the detector reports itself not operational and never delivers a detection.
package barcode;

import android.content.Context;

import vision.BarcodeProcessor;

public class BarcodeDetector {
    private BarcodeProcessor.ProcessorListener<Barcode> processor;

    private BarcodeDetector() {
    }

    public boolean isOperational() {
        return false;
    }

    public void setProcessor(BarcodeProcessor.ProcessorListener<Barcode> processor) {
        this.processor = processor;
    }

    public void release() {
        processor = null;
    }

    public static class BarcodeDetectorBuilder {
        public BarcodeDetectorBuilder(Context context) {
        }

        public BarcodeDetectorBuilder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}

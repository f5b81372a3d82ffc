// Stand-in for the on-device barcode scanning SDK (not served by any registry): the callback that
// receives detections, and one batch of detections.
package vision;

import android.util.SparseArray;

public final class BarcodeProcessor {
    private BarcodeProcessor() {
    }

    public interface ProcessorListener<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}

/*
 * Handler with no added behaviour; each constructor forwards to Handler's matching one, and the
 * no-argument one uses the calling thread's Looper.
 */
package app.ui3;

import android.os.Handler;
import android.os.Looper;

public class LooperHandler extends Handler {
    public LooperHandler() {
        super();
    }

    public LooperHandler(Looper looper) {
        super(looper);
    }

    public LooperHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }
}

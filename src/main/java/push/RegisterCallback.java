/*
 * Both outcomes build a NotificationResult from the manager's user and platform. They differ only
 * in the error code and in whether the manager is passed on, and a null callback makes both
 * silent.
 */
package push;

import core.ErrorCode;
import core.MainThread;
import nagging.Nagger;
import nagging.NaggingError;

/**
 * Reports the outcome of a registration to a {@link ResultCallback}
 * through {@link MainThread}.
 */
public class RegisterCallback implements Nagger.RegistrationListener {
    private ResultCallback callback;
    private PushManager pushManager;

    public RegisterCallback(ResultCallback callback, PushManager pushManager) {
        this.callback = callback;
        this.pushManager = pushManager;
    }

    @Override
    public void onFailure(NaggingError error) {
        if (callback != null) {
            // On failure the manager is withheld, so the callback gets null as its second
            // argument, as the ResultCallback contract states.
            final NotificationResult result = new NotificationResult(ErrorCode.ERR_REGISTER_FAILURE, pushManager.getUser(), pushManager.getPlatform());
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result, null);
                }
            });
        }
    }

    @Override
    public void onSuccess() {
        if (callback != null) {
            // The result is built on the calling thread, before MainThread.run, so it reflects the
            // user and platform at that moment.
            final NotificationResult result = new NotificationResult(ErrorCode.ERR_OK, pushManager.getUser(), pushManager.getPlatform());
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result, pushManager);
                }
            });
        }
    }
}

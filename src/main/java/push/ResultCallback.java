package push;

/**
 * Callback for result
 */
public interface ResultCallback {
    /**
     * Callback for result
     * @param result result object
     * @param pushManager the pushManager if the operation succeeded, null otherwise
     */
    void onResult(NotificationResult result, PushManager pushManager);
}

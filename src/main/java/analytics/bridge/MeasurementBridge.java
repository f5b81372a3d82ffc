/*
 * Wraps a MeasurementClient and forwards each call to it, so callers have one object for user ids,
 * events, screens, app ids and user properties. Most methods pass their arguments straight through
 * and return the client's result unchanged. A few differ: logDefaultEvent and prepareEventParams
 * both go through processBundle with opposite flags, and setUserProperty always adds a fixed
 * fourth argument.
 */
package analytics.bridge;

import measurement.MeasurementClient;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

public class MeasurementBridge {
    /**
     * Every method delegates to this instance; the bridge keeps no state of its own.
     */
    private final MeasurementClient measurement;

    public MeasurementBridge(MeasurementClient measurement) {
        this.measurement = measurement;
    }

    /**
     * Builds no bridge here; it looks up a client with these arguments and returns the bridge that
     * client gives back from getBridge.
     */
    public static MeasurementBridge createFromContext(
            Context context, String origin, String schema, String data, Bundle bundle) {
        return MeasurementClient.getInstance(context, origin, schema, data, bundle).getBridge();
    }

    public void setUserId(String string) {
        measurement.setUserId(string);
    }

    public void logEvent(String string1, String string2, Bundle bundle) {
        measurement.logEvent(string1, string2, bundle);
    }

    public void setSessionName(String string) {
        measurement.setSessionName(string);
    }

    public long getTimestamp() {
        return measurement.getTimestamp();
    }

    public String getAppId() {
        return measurement.getAppId();
    }

    public String getAppInstanceId() {
        return measurement.getAppInstanceId();
    }

    public List<Bundle> getConditionalUserProperties(String string1, String string2) {
        return measurement.getConditionalUserProperties(string1, string2);
    }

    public String getCurrentScreenName() {
        return measurement.getCurrentScreenName();
    }

    public String getCurrentScreenClass() {
        return measurement.getCurrentScreenClass();
    }

    public String getGmpAppId() {
        return measurement.getGmpAppId();
    }

    public int getMaxUserProperties(String string) {
        return measurement.getMaxUserProperties(string);
    }

    public Map<String, Object> getUserProperties(String string1, String string2, boolean validate) {
        return measurement.getUserProperties(string1, string2, validate);
    }

    public void setConditionalUserProperty(String string1, String string2, Bundle bundle) {
        measurement.setConditionalUserProperty(string1, string2, bundle);
    }

    /**
     * Passes false to processBundle and discards the Bundle it returns. Compare
     * prepareEventParams, which passes true and hands the result back.
     */
    public void logDefaultEvent(Bundle bundle) {
        measurement.processBundle(bundle, false);
    }

    /**
     * Same call as logDefaultEvent, but with the flag set to true and the processed Bundle
     * returned to the caller.
     */
    public Bundle prepareEventParams(Bundle bundle) {
        return measurement.processBundle(bundle, true);
    }

    public void setDefaultEventParameters(Bundle bundle) {
        measurement.setDefaultEventParameters(bundle);
    }

    public void clearConditionalUserProperty(Bundle bundle) {
        measurement.clearConditionalUserProperty(bundle);
    }

    public void setCurrentScreen(Activity activity, String string1, String string2) {
        measurement.setCurrentScreen(activity, string1, string2);
    }

    /**
     * The fourth argument is fixed at true, so callers of this bridge cannot choose the other
     * setting.
     */
    public void setUserProperty(String firebase, String name, Object value) {
        measurement.setUserProperty(firebase, name, value, true);
    }
}

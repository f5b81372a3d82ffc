/*
 * Pairs a telemetry type with a string payload and writes them as JSON, with the type's numeric
 * code under "telemtype" and the payload under "data".
 */
package app.telemetry2;

import com.yahoo.uda.yi13n.impl.Logger;

import org.json.JSONObject;

public class TelemetryEvent {
    private final Yi13nService.TelemetryEventType eventType;
    private final String data;

    public TelemetryEvent(Yi13nService.TelemetryEventType eventType, String data) {
        this.eventType = eventType;
        this.data = data;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("telemtype", eventType.getCode());
            json.put("data", data);
        } catch (Exception e) {
            Logger.e("Telemetry", "Error happened when converting telemetry to json object", e);
        }
        return json;
    }
}

/*
 * Exposes the timetable label and time-format string ids to callers.
 */
package resources;

public final class ResourceIds {
    public static int arrivalTimeLabel = R.string.arrivalTimeLabel;
    /**
     * The field name differs from its resource: it holds color_settings_message.
     */
    public static int colorSettings = R.string.color_settings_message;
    public static int departureTimeLabel = R.string.departureTimeLabel;
    public static int stationNameLabel = R.string.stationNameLabel;
    public static int timeFormat = R.string.timeFormat;
}

/*
 * Static fields holding string resource ids: the four dashboard_block_user texts,
 * force_upgrade_negative and notification_negative. The fields are not final, so callers read each
 * one at runtime rather than inlining it.
 */
package app.resources;

public final class BusResourceIds {
    public static int dashboard_block_user_message = R.string.dashboard_block_user_message;
    public static int dashboard_block_user_negative = R.string.dashboard_block_user_negative;
    public static int dashboard_block_user_positive = R.string.dashboard_block_user_positive;
    public static int dashboard_block_user_title = R.string.dashboard_block_user_title;
    public static int force_upgrade_negative = R.string.force_upgrade_negative;
    public static int notification_negative = R.string.notification_negative;
}

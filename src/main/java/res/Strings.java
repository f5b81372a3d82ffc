/*
 * Exposes the settings screen's string ids as plain static ints. These cover titles, urls, the
 * feedback address and the confirmations for clearing and saving.
 */
package res;

public final class Strings {
    public static int alarm_ringtone_title = R.string.alarm_ringtone_title;
    public static int cache_cleared = R.string.cache_cleared;
    public static int credits_title = R.string.credits_title;
    public static int credits_url = R.string.credits_url;
    public static int feedback_address = R.string.feedback_address;
    public static int history_cleared = R.string.history_cleared;
    public static int read_me_url = R.string.read_me_url;
    public static int settings_saved = R.string.settings_saved;
}

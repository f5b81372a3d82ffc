/*
 * Maps the config SDK's environment, user agent, short name and device type string resources to
 * constants under the names callers use.
 */
package config;

import com.yahoo.android.yconfig.R;

/**
 * String resources the config SDK reads.
 */
public final class ConfigStringRes {
    public static final int ENVIRONMENT = R.string.YCONFIG_ENVIRONMENT;
    public static final int user_agent_string = R.string.YCONFIG_USER_AGENT;
    public static final int shortName = R.string.YCONFIG_SHORT_NAME;
    public static final int deviceType = R.string.YCONFIG_DEVICE_TYPE;

    private ConfigStringRes() {}
}

/*
 * Exposes the config SDK's YCONFIG_REG_PUSH boolean resource id as a constant.
 */
package config;

import com.yahoo.android.yconfig.R;

public final class ConfigBooleanRes {
    public static final int YCONFIG_REG_PUSH = R.bool.YCONFIG_REG_PUSH;

    private ConfigBooleanRes() {}
}

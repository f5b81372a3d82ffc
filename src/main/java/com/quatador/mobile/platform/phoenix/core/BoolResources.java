package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class BoolResources {
    public static int useDefaultNotificationIcon = R.bool.phnx_use_default_notification_icon;
}

package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class ColorResourceIds {
    public static int notificationColor = R.color.phnx_notification_color;
}

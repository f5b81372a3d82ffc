package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class DrawableResources {
    public static int notificationIcon = R.drawable.phnx_notification_icon;
}

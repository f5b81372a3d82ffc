package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class DrawableResourceIds {
    public static int floatingNotificationBackground = R.drawable.phnx_floating_notification_background;
}

package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class StringResources {
    public static int notificationChannelDescription = R.string.phnx_notification_channel_description;
    public static int notificationChannelName = R.string.phnx_notification_channel_name;
}

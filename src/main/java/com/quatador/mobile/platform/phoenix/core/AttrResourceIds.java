package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class AttrResourceIds {
    public static int floatingNotificationBottomOffset = R.attr.phnx_floating_notification_bottom_offset;
}

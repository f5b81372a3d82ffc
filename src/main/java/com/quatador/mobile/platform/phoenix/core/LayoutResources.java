package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class LayoutResources {
    public static int cometNotificationBottomSheet = R.layout.phnx_comet_notification_bottom_sheet;
}

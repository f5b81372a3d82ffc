package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Resource ids of the account screens, under the names their callers read.
 */
public final class BottomSheetViewIds {
    public static int bottomSheet = R.id.phnx_bottom_sheet;
}

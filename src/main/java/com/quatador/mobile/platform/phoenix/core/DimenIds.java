/*
 * Holds resource identifiers as mutable static fields; the last two take their values from R.color
 * entries.
 */
package com.quatador.mobile.platform.phoenix.core;

import res.R;

public final class DimenIds {
	public static int dimenId1=2131100773;
	public static int dimenId2=2131100774;
	public static int dimenId3=2131100835;

    public static int frameColor = R.color.phnx_frame_color;
    public static int overlayColor = R.color.phnx_overlay_color;
}

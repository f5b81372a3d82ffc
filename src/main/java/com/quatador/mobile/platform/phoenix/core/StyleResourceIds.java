/*
 * Holds two literal style ids and one style id read from R.style, all in reassignable public
 * static fields.
 */
package com.quatador.mobile.platform.phoenix.core;

import res.R;

public final class StyleResourceIds {

    public static int styleResourceIdA = 0x7f140353;

    public static int styleResourceIdB = 0x7f140357;

    public static int defaultTheme = R.style.phnx_default_theme;
}

package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Styleable of SingleLineTextView: the smallest size its text may shrink to.
 */
public final class StyleableResourceIds {
    public static int[] singleLineStyleable = R.styleable.PhnxSingleLineTextView;
    public static int minTextSizeAttr = R.styleable.PhnxSingleLineTextView_phnxMinTextSize;
}

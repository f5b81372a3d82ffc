package com.quatador.mobile.platform.phoenix.core;

import res.R;

/**
 * Integer resource identifiers; each value must match the resource it names.
 */
public final class ResourceIds {
    public static int resourceIdA = 2131427404;
    public static int resourceIdB = 2131427409;
    public static int resourceIdC = 2131427410;

    public static int avatarOutputSize = R.integer.phnx_avatar_output_size;
    public static int cacheSize = R.integer.phnx_cache_size;
    public static int editTooltipInteger = R.integer.phnx_edit_tooltip_integer;

    public static final class AnimResources {
        public static int enterAnim = R.anim.phnx_enter_anim;
        public static int exitAnim = R.anim.phnx_exit_anim;
    }

    public static final class LayoutResources {
        public static int partialScreen = R.layout.phnx_partial_screen;
    }

    public static final class ViewResources {
        public static int closeButton = R.id.phnx_close_button;
    }
}

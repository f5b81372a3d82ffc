/*
 * Exposes the link colour resource id to Java callers.
 */
package pageconfig;

import podcast.R;

public final class ColorIds {
    public static final int linkColor = R.color.linkColor;
}

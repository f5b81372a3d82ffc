/*
 * Exposes the default read-more text resource id to callers.
 */
package pageconfig;

import podcast.R;

public final class EventValue {
    public static final int defaultReadMoreText = R.string.defaultReadMoreText;
}

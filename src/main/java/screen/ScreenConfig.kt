package screen

import tracking.PageTracker

/** How a screen is tracked: its page, and whether it reports its own page views. */
data class ScreenConfig(val page: PageTracker.Page, val tracksOwnViews: Boolean)

package app.tracker2

import app.tracker.ui.TrackerModel

/**
 * Private, so only code in this file can create one.
 */
private data class SortableTrackerModel(
    val tracker: TrackerModel,
    val index: Int,
)

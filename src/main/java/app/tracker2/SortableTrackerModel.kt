package app.tracker2

import app.tracker.ui.TrackerModel

/**
 * Internal to the module; the sort dialog pairs each tracker with its starting index.
 */
internal data class SortableTrackerModel(
    val tracker: TrackerModel,
    val index: Int,
)

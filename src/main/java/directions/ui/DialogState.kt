package directions.ui

import kotlinx.collections.immutable.ImmutableList
import app.model.Route

/**
 * Sealed, so a `when` over DialogState is exhaustive only if it covers every subclass listed here.
 */
sealed class DialogState {
    object Idle : DialogState()

    object Loading : DialogState()

    /**
     * Information dialog with a title and description.
     *
     * @property titleText The title text displayed in the dialog
     * @property descriptionText The description text displayed in the dialog
     */
    data class InfoDialog(
        val titleText: String,
        val descriptionText: String
    ) : DialogState()

    /**
     * Dialog for opening a route in Google Maps.
     *
     * @property lat0 First latitude
     * @property lon0 First longitude
     * @property lat1 Second latitude
     * @property lon1 Second longitude
     */
    data class OpenGoogleMapDialog(
        val lat0: Double,
        val lon0: Double,
        val lat1: Double,
        val lon1: Double
    ) : DialogState()

    object Error : DialogState()

    /** Route selection dialog state with available routes */
    data class RouteSelect(
        val routes: List<Route>,
        val items: ImmutableList<String>
    ) : DialogState()

    /**
     * Objects compare by identity, so Idle, Dismissed and the other object states are each a
     * single shared value.
     */
    object Dismissed : DialogState()
}

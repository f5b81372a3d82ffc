/*
 * A FrameLayout that shows a favorites stop list, or an empty view when there are no estimations.
 * Each constructor inflates the same layout into the view itself and looks up the empty view from
 * it. addStopListView must run before setEstimations. setEstimations then switches visibility
 * between the two views and always forwards the estimations to the list.
 */
package obnenex

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.quatador.mobile.client.android.abu.bus.favorites.bindEmptyView
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesListView
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import app.estimation2.EstimationUpdate
import app.resources2.LayoutIds
import app.resources2.ViewIds

class ObneNexView : FrameLayout {
    private val emptyView: BusEmptyView
    /**
     * Assigned only by addStopListView, so any earlier setEstimations call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var favoriteStopListView: FavoritesListView

    // region Constructors
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(LayoutIds.obneNexView, this)
        emptyView = findViewById<BusEmptyView>(ViewIds.emptyView)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(getContext()).inflate(LayoutIds.obneNexView, this)
        emptyView = findViewById<BusEmptyView>(ViewIds.emptyView)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(LayoutIds.obneNexView, this)
        emptyView = findViewById<BusEmptyView>(ViewIds.emptyView)
    }
    // endregion

    fun addStopListView(observerId: Int) {
        // The observerId is passed as the list's group. Calling this again adds another list, and
        // only the newest one receives later updates.
        favoriteStopListView = FavoritesListView(context, group = observerId)
        addView(favoriteStopListView)
    }

    fun setEstimations(estimations: List<EstimationUpdate>) {
        if (!estimations.isEmpty()) {
            emptyView.hide()
            favoriteStopListView.visibility = VISIBLE
        } else {
            // If the context is not an Activity, the cast yields null.
            emptyView.bindEmptyView(context as? Activity)
            // INVISIBLE keeps the list's layout space, whereas GONE would release it.
            favoriteStopListView.visibility = INVISIBLE
        }
        // This runs in both branches, so an empty list is also submitted.
        favoriteStopListView.submitEstimations(estimations)
    }
}

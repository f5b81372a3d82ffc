/*
 * Runs a place search screen: each text change or search-key press in the search bar is sent to
 * PlaceSearchViewModel with a location, and the view model's state is drawn into the result list,
 * the action row, the empty view and the loader. The location comes from the launching intent's
 * extras through PlaceBundles, or from LocationHelperV2.defaultLocation() when none is found.
 * Picking a result logs an event, returns that place as a GossipPlace and finishes. A confirm
 * dialog's fragment result clears history through the view model. Callers build launch extras with
 * buildArguments and read the result with extractPlace, which uses the same key that
 * finishWithPlace writes.
 */
package com.weltevio.bustracker.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import busapp.common.tracking.params.ScreenType
import busapp.common.tracking.params.SourceType
import busapp.common.util.ext.DialogExt
import busapp.common.util.ext.EventTracker
import busapp.common.util.ext.FragmentResultExt
import busapp.placesearch.EmptyReason
import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchViewModel
import busapp.placesearch.SearchResult

import com.google.android.gms.maps.model.LatLng
import com.weltevio.bustracker.activities.base.BaseActivity
import app.estimation.AppPreferences
import com.weltevio.bustracker.widgets.PlaceSelectionListener
import com.quatador.mobile.client.android.abu.bus.core.location.LocationHelperV2
import app.bus.ui.BusSearchBar
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import com.quatador.mobile.client.android.abu.bus.ui.dialog.ConfirmDialog
import com.quatador.mobile.client.android.abu.bus.ui.search.SearchActionLayout
import com.quatador.mobile.client.android.abu.bus.ui.view.ActionBarStyler
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import com.yahoo.mobile.client.android.libs.mango.Loader
import com.yahoo.mobile.client.android.libs.planeswalker.viewfinder.ViewFinderDelegate
import com.yahoo.mobile.client.android.libs.planeswalker.viewfinder.ViewFinderSource

import nexti.android.bustaipei.R

import uikit.util.ViewDimens

/**
 * Gets row selections through PlaceSelectionListener; the adapter is built with this activity as
 * its argument.
 */
class PlaceSearchActivity : BaseActivity(), PlaceSelectionListener {

    /**
     * Each lookup lambda calls findViewById, so these views can only be found after setContentView
     * in onCreate.
     */
    private val searchBarDelegate = ViewFinderDelegate<BusSearchBar>(ViewFinderSource(this)) {
        findViewById(R.id.bsb_place_search_activity_input)
    }

    private val actionLayoutDelegate = ViewFinderDelegate<SearchActionLayout>(ViewFinderSource(this)) {
        findViewById(R.id.bal_place_search_activity_action)
    }

    private val recyclerViewDelegate = ViewFinderDelegate<RecyclerView>(ViewFinderSource(this)) {
        findViewById(R.id.rv_place_search_activity_result)
    }

    private val emptyViewDelegate = ViewFinderDelegate<BusEmptyView>(ViewFinderSource(this)) {
        findViewById(R.id.bev_place_search_activity)
    }

    private val loaderDelegate = ViewFinderDelegate<Loader>(ViewFinderSource(this)) {
        findViewById(R.id.loader_place_search_activity)
    }

    private val searchbar by searchBarDelegate
    private val actionLayout by actionLayoutDelegate
    private val recyclerView by recyclerViewDelegate
    private val emptyView by emptyViewDelegate
    private val loader by loaderDelegate

    /**
     * Assigned near the end of onCreate, and every search call passes it, so it must be set before
     * any search runs.
     */
    private lateinit var location: LatLng

    private val viewModel: PlaceSearchViewModel by viewModels()

    /**
     * Every tracking call in this class tags its event with this source.
     */
    private val sourceType = SourceType.Autocomplete

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_place_search)

        val appPreferences = AppPreferences(this)
        supportActionBar?.let { actionBar ->
            ActionBarStyler.styleActionBar(actionBar, this@PlaceSearchActivity, appPreferences)

            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP)
        }

        searchbar.inputEditText.run {
            addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // A null CharSequence becomes "", the same query the first search in onCreate
                    // sends.
                    val inputText = (s ?: "").toString()
                    viewModel.search(inputText, location = location)
                }

                override fun afterTextChanged(s: Editable?) = Unit

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            })

            // Only the search action is consumed by returning true; any other action returns false
            // so the default handling still runs.
            setOnEditorActionListener { _, action, _ ->
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    val inputText = (searchbar.inputEditText.text ?: "").toString()
                    viewModel.search(inputText, location = location)

                    true
                } else {
                    false
                }
            }
        }

        // With no item animator, each submitted list replaces the rows without change animations.
        recyclerView.itemAnimator = null

        recyclerView.addItemDecoration(
            PlaceDividerDecoration(
                color = ContextCompat.getColor(this, R.color.divider_gray),
                thickness = ViewDimens.dp(1),
                layoutPadding = ViewDimens.dimen(R.dimen.padding_list_item)
            )
        )
        recyclerView.adapter = PlaceSearchAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Any scroll state change, including the start of a drag, hides the soft keyboard.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
                    hideSoftInputFromWindow(searchbar.inputEditText.windowToken, 0)
                }
            }
        })

        loader.setColorFilter(AppPreferences(this).colorFilter)

        // The list is submitted on every state, but the action row and empty view are only updated
        // when loading is false, so while loading they keep their last state; the loader follows
        // isLoading on every state.
        viewModel.viewState.observe(this, Observer {
            (recyclerView.adapter as? PlaceSearchAdapter)?.submitList(it.places)
            if (!it.isLoading) {
                // Standard binds its state to the row, while HistoryClear only attaches a click
                // handler; any other state leaves the row as it was.
                when (it.action) {
                    is SearchActionLayout.ActionState.Standard -> {
                        actionLayout.visibility = View.VISIBLE
                        actionLayout.bind(it.action)
                    }
                    is SearchActionLayout.ActionState.HistoryClear -> {
                        actionLayout.visibility = View.VISIBLE
                        actionLayout.onActionClick(it.action) {
                            val title =
                                getString(R.string.search_result_clean_history_title)
                            val message =
                                getString(R.string.search_result_clean_history_message)
                            // The request key given here must match the key that the listener near
                            // the end of onCreate waits on; confirming there is what clears
                            // history.
                            val dialog =
                                ConfirmDialog.Factory.create(
                                    title, message, this,
                                    "dialog_action_confirm"
                                ).build()

                            val tag = "fragment_dialog_clean_history"
                            DialogExt.show(this, dialog, tag)

                            // The delete event is logged on the click itself, before the user
                            // confirms or cancels the dialog.
                            EventTracker.track("route_autocomplete_delete") {
                                source(sourceType)
                            }
                        }
                    }
                }

                // A null reason hides the empty view, and reasons not listed here leave it
                // unchanged.
                when (it.emptyReason) {
                    EmptyReason.PLACE_SEARCH_NO_REMOTE_RESULT -> {
                        emptyView.visibility = View.VISIBLE
                        val title =
                            getString(R.string.place_search_remote_empty_title)
                        val subtitle =
                            getString(R.string.place_search_remote_empty_subtitle)
                        emptyView.builder()
                            .icon(R.drawable.ic_no_search_result)
                            .title(title)
                            .subtitle(subtitle)
                            .show()
                    }
                    EmptyReason.PLACE_SEARCH_NO_HISTORY_RESULT -> {
                        emptyView.visibility = View.VISIBLE
                        val title =
                            getString(R.string.place_search_history_empty_title)
                        emptyView.builder()
                            .icon(R.drawable.ic_no_search_history)
                            .title(title)
                            .show()
                    }
                    EmptyReason.PLACE_SEARCH_REMOTE_ERROR -> {
                        emptyView.visibility = View.VISIBLE
                        val title =
                            getString(R.string.place_search_remote_error_title)
                        val subtitle =
                            getString(R.string.place_search_remote_error_subtitle)
                        emptyView.builder()
                            .icon(R.drawable.ic_error)
                            .title(title)
                            .subtitle(subtitle)
                            .show()
                    }
                    // Hiding the view here is the only path that removes an empty or error message
                    // shown by an earlier state.
                    null -> {
                        emptyView.visibility = View.GONE
                    }
                    else -> Unit
                }
            }

            loader.visibility = if (it.isLoading) View.VISIBLE else View.GONE
        })

        // If there are no extras, or PlaceBundles returns null, the default location is used.
        location = intent.extras?.let { PlaceBundles.getLatLng(it) }
            ?: LocationHelperV2.defaultLocation()
        // One empty query is run on open so the list is filled before the user types.
        viewModel.search("", location = location)

        // When the dialog sends a result under this key, the view model clears the history, and
        // the next viewState update redraws the list.
        FragmentResultExt.listen(
            supportFragmentManager,
            "dialog_action_confirm",
            this
        ) {
            viewModel.clearHistory()
        }
    }

    override fun onResume() {
        super.onResume()

        // Logged on every resume, not only on the first creation.
        EventTracker.trackScreen(ScreenType.Autocomplete) {
            source(sourceType)
        }
    }

    /**
     * Empty-list callbacks are ignored here.
     */
    override fun onPlaceListEmpty(start: Int, count: Int) = Unit

    override fun onPlaceSelected(position: Int, source: Int) {
        // If the adapter is not a PlaceSearchAdapter, item is null and the method does nothing.
        val item = (recyclerView.adapter as? PlaceSearchAdapter)?.itemAt(position)
        // Only SearchResult.Place items are returned. History is logged as Open, Remote as Route
        // and Suggestion as Directions, and any other Place subtype is returned without an event.
        if (item is SearchResult.Place) {
            when (item) {
                is SearchResult.History ->
                    EventTracker.track("route_autocomplete_result") {
                        source(sourceType)
                        action(ResultAction.Open)
                    }

                is SearchResult.Remote ->
                    EventTracker.track("route_autocomplete_result") {
                        source(sourceType)
                        action(ResultAction.Route)
                    }

                is SearchResult.Suggestion ->
                    EventTracker.track("route_autocomplete_result") {
                        source(sourceType)
                        action(ResultAction.Directions)
                    }
            }

            // finish() only schedules the close, so select(poiData) still runs after the result
            // has been set.
            val poiData = item.poi()
            finishWithPlace(GossipPlace.from(poiData))

            viewModel.select(poiData)
        }
    }

    /**
     * Puts the place under the key that extractPlace reads and sets RESULT_OK before closing.
     */
    private fun finishWithPlace(place: GossipPlace) {
        val intent = Intent().apply {
            putExtra("bundle_key_result_place_search", place)
        }

        setResult(RESULT_OK, intent)
        finish()
    }

    companion object {
        /**
         * Returns the extras a caller attaches to the launch intent; onCreate reads the location
         * back with PlaceBundles.getLatLng.
         */
        fun buildArguments(location: LatLng) = Bundle().apply {
            PlaceBundles.putLatLng(this, location)
        }

        /**
         * Yields null when the extra is missing or is not a GossipPlace.
         */
        fun extractPlace(intent: Intent) =
            intent.getParcelableExtra<Parcelable>("bundle_key_result_place_search") as? GossipPlace
    }
}

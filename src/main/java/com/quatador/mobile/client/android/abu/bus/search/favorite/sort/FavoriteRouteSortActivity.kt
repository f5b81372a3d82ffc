/*
 * Lets the user reorder the routes of one favorite group and save that order. The group id travels
 * in the launch Intent's extras through createArguments. createViewModelFactory reads it back when
 * the view model is first used. The view model's selectedGroup LiveData then drives
 * populateRoutes, which wraps each route in a RouteItem and installs a new RouteSortAdapter.
 * Tapping save reads the adapter's current item ids and the loaded group's id and passes both to
 * updateOrder. handleSaveResult then closes the screen on success or shows an error dialog on
 * failure.
 */
package com.quatador.mobile.client.android.abu.bus.search.favorite.sort

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import app.garladex.ui.RouteItem as DetailOverflowItem
import app.favorite.sort.FavoriteRouteSortViewModel
import app.favorite.sort.FavoriteRouteSortViewModelFactory
import app.favorite.sort.groupId
import app.resources.FontResources
import app.model.Route
import app.resources2.DimenIds
import app.resources2.LayoutIds
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import ads.AdConfig
import app.settings.SettingsHelper
import app.util3.showPreferenceErrorDialog
import app.view.reference.ActivityViewReferenceFactory
import app.view.reference.ViewReferenceDelegate

class FavoriteRouteSortActivity : BaseActivity() {

    companion object {

        /**
         * Builds the extras Bundle for launching this screen; createViewModelFactory reads the
         * group id back from it, and gets -1 if the screen was started without it.
         */
        fun createArguments(groupId: Int): Bundle {
            val args = Bundle()
            args.groupId = groupId
            return args
        }
    }

    private val recyclerView: RecyclerView by ViewReferenceDelegate<RecyclerView>(ActivityViewReferenceFactory(this)) {
        findViewById(ViewIds.recyclerView)
    }
    private val toolBar: Toolbar by ViewReferenceDelegate<Toolbar>(ActivityViewReferenceFactory(this)) {
        findViewById(ViewIds.toolbar)
    }
    /**
     * Created lazily on first access using the factory from createViewModelFactory, so the intent
     * extras are read at that point, not when the activity is constructed.
     */
    private val viewModel: FavoriteRouteSortViewModel by viewModels(factoryProducer = ::createViewModelFactory)

    override fun createBannerConfig(): AdConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityFavoriteRouteSort)
        setSupportActionBar(toolBar)

        supportActionBar?.run {
            setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
            setHomeAsUpIndicator(ResourceIds.navigationIcon)
            title = getString(ResourceIds2.favoriteRouteSortTitle)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Each emission builds a new adapter, so an order that was rearranged but not yet saved is
        // replaced by the order in the new group value.
        viewModel.selectedGroup.observe(this) { group -> populateRoutes(group) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(DimenIds.favoriteRouteSortMenu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            ViewIds.actionSave -> {
                // RouteItem ids are positions at load time, so this array lists old indices in the
                // adapter's current order: items now ordered third, first, second give [2, 0, 1].
                // It is null if no adapter has been set yet.
                val ids = (recyclerView.adapter as? RouteSortAdapter)?.items?.map { it.id }?.toIntArray()
                val groupId = viewModel.selectedGroup.value?.id?.toInt()
                // If no group has loaded yet, nothing is saved, but the tap is still reported as
                // handled.
                if (ids != null && groupId != null) {
                    viewModel.updateOrder(ids, groupId, this::handleSaveResult)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun populateRoutes(group: RouteGroup?) {
        // A null group, or a group without an id, leaves the current adapter in place.
        group?.id ?: return

        val items = group.routes.mapIndexed { index, route -> RouteItem(index, route) }
        val color = SettingsHelper(this).appColorDark
        val font = ResourcesCompat.getFont(this, FontResources.titleFont)
        recyclerView.adapter = RouteSortAdapter(items, color, font)
    }

    private fun handleSaveResult(result: Result<Any?>) {
        // On failure the activity does not finish; the error is shown in a dialog instead.
        if (result.isSuccess) {
            finish()
        }
        result.exceptionOrNull()?.let { throwable ->
            showPreferenceErrorDialog(throwable)
        }
    }

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        val groupId = intent?.extras?.groupId ?: -1
        return FavoriteRouteSortViewModelFactory(groupId)
    }

    /**
     * The id is the route's position in the group when the list was built, not the route's own id,
     * so the saved array is an ordering of those indices.
     */
    class RouteItem(private val index: Int, route: Route) : DetailOverflowItem {
        override val id: Int
            get() = index
        override val title: String = route.routeName.orEmpty()
        override val subtitle: String = route.description.orEmpty()
    }
}

/*
 * Shows bus routes grouped by airport as scrollable tabs, one RouteFragment page per airport.
 * onCreate starts LoadRoutesTask, which reads airport routes from the database off the main thread
 * and, when there are none, builds the groups from a bundled JSON asset of airport names and route
 * ids. The result comes back on the main thread to showRoutes, which fills the pager and reopens
 * the page index kept in PreferenceStore. onPause saves the current page, onStop cancels the task,
 * and onStart restarts it if routes were never shown.
 */
package com.weltevio.bustracker.activities

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import bus.core.PreferenceStore
import bus.core.i13n.event.model.I13nScreenId
import bus.core.i13n.event.model.I13nSpaceId
import bus.core.util.I13nTracker
import com.google.android.material.tabs.TabLayout
import com.weltevio.bustracker.activities.base.BaseActivity
import com.weltevio.bustracker.fragments.RouteFragment
import app.estimation.AppPreferences
import com.weltevio.bustracker.helpers.AppSettings
import com.weltevio.bustracker.helpers.DataCleaner
import com.weltevio.bustracker.model.BusRoute
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import nexti.android.bustaipei.R
import org.json.JSONObject

class MelmeNiaActivity : BaseActivity(), RouteFragment.RouteListener {
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var progressBar: ProgressBar
    private lateinit var airportContainer: View
    /**
     * Set in onCreate before any lifecycle callback reads it, and replaced in onStart when an
     * earlier task was cancelled before it finished.
     */
    private lateinit var loadRouteTask: LoadRoutesTask
    private val airportScreen = I13nSpaceId.MelmeniaView

    /**
     * Groups with a null or empty route list get no tab, so the tab count can be lower than the
     * input size; for example, three airports with one empty list give two tabs. pages and
     * tabTitles grow together, so index i in both refers to the same airport.
     */
    private fun showRoutes(routes: List<Pair<String, ArrayList<BusRoute>>>) {
        val pages = ArrayList<RouteFragment>()
        val tabTitles = ArrayList<String>()
        routes.forEach { routeEntry ->
            val busRoutes = routeEntry.second
            if (busRoutes != null && busRoutes.isNotEmpty()) {
                pages.add(RouteFragment.newInstance(busRoutes))
                tabTitles.add(routeEntry.first)
            }
        }
        viewPager.adapter = RouteFragmentAdapter(supportFragmentManager, pages, tabTitles)
        // The stored index is either the one saved in onPause or the one seeded in loadRoutes.
        viewPager.currentItem = PreferenceStore.selectedPage()
        // onStart treats this visibility as the sign that routes are already shown.
        airportContainer.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    /**
     * A nested class rather than an inner one, so the only link to the activity is the weak
     * reference below and a running load does not keep a closed screen reachable.
     */
    class LoadRoutesTask(hostActivity: MelmeNiaActivity) : AsyncTask<Void, Void, List<Pair<String, ArrayList<BusRoute>>>>() {
        private val activityRef = WeakReference(hostActivity)
        override fun onPostExecute(routes: List<Pair<String, ArrayList<BusRoute>>>) {
            val hostActivity = activityRef.get() ?: return
            // A result that arrives after the activity was collected or began finishing is
            // dropped.
            if (hostActivity.isFinishing) return
            hostActivity.showRoutes(routes)
        }

        override fun doInBackground(vararg params: Void?): List<Pair<String, ArrayList<BusRoute>>> {
            val hostActivity = activityRef.get() ?: return listOf()
            return loadRoutes(hostActivity)
        }

        /**
         * Reads the whole asset into one string. It returns null on IOException, which makes
         * loadRoutes fall through to an empty list.
         */
        private fun readAirportJson(activity: Activity): String? {
            val json: String?
            try {
                val inputStream: InputStream = activity.assets.open("airport_bus.json")
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                json = String(buffer)
            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }

            return json
        }

        private fun loadRoutes(activity: Activity): List<Pair<String, ArrayList<BusRoute>>> {
            val dataHelper = DataCleaner.getInstance()
            // use closes the database on every return path, including the early returns inside the
            // block.
            dataHelper.openDatabase(activity).use { db ->
                val routes = dataHelper.getAirportRoutes(db)
                if (routes.isNotEmpty()) {
                    // The page is seeded only when none is stored yet (-1). It is set to the saved
                    // route id for the airport key, with -1 as the default.
                    if (PreferenceStore.selectedPage() == -1) {
                        val id = dataHelper.getSavedRouteId(db, AppSettings.getAirportKey(), -1)
                        PreferenceStore.setSelectedPage(id)
                    }

                    return routes
                }

                // No airport routes in the database: build them from the bundled asset
                val json = readAirportJson(activity)
                if (json != null) {
                    // Expected shape: an object whose airport_bus_list array holds entries with a
                    // name string and a routes array of int ids.
                    val obj = JSONObject(json)
                    val ary = obj.getJSONArray("airport_bus_list")
                    if (ary != null) {
                        val pairList = arrayListOf<Pair<String, ArrayList<BusRoute>>>()
                        ary.forEachObject { airport ->
                            val airportName = airport.getString("name")
                            val routeList = arrayListOf<BusRoute>()
                            val routeIds = airport.getJSONArray("routes")
                            routeIds.forEachInt { routeId ->
                                val route = dataHelper.getRouteById(db, routeId)
                                // Ids that are missing from the database, or that come back with
                                // id -1, are skipped. An airport can therefore end with an empty
                                // list, which showRoutes then hides.
                                if (route != null && route.id != -1) {
                                    routeList.add(route)
                                }
                            }
                            pairList.add(Pair(airportName, routeList))
                        }
                        return pairList
                    }
                }
            }
            // An unreadable asset gives no groups, so showRoutes sets an adapter with zero pages.
            return emptyList()
        }
    }

    override fun onRouteSelected(route: BusRoute) {
        I13nTracker.logEvent("melmenia_route_select") {
            setSpaceId(airportScreen)
        }
        // The space id is attached to the event before the route screen opens.
        RouteActivityV2.launch(this, route)
    }

    /**
     * The remove, change and update callbacks from the fragments have no effect on this screen.
     */
    override fun onRouteRemoved(route: BusRoute) {

    }

    override fun onRouteChanged(route: BusRoute) {

    }

    override fun onRouteUpdated(route: BusRoute) {

    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_airport_bus)
        tabLayout = findViewById(R.id.tabs)
        viewPager = findViewById(R.id.view_pager)
        progressBar = findViewById(R.id.progress_bar)
        airportContainer = findViewById(R.id.airport_container)
        val pref = AppPreferences(this)
        tabLayout.setBackgroundColor(pref.getThemeColor())
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.setupWithViewPager(viewPager)
        // INVISIBLE rather than GONE, so the layout keeps its space while the progress bar is
        // shown.
        airportContainer.visibility = View.INVISIBLE
        loadRouteTask = LoadRoutesTask(this)
        // onStart runs right after this with a task that is not cancelled, so no second load
        // starts.
        loadRouteTask.execute()
    }

    override fun onStart() {
        super.onStart()
        // A load cancelled in onStop before the routes were shown is started again.
        if (loadRouteTask.isCancelled && airportContainer.visibility != View.VISIBLE) {
            loadRouteTask = LoadRoutesTask(this)
            loadRouteTask.execute()
        }
    }

    override fun onPause() {
        // Saved before super so the tab can be restored when the routes are shown again.
        PreferenceStore.setSelectedPage(viewPager.currentItem)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        I13nTracker.logScreen(I13nScreenId.MelmeniaRoute) {
            setScreenSpaceId(airportScreen)
        }
    }

    override fun onStop() {
        super.onStop()
        // A cancelled AsyncTask skips onPostExecute, so a late result never reaches showRoutes
        // after stop.
        loadRouteTask.cancel(true)
    }

    /**
     * Returns the prebuilt fragment instances by position. routeFragments and titles must have the
     * same length, since getPageTitle indexes titles with the page position.
     */
    class RouteFragmentAdapter(fm: FragmentManager, private val routeFragments: List<RouteFragment>, private val titles: List<String>) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return routeFragments.size
        }

        override fun getItem(position: Int): Fragment {
            return routeFragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}

/*
 * Shows the metro map for a line the user picks from a spinner of the current region's lines, and
 * swaps a map fragment or an SVG fragment into one container. onCreate takes the starting line
 * from the intent or from saved settings, then builds the spinner and tab. It also registers
 * fragment callbacks so that each new fragment view receives the shared tab. onPause saves the
 * line on screen, and onResume fetches a location that may switch once to the nearest line and is
 * passed on to an SVG fragment.
 */
package com.quatador.mobile.client.android.transit.bus.metro

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.R
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.base.BaseActivity
import app.resources3.dpToPxInt
import app.location.LocationHelper
import app.resources2.LayoutIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.settings.AppEnvironment
import app.settings.GuideDialogs
import app.settings.SettingsHelper
import app.util3.requestPermissions
import app.util3.setActionBarTitleRes
import app.util3.startActivitySafely
import app.util3.tintedIcon
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import app.view.reference.ActivityViewReferenceFactory
import app.view.reference.ViewReferenceDelegate
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab
import java.util.Comparator
import kotlinx.coroutines.launch

class MetroActivity : BaseActivity() {

    /**
     * Lines that show a map always get the map fragment. Otherwise, launch coordinates are passed
     * only when both extras differ from the -1.0 default; if not, a plain SVG fragment is created.
     */
    private fun createMetroFragment(line: MetroLine): MetroFragment {
        if (line.showsMap()) {
            return MetroMapFragment.newInstance(line)
        } else if (intent != null && intent.getDoubleExtra("key_longitude", -1.0) != -1.0
                && intent.getDoubleExtra("key_latitude", -1.0) != -1.0) {
            return SVGMetroFragment.newInstance(
                line,
                intent.getDoubleExtra("key_longitude", -1.0),
                intent.getDoubleExtra("key_latitude", -1.0)
            )
        }
        return SVGMetroFragment.newInstance(line)
    }

    /**
     * Set on the first usable location, so the switch to the nearest line happens at most once per
     * activity instance. Later locations only reach the SVG fragment.
     */
    private var locationHandled = false
    private val metroSelectSpinner: Spinner by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) {
        findViewById<Spinner>(ViewIds.metroSelectSpinner)
    }
    private val displayTypeTab: MetroTab by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) {
        findViewById<MetroTab>(ViewIds.displayTypeTab)
    }

    /**
     * Sorts the region's lines by distance and takes the closest. first() throws if the region has
     * no lines.
     */
    private fun findNearestMetro(location: Location): MetroLine {
        val it = MetroLine.byRegion(AppEnvironment.region)
        return it.sortedWith(LocationComparator(location)).first()
    }

    /**
     * Falls back to position 0 when the line is not in the current region's list, so the spinner
     * never receives -1.
     */
    private fun indexOfMetro(line: MetroLine): Int {
        return MetroLine.byRegion(AppEnvironment.region).indexOf(line).takeIf {
            it != -1
        } ?: 0
    }

    private fun findCurrentFragment(): MetroFragment? {
        return supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) as? MetroFragment
    }

    /**
     * Lets the spinner listener tell the selection made during setup apart from later user
     * switches.
     */
    private var isFirstSelection = true
    /**
     * Each MetroFragment whose view is created, including after a replace, is handed the same tab
     * through showTab.
     */
    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(
            fm: FragmentManager,
            f: Fragment,
            v: View,
            savedInstanceState: Bundle?
        ) {
            super.onFragmentViewCreated(fm, f, v, savedInstanceState)
            (f as? MetroFragment)?.showTab(displayTypeTab)
        }
    }

    private fun trackMetroSwitch(line: MetroLine) {
        // The when is an exhaustive expression, so every new MetroLine constant needs an event
        // branch here before the code compiles.
        val event = when (line) {
            MetroLine.TAIPEI -> "mrt_switch_tpe"
            MetroLine.DANHAI_LRT -> "mrt_switch_ntmetro"
            MetroLine.ANKENG_LRT -> "mrt_switch_ankeng"
            MetroLine.TAOYUAN_AIRPORT -> "mrt_switch_tymetro"
            MetroLine.TAICHUNG -> "mrt_switch_tcc"
            MetroLine.KAOHSIUNG -> "mrt_switch_khh"
            MetroLine.KAOHSIUNG_LRT -> "mrt_switch_klrt"
        }
        event.takeIf { it.isNotEmpty() }
                ?.also {
                    yi13nSend(it) {
                        setSpaceId(routeType)
                    }
                }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityMetro)
        setActionBarTitleRes(ResourceIds2.metroTitle)
        val helper = SettingsHelper(this)
        // Uses the key_metro extra only if it is a MetroLine. A missing or mistyped extra falls
        // back to the line saved in onPause.
        val selectedLine = intent
                ?.getSerializableExtra("key_metro")
                .let { it as? MetroLine }
                ?: helper.metroCity

        // Both callbacks end by showing the one-time switch hint once the spinner is laid out.
        // refreshMetroList also asks an SVG fragment for its default location.
        requestPermissions(::refreshMetroList, ::onMetroListRefreshed)
        setupMetroSpinner(metroSelectSpinner, selectedLine)
        val tab = displayTypeTab
        setupTabLayout(tab, findViewById(ViewIds.appBarLayout), helper)

        // Passing true also reports child fragments of the registered fragments.
        supportFragmentManager.registerFragmentLifecycleCallbacks(
            fragmentCallbacks,
            true
        )
    }

    override fun onDestroy() {
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Saves the line on screen, so a later launch without key_metro reopens it.
        findCurrentFragment()?.getMetro()?.also {
            SettingsHelper(this).metroCity = it
        }
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(Screen.MRTRoute) {
            setSpaceId(routeType)
        }
        // Runs in lifecycleScope, so the lookup is cancelled with the activity. A null location is
        // ignored by onLocationUpdated.
        lifecycleScope.launch {
            onLocationUpdated(
                LocationHelper.getLocation(
                    true,
                    "metro",
                    applicationContext
                )?.getLocation()
            )
        }
    }

    private fun onLocationUpdated(location: Location?) {
        location ?: return
        val currentFragment = findCurrentFragment()

        // Switches automatically only in Taiwan, only when the activity was not launched with
        // coordinates, and only for the first location received.
        if (AppEnvironment.isTaiwan() && !intent.hasExtra("key_latitude") && !locationHandled) {
            locationHandled = true
            val nearest = findNearestMetro(location)
            if (nearest != currentFragment?.getMetro()) {
                // Only moves the spinner. The fragment is replaced later, through onItemSelected.
                selectMetro(nearest)
            }
        }
        (currentFragment as? SVGMetroFragment)?.onUserLocation(location)
    }

    private fun refreshMetroList(list: List<String>) {
        (findCurrentFragment() as? SVGMetroFragment)?.apply {
            requestDefaultLocation()
        }
        metroSelectSpinner.selectWhenLaidOut()
    }

    private fun selectMetro(line: MetroLine) {
        metroSelectSpinner.setSelection(indexOfMetro(line))
    }

    /**
     * Shows the hint at once if the spinner already has a finished layout. Otherwise it waits for
     * the next layout pass, and the listener removes itself so each call requests the hint once.
     */
    private fun Spinner.selectWhenLaidOut() {
        if (isLaidOut && !isLayoutRequested) {
            showMetroSwitchHint(this)
        } else {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    showMetroSwitchHint(this@selectWhenLaidOut)
                }
            })
        }
    }

    private fun onMetroListRefreshed(list: List<String>) {
        metroSelectSpinner.selectWhenLaidOut()
    }

    private fun showMetroSwitchHint(spinner: Spinner) {
        GuideDialogs.showGuideOnce(this, anchorView = spinner, type = GuideDialogs.GuideType.METRO_SWITCH)
    }

    private fun setupMetroSpinner(spinner: Spinner, line: MetroLine) {
        // Labels are indexed by enum ordinal, so the string array must follow MetroLine
        // declaration order.
        val lines = MetroLine.byRegion(AppEnvironment.region)
                .map { resources.getStringArray(R.array.metro_line_entries)[it.ordinal] }

        // With a single line the spinner is hidden and that line is loaded directly, so no
        // selection events or switch tracking happen.
        if (lines.size > 1) {
            val adapter = ArrayAdapter(
                this,
                LayoutIds.spinnerItem, lines
            )
            adapter.setDropDownViewResource(LayoutIds.spinnerDropdownItem)
            spinner.setSelection(indexOfMetro(line))
            spinner.adapter = adapter
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Positions index the same byRegion list used for the labels, so position i
                    // maps to label i. getOrNull ignores positions outside the list.
                    val selected = MetroLine.byRegion(AppEnvironment.region).getOrNull(position)
                            ?: return
                    replaceMetroFragment(selected)
                    // The initial selection made during setup is not tracked as a switch
                    if (!isFirstSelection) {
                        trackMetroSwitch(selected)
                    }
                    isFirstSelection = false
                }
            }
            offsetSpinnerDropdown(spinner)
            // The onItemSelected that follows this setup loads the starting line and is the one
            // isFirstSelection keeps out of tracking.
            selectMetro(line)
        } else {
            spinner.visibility = View.GONE
            replaceMetroFragment(line)
        }

    }

    /**
     * Adds when the container is empty and replaces afterwards. commit() runs asynchronously, so
     * findCurrentFragment returns the old fragment until the transaction executes.
     */
    private fun replaceMetroFragment(line: MetroLine) {
        val fragment = createMetroFragment(line)
        supportFragmentManager.beginTransaction().apply {
            if (findCurrentFragment() == null) {
                add(ViewIds.fragmentContainer, fragment)
            } else {
                replace(ViewIds.fragmentContainer, fragment)
            }
        }.commit()
    }

    private fun setupTabLayout(tab: MetroTab, layout: AppBarLayout, helper: SettingsHelper) {
        tab.setOnTabSelectedListener(object : MetroTab.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab positions are passed straight through as page indexes of the fragment
                // currently shown.
                findCurrentFragment()?.selectPage(tab.position)
            }

        })
        // A null outline provider removes the app bar's elevation shadow.
        layout.outlineProvider = null
        layout.background = tintedIcon(helper)
    }

    private fun offsetSpinnerDropdown(spinner: Spinner) {
        // Moves the dropdown 48dp to the left of its existing offset; at 3x density, for example,
        // that subtracts 144px.
        val offset = -dpToPxInt(48)
        spinner.dropDownHorizontalOffset = spinner.dropDownHorizontalOffset + offset
    }

    // Orders lines by distance to the given location; lines without coordinates come last
    private class LocationComparator<T>(private val location: Location) : Comparator<T> {
        /**
         * Measures in metres with Location.distanceTo. A line without a center gets
         * Float.MAX_VALUE, and two such lines compare as equal. Any element that is not a
         * MetroLine throws ClassCastException.
         */
        override fun compare(first: T, second: T): Int {
            val firstLine = first as MetroLine
            val firstCenter = firstLine.center()

            val distance1 = if (firstCenter == null) Float.MAX_VALUE else location.distanceTo(
                Location(firstLine.code()).apply {
                    latitude = firstCenter.latitude
                    longitude = firstCenter.longitude
                })
            val secondLine = second as MetroLine
            val secondCenter = secondLine.center()
            val distance2 = if (secondCenter == null) Float.MAX_VALUE else location.distanceTo(
                Location(secondLine.code()).apply {
                    latitude = secondCenter.latitude
                    longitude = secondCenter.longitude
                })
            return compareValues(distance1, distance2)
        }
    }

    companion object {
        fun launch(context: Context) {
            context.startActivitySafely(Intent(context, MetroActivity::class.java))
        }

        /**
         * createMetroFragment reads these extras and onCreate reads key_metro. The key_latitude
         * extra also turns off the switch to the nearest line in onLocationUpdated.
         */
        fun launchWithLocation(context: Context, longitude: Double, latitude: Double, line: MetroLine) {
            context.startActivitySafely(Intent(context, MetroActivity::class.java).apply {
                putExtra("key_longitude", longitude)
                putExtra("key_latitude", latitude)
                putExtra("key_metro", line)
            })
        }
    }

    /**
     * Though declared last, this initialises at construction, before onCreate or onResume read it.
     */
    private val routeType = SpaceId.MRTRoute
}

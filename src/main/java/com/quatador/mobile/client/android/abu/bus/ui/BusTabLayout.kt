/*
 * Wraps a Material TabLayout inflated from a layout and builds its tabs itself from a ViewPager's
 * adapter, using custom tab views. setupWithViewPager links the pager, adds an adapter-change
 * listener to it and a data-set observer to its adapter. Both of those lead to buildTabs, which
 * clears every tab and recreates one per adapter page. The pager is reached only through a
 * WeakReference. Tab selection is forwarded to an optional outside listener and switches the title
 * between bold and regular fonts.
 */
package com.quatador.mobile.client.android.abu.bus.ui

import android.content.Context
import android.content.res.ColorStateList
import android.database.DataSetObserver
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.PagerAdapter
import androidx.core.content.ContextCompat
import app.resources2.R
import app.settings.SettingsHelper
import app.settings.setBoldFont
import app.settings.setRegularFont
import app.util3.dpToPx
import app.util3.getScreenSize
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference

class BusTabLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    private val tabLayout: TabLayout
    private val selectedTextColor = ContextCompat.getColor(context, R.color.app_color_light1)
    private val unselectedTextColor = ContextCompat.getColor(context, R.color.app_color_light3)
    private val pageChangeListener = PageChangeListener()
    private val dataSetObserver = AdapterDataObserver()
    /**
     * Weak so this view does not keep the pager alive; null until setupWithViewPager runs.
     */
    private var pagerReference: WeakReference<ViewPager>? = null


    init {
        LayoutInflater.from(context).inflate(R.layout.bus_tab_layout, this)
        // Relies on the inflated layout being this FrameLayout's first child; the inner TabLayout
        // is looked up inside it.
        tabLayout = getChildAt(0).findViewById(R.id.tab_layout)
        tabLayout.addOnTabSelectedListener(TabSelectionForwarder())
        background = ColorDrawable(SettingsHelper(context).appColorLight)
    }

    /**
     * Receives each select, unselect and reselect event before the font change is applied.
     */
    var tabSelectedListener: TabLayout.OnTabSelectedListener? = null

    val selectedTabPosition: Int
        get() = tabLayout.selectedTabPosition

    fun getTabAt(position: Int): TabLayout.Tab? = tabLayout.getTabAt(position)

    fun setupWithViewPager(viewPager: ViewPager) {
        // With autoRefresh false, TabLayout does not repopulate on adapter data changes; this
        // view's own observer rebuilds the tabs instead.
        tabLayout.setupWithViewPager(viewPager, false)
        try {
            // Detaches from a previous pager's adapter; DataSetObservable throws
            // IllegalStateException for an observer that was never registered, which is ignored
            // here.
            pagerReference?.get()?.adapter?.unregisterDataSetObserver(dataSetObserver)
        } catch (exception: Exception) {
        }
        pagerReference?.get()?.removeOnAdapterChangeListener(pageChangeListener)
        // Removing before adding keeps a repeated call with the same pager from adding the
        // listener twice.
        viewPager.removeOnAdapterChangeListener(pageChangeListener)
        viewPager.addOnAdapterChangeListener(pageChangeListener)
        pagerReference = null
        pagerReference = WeakReference(viewPager)
        // With no adapter yet, tabs are built later through the adapter-change listener.
        viewPager.adapter?.let { adapter ->
            buildTabs(adapter)
            // the observer may not be registered yet
            try {
                // Unregistering first guarantees the observer is registered at most once.
                adapter.unregisterDataSetObserver(dataSetObserver)
            } catch (exception: Exception) {
            }
            adapter.registerDataSetObserver(dataSetObserver)
        }
    }

    private fun buildTabs(adapter: PagerAdapter?) {
        // A null adapter leaves the current tabs untouched.
        adapter ?: return
        tabLayout.removeAllTabs()
        // Two pages give fixed tabs; three or more scroll.
        tabLayout.setTabMode(
            if (adapter.count > 2) TabLayout.MODE_SCROLLABLE
            else TabLayout.MODE_FIXED
        )
        // Screen width in pixels; when null, no max width is set on tab text.
        val defaultMaxWidth = context.getScreenSize()?.x
        val tabTitles = (0 until adapter.count).map { adapter.getPageTitle(it)?.toString().orEmpty() }
        tabTitles.forEachIndexed { position, title ->
            tabLayout.newTab().also { tab ->
                val tabContent = LayoutInflater.from(context).inflate(
                    R.layout.bus_simple_tab,
                    this,
                    false
                ).also {
                    it.findViewById<View>(android.R.id.text1).let { text1 ->
                        (text1 as? TextView)?.let { tabTextView ->
                            tabTextView.setTextColor(
                                createTabTextColors(
                                    selectedTextColor,
                                    unselectedTextColor
                                )
                            )
                            // For example, if 56 dp is 168 px on a 1080 px-wide screen, the limit
                            // is 912 px.
                            defaultMaxWidth?.let { maxWidth ->
                                tabTextView.setMaxWidth(maxWidth - dpToPx(56, context))
                            }
                        }
                    }
                }

                // The custom view is set first so TabLayout writes the title into its
                // android.R.id.text1 TextView.
                tab.setCustomView(tabContent)
                tab.setText(title)
                tabLayout.addTab(tab)
            }
        }
    }

    private fun createTabTextColors(selected: Int, unselected: Int): ColorStateList {
        // ColorStateList takes the first matching state, so selected tabs get the selected color
        // and all others the unselected one.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(-android.R.attr.state_selected)
        )
        val colors = intArrayOf(selected, unselected)
        return ColorStateList(states, colors)
    }

    private inner class PageChangeListener : ViewPager.OnAdapterChangeListener {
        override fun onAdapterChanged(viewPager: ViewPager, oldAdapter: PagerAdapter?, newAdapter: PagerAdapter?) {
            try {
                // The old adapter may already have been unregistered; the exception is ignored.
                oldAdapter?.unregisterDataSetObserver(dataSetObserver)
            } catch (exception: Exception) {
            }
            newAdapter?.let {
                buildTabs(it)
                // the observer may not be registered yet
                try {
                    it.unregisterDataSetObserver(dataSetObserver)
                } catch (exception: Exception) {
                }
                it.registerDataSetObserver(dataSetObserver)
            }
        }
    }

    private inner class TabSelectionForwarder : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            tabSelectedListener?.onTabSelected(tab)
            // Finds the title through the custom view's text1; tabs without that view are skipped.
            tab?.let { findTabTextView(it)?.setBoldFont()}
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            tabSelectedListener?.onTabUnselected(tab)
            tab?.let { findTabTextView(it)?.setRegularFont() }
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
            tabSelectedListener?.onTabReselected(tab)
        }
    }

    private inner class AdapterDataObserver : DataSetObserver() {
        override fun onChanged() {
            // Re-reads the adapter through the weak reference. If the pager is gone, buildTabs
            // gets null and returns.
            buildTabs(pagerReference?.get()?.adapter)
        }

        override fun onInvalidated() {
            buildTabs(pagerReference?.get()?.adapter)
        }
    }

    private fun findTabTextView(tab: TabLayout.Tab?): TextView? =
      tab?.customView?.findViewById(android.R.id.text1)
}

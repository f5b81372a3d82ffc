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
import androidx.viewpager.widget.a_2
import app.resources2.R
import app.settings.SettingsHelper
import app.settings.setBoldFont
import app.settings.setRegularFont
import app.util3.dpToPx
import app.util3.getScreenSize
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference

/**
 * Tabs are built from a ViewPager adapter and rebuilt when the adapter is replaced or reports a
 * data change.
 */
class BusTabLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    private val tabLayout: TabLayout
    private val selectedTextColor = androidx.core.content.a_2.c(context, R.color.app_color_light1)
    private val unselectedTextColor = androidx.core.content.a_2.c(context, R.color.app_color_light3)
    private val pageChangeListener = PageChangeListener()
    private val dataSetObserver = AdapterDataObserver()
    /**
     * The pager is held weakly, so this view does not keep it alive. Once it is collected,
     * observer rebuilds get a null adapter and do nothing.
     */
    private var pagerReference: WeakReference<ViewPager>? = null


    init {
        LayoutInflater.from(context).inflate(R.layout.bus_tab_layout, this)
        tabLayout = findViewById(R.id.tab_layout)
        // The forwarder is installed once here. Outside code hooks in through tabSelectedListener,
        // which this forwarder calls.
        tabLayout.k(TabSelectionForwarder())
        background = ColorDrawable(SettingsHelper(context).appColorLight2)
    }

    var tabSelectedListener: TabLayout.d_2? = null

    val selectedTabPosition: Int
        get() = tabLayout.selectedTabPosition

    fun getTabAt(position: Int): TabLayout.g_2? = tabLayout.E(position)

    /**
     * This can be called again with another pager. The pager already in pagerReference is passed
     * to H with pageChangeListener before the reference is replaced.
     */
    fun setupWithViewPager(viewPager: ViewPager) {
        tabLayout.T(viewPager, false)
        pagerReference?.get()?.H(pageChangeListener)
        viewPager.H(pageChangeListener)
        viewPager.b(pageChangeListener)
        pagerReference = null
        pagerReference = WeakReference(viewPager)
        // A pager with no adapter yet gets no tabs built here.
        viewPager.adapter?.let { adapter ->
            buildTabs(adapter)
            // the observer may not be registered yet
            try {
                // Any exception from u is swallowed, so m is always reached.
                adapter.u(dataSetObserver)
            } catch (exception: Exception) {
            }
            adapter.m(dataSetObserver)
        }
    }

    /**
     * A null adapter returns early and leaves the existing tabs as they are.
     */
    private fun buildTabs(adapter: a_2?) {
        adapter ?: return
        tabLayout.K()
        // With adapter.e() = 3 the tabs scroll; with 2 or fewer they are fixed.
        tabLayout.setTabMode(
            if (adapter.e() > 2) TabLayout.MODE_SCROLLABLE
            else TabLayout.MODE_FIXED
        )
        // Text is capped at x minus 56dp. For example, x = 1080 and 56.dpToPx = 168 gives 912. A
        // null size applies no cap.
        val defaultMaxWidth = getScreenSize(context)?.x
        // Null titles become "", so every position still gets a tab.
        val tabTitles = (0 until adapter.e()).map { adapter.g(it)?.toString().orEmpty() }
        tabTitles.forEachIndexed { position, title ->
            tabLayout.H().also { tab ->
                val tabContent = LayoutInflater.from(context).inflate(
                    R.layout.bus_simple_tab,
                    this,
                    false
                ).also {
                    // If text1 is not a TextView, its tab gets no colors and no width cap.
                    it.findViewById<View>(android.R.id.text1).let { text1 ->
                        (text1 as? TextView)?.let { tabTextView ->
                            tabTextView.setTextColor(
                                createTabTextColors(
                                    selectedTextColor,
                                    unselectedTextColor
                                )
                            )
                            defaultMaxWidth?.let { maxWidth ->
                                tabTextView.setMaxWidth(maxWidth - 56.dpToPx(context))
                            }
                        }
                    }
                }

                tab.o(tabContent)
                tab.r(title)
                tabLayout.l(tab)
            }
        }
    }

    /**
     * ColorStateList uses the first matching state set, so the selected entry must come before its
     * negation.
     */
    private fun createTabTextColors(selected: Int, unselected: Int): ColorStateList {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(-android.R.attr.state_selected)
        )
        val colors = intArrayOf(selected, unselected)
        return ColorStateList(states, colors)
    }

    /**
     * A null new adapter leaves the current tabs in place.
     */
    private inner class PageChangeListener : ViewPager.i_2 {
        override fun a(viewPager: ViewPager, oldAdapter: a_2?, newAdapter: a_2?) {
            newAdapter?.let {
                buildTabs(it)
                // the observer may not be registered yet
                try {
                    it.u(dataSetObserver)
                } catch (exception: Exception) {
                }
                it.m(dataSetObserver)
            }
        }
    }

    private inner class TabSelectionForwarder : TabLayout.d_2 {
        override fun a(tab: TabLayout.g_2?) {
            tabSelectedListener?.a(tab)
            // The outside listener runs before the font switch, so it sees the tab's previous
            // font.
            tab?.let { findTabTextView(it)?.setBoldFont()}
        }

        override fun b(tab: TabLayout.g_2?) {
            tabSelectedListener?.b(tab)
            tab?.let { findTabTextView(it)?.setRegularFont() }
        }

        override fun c(tab: TabLayout.g_2?) {
            tabSelectedListener?.c(tab)
        }
    }

    private inner class AdapterDataObserver : DataSetObserver() {
        override fun onChanged() {
            // The rebuild reads the pager's current adapter, not the adapter this observer was
            // added to.
            buildTabs(pagerReference?.get()?.adapter)
        }

        override fun onInvalidated() {
            buildTabs(pagerReference?.get()?.adapter)
        }
    }

    /**
     * Returns null when e() is null or has no text1 view.
     */
    private fun findTabTextView(tab: TabLayout.g_2?): TextView? =
      tab?.e()?.findViewById(android.R.id.text1)
}

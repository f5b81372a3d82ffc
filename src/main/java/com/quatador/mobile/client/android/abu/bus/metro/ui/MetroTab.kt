package com.quatador.mobile.client.android.abu.bus.metro.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.tabs.TabLayout
import com.quatador.mobile.client.android.transit.bus.metro.MetroFareOption

/**
 * Tabs of the fare kinds of a metro line (full, half, card, travel time); tapping one reports it.
 */
class MetroTab @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TabLayout(context, attrs) {

    interface OnTabSelectedListener {
        fun onTabSelected(tab: TabLayout.Tab)
    }

    private var listener: OnTabSelectedListener? = null

    init {
        addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                listener?.onTabSelected(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    fun setOnTabSelectedListener(listener: OnTabSelectedListener?) {
        this.listener = listener
    }

    /**
     * One tab a fare kind of the option, the option's current choice selected.
     */
    fun bind(option: MetroFareOption) {
        removeAllTabs()
        option.getDisplayNames(context).forEach { addTab(newTab().setText(it), false) }
        getTabAt(option.getSelectedIndex())?.select()
    }
}

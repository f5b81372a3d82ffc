/*
 * Base for metro screens that stores the chosen MetroLine in the fragment arguments under
 * argumentKey and keeps it there when the arguments are replaced; subclasses implement tab and
 * page switching.
 */
package com.quatador.mobile.client.android.transit.bus.metro

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.quatador.mobile.client.android.abu.bus.metro.ui.MetroTab

abstract class MetroFragment : Fragment {
    constructor() : super() {}

    constructor(metro: MetroLine) : this() {
        Bundle().let {
            it.putSerializable(argumentKey, metro)
            arguments = it
        }
    }

    // Carries the current metro over into any bundle set later
    override fun setArguments(bundle: Bundle?) {
        // Read before super replaces the arguments; during the constructor's first call it is
        // still null.
        val metro = getMetro()
        if (metro != null && bundle != null) {
            bundle.putSerializable(argumentKey, metro)
        }
        super.setArguments(bundle)
    }

    fun getMetro(): MetroLine? {
        return (arguments?.getSerializable(argumentKey) as? MetroLine)
    }

    abstract fun showTab(tab: MetroTab)

    abstract fun selectPage(page: Int)

    companion object MetroFragmentFactory {
        private val argumentKey = MetroFragment::class.java.canonicalName + ".metro"
    }
}

// Stand-in for the crash and session reporting SDK's click hook, which its build plugin weaves
// into click listeners (not served by any registry). Nothing is recorded.
package io.embrace.android.embracesdk

import android.view.View

object ViewSwazzledHooks {
    object OnClickListener {
        @JvmStatic
        fun _preOnClick(listener: View.OnClickListener, view: View) {
        }
    }
}

/*
 * Inflates the privacy settings layout, whose root must be a LinearLayout or the cast fails, and
 * looks up its toolbar, list and progress bar once when the binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.quatador.mobile.client.android.abu.bus.R

/** View binding of res/layout/fragment_privacy_settings.xml. */
class FragmentPrivacySettingsBinding private constructor(val root: LinearLayout) {
    /**
     * Each !! throws at construction if the layout lacks that id.
     */
    val toolbar: Toolbar = root.findViewById<Toolbar>(R.id.toolbar)!!
    val listView: ListView = root.findViewById<ListView>(R.id.listView)!!
    val progressBar: ProgressBar = root.findViewById<ProgressBar>(R.id.progressBar)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentPrivacySettingsBinding =
            FragmentPrivacySettingsBinding(inflater.inflate(R.layout.fragment_privacy_settings, parent, attachToParent) as LinearLayout)
    }
}

/*
 * Registers the Ionicons and Material icon font modules with Iconify through one companion-object
 * call.
 */
package app.settings

import com.joanzapata.iconify.Iconify
import com.joanzapata.iconify.fonts.IoniconsModule
import com.joanzapata.iconify.fonts.MaterialModule

class IconSetup {

    companion object {
        fun initIconify() {
            Iconify.with(IoniconsModule())
                .with(MaterialModule())
        }
    }
}

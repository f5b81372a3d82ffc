/*
 * Dialog button listener that dismisses whichever dialog it is attached to, shared as a single
 * object.
 */
package com.weltevio.bustracker.activities

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

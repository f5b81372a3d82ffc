/*
 * Shows a modal error dialog with no title bar, a message and one action button. A click on the
 * button reaches the caller's listener as DialogInterface.BUTTON_NEGATIVE. The init block inflates
 * the layout, hides the extra view, and makes the dialog non-cancelable, so neither the back key
 * nor a touch outside it dismisses the dialog.
 */
package privacy

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import res.ids.ButtonIds
import res.ids.LayoutIds
import res.ids.StringIds

class ErrorDialog(activity: Activity, errorMsg: String, clickListener: DialogInterface.OnClickListener) : Dialog(activity) {

    companion object {
        private fun onButtonClick(
            clickListener: DialogInterface.OnClickListener,
            errorDialog: ErrorDialog,
            view: View
        ) {
            // The clicked view is ignored, and nothing here dismisses the dialog, so the listener
            // must dismiss it if it should close.
            clickListener.onClick(errorDialog, DialogInterface.BUTTON_NEGATIVE)
        }
    }

    init {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(LayoutIds.errorDialog)
        this.findViewById<View>(ButtonIds.extraView).visibility = View.GONE
        
        // A transparent window background lets the layout's own background and shape show instead
        // of the default dialog frame.
        this.window?.setBackgroundDrawableResource(android.R.color.transparent)
        this.findViewById<TextView>(ButtonIds.messageText).text = errorMsg
        
        val button = this.findViewById<Button>(ButtonIds.actionButton)
        button.text = context.resources.getString(StringIds.actionButtonText)
        button.setOnClickListener { view -> onButtonClick(clickListener, this, view) }
        
        this.setCancelable(false)
        this.setCanceledOnTouchOutside(false)
    }
}

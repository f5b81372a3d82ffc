/*
 * Configures the sheet after its dialog appears. onCreateDialog registers a show listener, and
 * that listener finds the sheet's frame and sets its behavior.
 */
package app.bus.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import resources.BottomSheetViewIds

/**
 * Bottom sheet whose dialog opens expanded, skips the collapsed state and can be hidden.
 */
open class BusBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * The cast depends on the dialog created by onCreateDialog. If the frame with the design
     * bottom sheet id is not found, nothing changes and the library defaults stay.
     */
    private fun setupBottomSheet(dialogInterface: DialogInterface) {
        (dialogInterface as BottomSheetDialog).apply {
            val bottomSheet =
                findViewById<FrameLayout>(BottomSheetViewIds.designBottomSheet)
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).apply {
                    state = BottomSheetBehavior.STATE_EXPANDED
                    skipCollapsed = true
                    isHideable = true
                }
            }
        }
    }

    /**
     * Setup happens in the show listener, so it is applied again each time the dialog is shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) =
        super.onCreateDialog(savedInstanceState).apply {
            (this as BottomSheetDialog)
                .setOnShowListener { dialogInterface -> setupBottomSheet(dialogInterface) }
        }
}

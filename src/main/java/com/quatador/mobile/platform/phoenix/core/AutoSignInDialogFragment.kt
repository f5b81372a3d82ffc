/*
 * Builds an alert from the displayUsername argument, then posts its own dismissal on the main
 * looper. The pending dismissal is cancelled when the fragment is destroyed.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import res.R

/**
 * Tells the user which account auto sign-in chose; it closes by itself after the display time.
 */
internal class AutoSignInDialogFragment : DialogFragment() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without the argument, the name in the message is empty.
        val username = arguments?.getString("displayUsername").orEmpty()
        return AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.phnx_auto_sign_in_message, username))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    fun showDelayed(fragmentManager: FragmentManager, tag: String, displayMillis: Long) {
        show(fragmentManager, tag)
        // The isAdded check skips a dialog that is already gone; allowing state loss lets it close
        // after state has been saved.
        handler.postDelayed({ if (isAdded) dismissAllowingStateLoss() }, displayMillis)
    }

    override fun onDestroy() {
        // Drops the pending dismissal so it never runs against a destroyed fragment.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}

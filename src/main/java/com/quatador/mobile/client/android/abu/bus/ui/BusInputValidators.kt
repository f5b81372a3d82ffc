package com.quatador.mobile.client.android.abu.bus.ui

import android.content.Context
import app.bus.input.BusInputLayout

object BusInputValidators {
    /** The error message of the first validator the input fails, or "" when it passes them all. */
    fun findFirstError(validators: List<BusInputLayout.Validator>, context: Context, input: String?): String =
        validators.firstOrNull { !it.isValid(input) }?.let { it.getErrorMessage(context) ?: "" } ?: ""
}

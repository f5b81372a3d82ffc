package com.quatador.mobile.client.android.abu.bus.ui

import android.content.Context
import app.bus.input.BusInputLayout

/**
 * Validators are checked in order up to the first failure. No failure, an empty list or a null
 * message gives "".
 */
fun List<BusInputLayout.Validator>.findFirstError(context: Context, input: String?): String =
  firstOrNull { !it.isValid(input) }?.getErrorMessage(context).orEmpty()

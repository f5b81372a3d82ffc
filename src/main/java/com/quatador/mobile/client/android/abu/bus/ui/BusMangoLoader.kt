/*
 * Loader view that tints itself with the app's second dark color from settings when it is built,
 * for all three constructors, so XML-inflated and code-built instances look the same.
 */
package com.quatador.mobile.client.android.abu.bus.ui

import android.content.Context
import android.util.AttributeSet
import app.settings.SettingsHelper
import com.yahoo.mobile.client.android.libs.mango.Loader

class BusMangoLoader : Loader {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
      super(context, attrs, defStyle)

    init {
        setColorFilter(SettingsHelper(context).appColorDark2)
    }
}

/*
 * Material toolbar that, once inflated from XML, replaces its background with a solid appColorDark
 * from SettingsHelper. Instances built in code never receive onFinishInflate, so they keep their
 * default background.
 */
package com.quatador.mobile.client.android.abu.bus.core.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import app.settings.SettingsHelper
import com.google.android.material.appbar.MaterialToolbar

class BusToolbar : MaterialToolbar {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        background = ColorDrawable(SettingsHelper(context).appColorDark)
    }

}

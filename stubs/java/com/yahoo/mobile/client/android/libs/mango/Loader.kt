// Stand-in for the UI library's loading indicator (no registry serves it): a plain ImageView showing a
// solid placeholder, tinted through the colour filter the app sets.
package com.yahoo.mobile.client.android.libs.mango

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.ImageView

open class Loader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ImageView(context, attrs, defStyle) {
    init {
        setImageDrawable(ColorDrawable(Color.GRAY))
    }
}

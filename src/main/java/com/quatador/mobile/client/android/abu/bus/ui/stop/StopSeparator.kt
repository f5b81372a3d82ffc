/*
 * Wraps a separator layout in a ConstraintLayout and sets its label text. The layout is inflated
 * and its text view found only in onFinishInflate, so the view must come from XML inflation.
 * setText must be called after that step, or the lateinit field is still unset and throws.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import app.resources2.LayoutIds
import app.resources2.ViewIds

class StopSeparator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var textview: TextView

    override fun onFinishInflate() {
        super.onFinishInflate()
        LayoutInflater.from(context).inflate(LayoutIds.stopSeparator, this)
        textview = findViewById(ViewIds.separatorText)
    }

    fun setText(@StringRes stringRes: Int) {
        textview.setText(stringRes)
    }

    fun setText(text: CharSequence) {
        textview.text = text
    }
}

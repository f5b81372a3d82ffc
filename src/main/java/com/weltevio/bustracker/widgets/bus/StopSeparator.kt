/*
 * Wraps a separator label in a ConstraintLayout. The label is inflated from a layout resource in
 * onFinishInflate, and both setText overloads, one taking a string resource and one taking text,
 * forward to it.
 */
package com.weltevio.bustracker.widgets.bus

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout

import nexti.android.bustaipei.R

class StopSeparator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Unset until inflation finishes, so calling setText before then throws.
     */
    private lateinit var textview: TextView

    override fun onFinishInflate() {
        super.onFinishInflate()

        LayoutInflater.from(context)
                .inflate(R.layout.layout_stop_separator, this)

        textview = findViewById(R.id.stop_separator_textview)
    }

    fun setText(@StringRes resId: Int) {
        textview.setText(resId)
    }

    fun setText(text: CharSequence) {
        textview.text = text
    }

}

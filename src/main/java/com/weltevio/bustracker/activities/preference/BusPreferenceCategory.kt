/*
 * Category header that keeps the standard binding, then shrinks the title to 13sp and colours it
 * from AppPreferences. Constructors forward to PreferenceCategory for XML inflation.
 */
package com.weltevio.bustracker.activities.preference

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder
import app.estimation.AppPreferences

class BusPreferenceCategory : PreferenceCategory {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Only the title is styled; without one, the null lookup leaves the row unchanged.
        val titleTv = holder.findViewById(android.R.id.title) as TextView?
        titleTv?.run {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            // AppPreferences is built from the item view's context on every bind and textColor
            // read then; no colour is kept in this class.
            setTextColor(AppPreferences(holder.itemView.context).textColor)
        }
    }
}

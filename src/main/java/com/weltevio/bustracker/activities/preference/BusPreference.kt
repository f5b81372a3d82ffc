/*
 * Plain preference whose row is restyled after the standard binding: bold 21sp title and 17sp
 * summary. Constructors mirror Preference's so it can be inflated from XML with or without styles.
 */
package com.weltevio.bustracker.activities.preference

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

class BusPreference : Preference {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // super must run first so the base binding does not undo the styling below.
        super.onBindViewHolder(holder)
        // A layout without title or summary skips that view's styling because the lookups are
        // nullable.
        val titleTv = holder.findViewById(android.R.id.title) as TextView?
        titleTv?.run {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
            // setTypeface keeps the current family and only forces bold.
            setTypeface(typeface, Typeface.BOLD)
        }
        val summaryTv = holder.findViewById(android.R.id.summary) as TextView?
        summaryTv?.run {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        }
    }
}

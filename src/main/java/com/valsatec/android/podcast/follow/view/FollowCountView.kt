/*
 * Shows the bound record's follow count in a TextView inflated from a layout, formatted through
 * CountFormatter into a string resource. The text appearance comes from a styleable attribute,
 * falling back to a default style. It is applied in init and again after inflation from XML.
 */
package com.valsatec.android.podcast.follow.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat
import app.follow.FollowDbItem
import podcast.R.id as IdResIds
import podcast.R.layout as LayoutResIds
import podcast.R.string as StringResIds
import podcast.R.style as StyleResIds
import podcast.R.styleable as StyleableIds
import formatting.CountFormatter

class FollowCountView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FollowBaseView(context, attrs, defStyleAttr, defStyleRes) {
    private lateinit var countView: TextView
    @StyleRes
    private val textAppearance: Int

    init {
        inflate(context, LayoutResIds.followCountView, this)
        // Unlike FollowButton, this lookup uses the theme and the constructor's default style
        // arguments.
        val arr = context.theme.obtainStyledAttributes(
            attrs,
            StyleableIds.FollowCountView, defStyleAttr, defStyleRes
        )
        textAppearance = arr.getResourceId(StyleableIds.FollowCountView_textAppearance, StyleResIds.followCountTextAppearance)
        arr.recycle()
        // Assumes the first child of the inflated layout contains the count view.
        countView = getChildAt(0).findViewById(IdResIds.followCount)
        TextViewCompat.setTextAppearance(countView, textAppearance)
    }

    override fun bindItem(item: FollowDbItem?) {
        // A null record leaves the previous text in place.
        item?.let {
            setCount(it.count)
        }
    }

    fun getTextView(): TextView = countView

    override fun onFinishInflate() {
        super.onFinishInflate()

        countView = getChildAt(0).findViewById(IdResIds.followCount)

        // Applied again here once inflation from XML has finished.
        TextViewCompat.setTextAppearance(countView, textAppearance)
    }

    fun setCount(count: Int) {
        // Negative counts clear the text instead of being formatted, while zero is still formatted
        // and shown.
        if (count < 0) {
            countView.text = ""
        } else {
            val value = CountFormatter.format(context, count)
            countView.text = context.getString(StringResIds.followCount, value)
        }
    }
}

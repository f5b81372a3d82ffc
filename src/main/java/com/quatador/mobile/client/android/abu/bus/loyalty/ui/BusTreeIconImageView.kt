package com.quatador.mobile.client.android.abu.bus.loyalty.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide

/**
 * The tree's centre icon: shows a drawable or an image URL, and can swap to a new one with a
 * shrink-and-grow animation (onStart when the swap begins, onEnd when the new icon is in place).
 */
class BusTreeIconImageView : AppCompatImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun setIconResource(resId: Int) {
        Glide.with(this).clear(this)
        setImageResource(resId)
    }

    fun setIconUrl(url: String) {
        Glide.with(this).load(url).into(this)
    }

    fun clearIcon() {
        Glide.with(this).clear(this)
        setImageDrawable(null)
    }

    fun animateIconResource(resId: Int, duration: Long, onStart: (() -> Unit)? = null, onEnd: (() -> Unit)? = null) =
        swap(duration, onStart, onEnd) { setIconResource(resId) }

    fun animateIconUrl(url: String, duration: Long, onStart: (() -> Unit)? = null, onEnd: (() -> Unit)? = null) =
        swap(duration, onStart, onEnd) { setIconUrl(url) }

    private fun swap(duration: Long, onStart: (() -> Unit)?, onEnd: (() -> Unit)?, show: () -> Unit) {
        onStart?.invoke()
        animate().scaleX(0f).scaleY(0f).setDuration(duration / 2).withEndAction {
            show()
            animate().scaleX(1f).scaleY(1f).setDuration(duration / 2).withEndAction { onEnd?.invoke() }.start()
        }.start()
    }
}

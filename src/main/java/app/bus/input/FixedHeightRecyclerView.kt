/*
 * Caps the RecyclerView's height at 280dp whatever height the parent offers, while the width spec
 * passes through unchanged.
 */
package app.bus.input

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class FixedHeightRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    // 高度最多 280dp，忽略父布局给出的高度约束
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fixedHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 280f, context.resources.displayMetrics
        ).toInt()
        // AT_MOST lets content shorter than the cap keep its own height; the parent's height mode
        // and size, even EXACTLY, are discarded.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(fixedHeight, View.MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}

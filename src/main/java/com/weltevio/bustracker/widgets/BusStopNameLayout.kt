/*
 * Shows a bus stop's name in a row followed by one small icon per transfer found for the stop. It
 * widens or narrows the name depending on whether the name, the icons and the margins fit the row.
 * Children are inflated in onFinishInflate, and a one-shot global layout listener records the row
 * width. bindStop and setStopName both end by re-running the width check. That check does nothing
 * until the width is recorded, so calls made earlier take effect when onGlobalLayout runs it.
 */
package com.weltevio.bustracker.widgets

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import lib.transit.sdk.bus.data.source.info.feature.transfer.TransferRepository
import lib.transit.sdk.bus.data.source.info.feature.transfer.util.dpToPx
import lib.transit.sdk.bus.data.source.info.feature.transfer.util.load

import com.weltevio.bustracker.model.BusStop

import nexti.android.bustaipei.R

class BusStopNameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Both views are assigned in onFinishInflate, so touching them or calling the setters before
     * inflation finishes throws.
     */
    lateinit var stopNameTextView: TextView
    lateinit var transferInfoLayout: LinearLayout

    private var layoutAdjusted = false
    /**
     * Row width in pixels taken at the first global layout; zero means not yet measured and turns
     * the width check into a no-op.
     */
    private var cachedWidth = 0

    /**
     * Side length in pixels of each square transfer icon: 14dp converted with the display density,
     * for example 28px at density 2.
     */
    private var transferIconSize = 0

    override fun onFinishInflate() {
        super.onFinishInflate()
        LayoutInflater.from(context).inflate(R.layout.layout_bus_stop_name, this)

        stopNameTextView = findViewById(R.id.text_stopname)

        transferInfoLayout = findViewById(R.id.layout_transfer_list)

        orientation = HORIZONTAL

        // for adjusting the width of the stop name text view
        viewTreeObserver.addOnGlobalLayoutListener(this)

        transferIconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics).toInt()
    }

    override fun onGlobalLayout() {
        // Removing the listener first means the width is cached only once, so later size changes
        // of the row are not picked up here.
        viewTreeObserver.removeOnGlobalLayoutListener(this)

        cachedWidth = width

        if (!layoutAdjusted) {
            adjustStopNameWidth()
        }
    }

    fun bindStop(stop: BusStop) {
        // TextUtils.isEmpty is also true for null, so a missing key clears any icons left from a
        // previous bind as well.
        if (TextUtils.isEmpty(stop.transferKey)) {
            transferInfoLayout.removeAllViews()
        } else if (context != null && !TextUtils.isEmpty(stop.transferKey)) {

            val transferList = TransferRepository.get().findTransfers(stop.transferKey, context)

            if (transferList != null) {
                val viewLayoutParams = run {
                    val metrics = context.resources.displayMetrics
                    val p = LinearLayout.LayoutParams(transferIconSize, transferIconSize)

                    val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, metrics).toInt()
                    p.marginEnd = margin
                    p
                }

                transferInfoLayout.visibility = View.VISIBLE

                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, context.resources.displayMetrics)

                (transferInfoLayout.layoutParams as? LinearLayout.LayoutParams)
                        ?.apply {
                            setMargins(leftMargin, topMargin, rightMargin, 0)
                        }

                // Existing icon views are reused so the child count equals the transfer count
                // before filling: 5 children and 3 transfers removes the last two, while 1 child
                // and 3 transfers appends two.
                val viewCount = transferInfoLayout.childCount
                val transferCount = transferList.size
                if (viewCount > transferCount) {
                    (1..(viewCount - transferCount)).forEach {
                        transferInfoLayout.removeViewAt(transferInfoLayout.childCount - 1)
                    }

                } else if (transferCount > viewCount) {
                    (1..(transferCount - viewCount)).forEach {
                        val imageView = AppCompatImageView(context).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            layoutParams = viewLayoutParams
                        }
                        transferInfoLayout.addView(imageView)
                    }
                }

                // Each icon keeps the transfer and the stop as tags under these ids so code
                // reading the view later can recover them, and its icon url is handed to load.
                transferList.forEachIndexed { index, transfer ->
                    (transferInfoLayout.getChildAt(index) as ImageView).apply {
                        setTag(R.id.transfer_info, transfer)
                        setTag(R.id.stop_info, stop)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        layoutParams = viewLayoutParams
                        load(transferList[index].iconUrl)
                    }
                }
            } else {
                // there is no transfer info for this stop.
                transferInfoLayout.removeAllViews()
            }
        }

        // Runs after the icon count changes because that count feeds the width sum.
        adjustStopNameWidth()
    }

    fun setStopName(stopName: String) {
        stopNameTextView.text = stopName

        adjustStopNameWidth()
    }

    fun setTextBold(bold: Boolean) {
        if (bold) {
            stopNameTextView.setTypeface(null, Typeface.BOLD)
        } else {
            stopNameTextView.setTypeface(null, Typeface.NORMAL)
        }
    }

    fun setTextColor(color: Int) {
        stopNameTextView.setTextColor(color)
    }

    /**
     * Adds the measured text width, the icon sizes and three 8dp margins, then compares the sum
     * with the cached row width. If 8.dpToPx() gives 16px and icons are 28px, a 220px name with
     * two icons totals 220+56+48=324, which exceeds a 300px row. In that case the name gets width
     * 0 and weight 1 and takes only the space the icons leave. Otherwise it wraps its text with no
     * weight.
     */
    private fun adjustStopNameWidth() {
        if (cachedWidth == 0) {
            return
        }

        layoutAdjusted = true

        val sideMargin = 8.dpToPx()

        val nameLength = stopNameTextView.paint.measureText((stopNameTextView.text ?: "").toString())

        val transferWidth = (transferInfoLayout.childCount * transferIconSize)

        val totalWidth = nameLength + transferWidth + sideMargin + sideMargin + sideMargin

        if (totalWidth > cachedWidth) {

            (stopNameTextView.layoutParams as? LinearLayout.LayoutParams)
                    ?.apply {
                        width = 0
                        weight = 1f
                    }

            (transferInfoLayout.layoutParams as? LinearLayout.LayoutParams)
                    ?.apply {
                        width = LinearLayout.LayoutParams.WRAP_CONTENT
                    }
        } else {

            (stopNameTextView.layoutParams as? LinearLayout.LayoutParams)
                    ?.apply {
                        width = LinearLayout.LayoutParams.WRAP_CONTENT
                        weight = 0f
                    }

            (transferInfoLayout.layoutParams as? LinearLayout.LayoutParams)
                    ?.apply {
                        width = LinearLayout.LayoutParams.WRAP_CONTENT
                    }
        }

        stopNameTextView.requestLayout()
    }
}

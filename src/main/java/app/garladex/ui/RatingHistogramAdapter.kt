/*
 * Draws one horizontal bar per rating histogram, labelled with the alias of the question option
 * that has the same rating value. The selected rating's bar is fully opaque and the others faint.
 * Each bar's width is its count's share of total, scaled to the container width, plus a minimum
 * width. Widths are set in a posted task because the container width is only known after layout.
 */
package app.garladex.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.resources2.DimenRes
import app.resources2.LayoutIds
import app.resources2.ResourceIds
import app.util3.loadUrlInto
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexQuestion
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexResponse
import kotlin.math.roundToInt

class RatingHistogramAdapter(
    private val items: List<GarlaDexResponse.RatingHistograms.Histogram>,
    private val questions: List<GarlaDexQuestion.GarlaDexQuestionData.Option>,
    private val context: Context,
    private val total: Int?,
    private val selectedRating: Int?
) : RecyclerView.Adapter<HistogramViewHolder>() {

    override fun getItemCount(): Int = items.size

    private fun isSelected(histogram: GarlaDexResponse.RatingHistograms.Histogram): Boolean {
        return selectedRating != null && selectedRating == histogram.ratingValue
    }

    override fun onBindViewHolder(holder: HistogramViewHolder, position: Int) {
        val histogram = items[position]
        // first throws if no option shares the histogram's rating value, so every histogram needs
        // a matching option.
        val option = questions.first {
            it.ratingValue == histogram.ratingValue
        }
        holder.label.text = option.alias
        val background = ContextCompat.getDrawable(context, ResourceIds.histogramBarBackground)
        // 0xFF is fully opaque; 0x33 leaves the other bars at about a fifth of full opacity.
        background?.alpha = if (isSelected(histogram)) 0xFF else 0x33
        holder.bar.background = background

        holder.itemView.post {
            val max = (holder.container.width).toDouble()
            val minWidth = context.resources?.getDimension(DimenRes.histogramBarMinWidth)?.toInt() ?: 0
            val lp = holder.bar.layoutParams
            val count = histogram.count ?: 0
            // A null total divides by 1. Example: a 300 px container with count 5 and total 20
            // gives 0.25, so the bar is 75 px plus the minimum width.
            val percentage = count.toDouble() / (total ?: 1)
            if (count == 0 || percentage.isNaN()) {
                lp.width = minWidth
                holder.icon.visibility = View.GONE
            } else {
                lp.width = (max * percentage).roundToInt() + minWidth
                // The icon appears only on the selected rating's bar, and only when its option has
                // an image.
                if (isSelected(histogram)) {
                    if (!option.image.isNullOrEmpty()) {
                        holder.icon.visibility = View.VISIBLE
                        holder.icon.loadUrlInto(option.image)
                    } else {
                        holder.icon.visibility = View.GONE
                    }
                } else {
                    holder.icon.visibility = View.GONE
                }
            }
            holder.bar.layoutParams = lp
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistogramViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(LayoutIds.histogramItem, parent, false)
        return HistogramViewHolder(view)
    }
}

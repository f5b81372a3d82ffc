/*
 * Bare view holder that only wraps an inflated view, with no binding.
 */
package app.bus.stop2

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

/*
 * Holds a plain item view that binds no data and handles no clicks.
 */
package discover.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlaceholderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

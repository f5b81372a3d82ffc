/*
 * Shared RecyclerView view holder supertype extended by both group row holders.
 */
package app.bus.stop

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

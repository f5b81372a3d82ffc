package app.bus.dialog

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources2.ColorResources
import app.resources2.LayoutIds
import app.resources2.ViewIds

internal class ActionAdapter(
    private val actionList: List<ActionItem>,
    private val onActionClickedListener: OnActionClickedListener
) : RecyclerView.Adapter<ActionAdapter.ActionViewHolder>(), View.OnClickListener {

    override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
        val action = actionList[position]
        action.bindView(holder.titleView, ColorResources.actionItemColor)
        holder.titleView.text = action.actionTitle
        holder.iconView.visibility = if (action.hasDivider) View.VISIBLE else View.GONE
        // Tags are rewritten on every bind, so a recycled row reports the item it currently shows.
        holder.itemView.setTag(ViewIds.actionIdTag, action.id)
        holder.itemView.setTag(ViewIds.actionIconTag, action.icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
        val rootView =
            LayoutInflater.from(parent.context).inflate(LayoutIds.itemAction, parent, false)
        // The adapter itself is the single listener for every row. The clicked item is identified
        // from the tags set in onBindViewHolder.
        rootView.setOnClickListener(this)
        return ActionViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return actionList.count()
    }

    override fun onClick(v: View) {
        // A view without an Int id tag ignores the click instead of reporting an id.
        val actionId = v.getTag(ViewIds.actionIdTag) as? Int ?: return

        val iconTag = v.getTag(ViewIds.actionIconTag)
        // A missing or non-Parcelable icon tag is passed on as null.
        onActionClickedListener.onActionClicked(actionId, iconTag as? Parcelable)
    }

    interface OnActionClickedListener {
        fun onActionClicked(actionId: Int, icon: Parcelable?)
    }

    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(ViewIds.actionTitle)

        val iconView: View = itemView.findViewById(ViewIds.actionIcon)
    }


}

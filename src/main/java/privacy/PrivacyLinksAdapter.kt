/*
 * Backs a list view of privacy links, each row a one-line platform layout. Calling setLinks
 * replaces the list later.
 */
package privacy

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * One row per privacy link, showing its label; the item at a position is the link itself.
 */
class PrivacyLinksAdapter(private var links: List<PrivacyConfig2.PrivacyLinkItem>) : BaseAdapter() {

    /**
     * The old list is replaced, not merged, and the view then redraws.
     */
    fun setLinks(links: List<PrivacyConfig2.PrivacyLinkItem>) {
        this.links = links
        notifyDataSetChanged()
    }

    override fun getCount(): Int = links.size

    override fun getItem(position: Int): PrivacyConfig2.PrivacyLinkItem = links[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * A recycled row is reused and only its text changes. The cast holds because
     * simple_list_item_1's root is a TextView.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        (view as TextView).text = links[position].label
        return view
    }
}

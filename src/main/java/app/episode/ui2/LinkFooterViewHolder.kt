/*
 * Shows a footer line whose last few characters are colored, and opens a browser screen when the
 * footer is tapped. The link target and title come from string resources.
 */
package app.episode.ui2

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valsatec.android.podcast.ui.common.activity.BrowserActivity
import podcast.R

class LinkFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val linkText = itemView.findViewById<TextView>(R.id.link_footer)

    /**
     * The v parameter lets this method serve as a click listener through a method reference.
     */
    private fun openBrowser(v: View) {
        BrowserActivity.start(
            itemView.context,
            itemView.context.getString(R.string.scarlet_overlord_svc_priv_pol),
            itemView.context.getString(R.string.scarlet_string_pct_ver)
        )
    }

    fun bind() {
        //Add color on the line
        val linkString = SpannableString(itemView.resources.getString(R.string.scarlet_string_link_footer))
        // The span runs from length-5 up to length-1, excluding the end. For a 20-character string
        // it colors indices 15 to 18, which is four characters, and leaves the final character
        // uncolored.
        linkString.setSpan(ForegroundColorSpan(itemView.resources.getColor(R.color.scarlet_privacy_color)), linkString.length - 5, linkString.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        linkText.text = linkString
        // The listener is set again on every bind.
        linkText.setOnClickListener(this::openBrowser)
    }
}

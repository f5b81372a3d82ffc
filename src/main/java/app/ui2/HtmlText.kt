/*
 * Shows HTML text in Compose by hosting an HtmlTextView through AndroidView. The factory builds
 * the view once and runs the init block on it. By default that block sets full width, clickable
 * web links and 16dp text. On each update the current string is converted with htmlToSpanned and
 * assigned as the view's text.
 */
package app.ui2

import android.content.Context
import android.text.util.Linkify
import android.util.TypedValue
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.util3.htmlToSpanned
import app.widget.HtmlTextView

@Composable
fun HtmlText(
    htmlText: String,
    init : (HtmlTextView.() -> Unit) = { configureTextView() }
) {
    AndroidView(
        factory = { context -> createTextView(context, init) },
        modifier = Modifier.fillMaxWidth().wrapContentHeight(),
        update = { it.bindHtml(htmlText) }
    )
}

private fun HtmlTextView.configureTextView(){
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    setAutoLinkMask(Linkify.WEB_URLS)
    setLinksClickable(true)
    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
}

private fun createTextView(context: Context, init : HtmlTextView.() -> Unit) : HtmlTextView {
    val textView = HtmlTextView(context)
    textView.init()
    return textView
}

private fun HtmlTextView.bindHtml(htmlText: String) {
    text = htmlText.htmlToSpanned()
}

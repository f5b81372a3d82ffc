/*
 * Shows a web page in a WebView under a toolbar that holds a title and a close button. start
 * builds the intent and launches it only when the URL matches the asset pattern; onCreate itself
 * loads whatever URL extra arrives.
 */
package com.valsatec.android.podcast.ui.common.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import podcast.R

class BrowserActivity : AppCompatActivity() {
    private lateinit var contentWv: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_browser)

        contentWv = findViewById(R.id.contentWebview)

        val title = intent.getStringExtra("title")
        // When the extra is absent, an empty string is loaded instead.
        val url = intent.getStringExtra("url") ?: ""

        contentWv.loadUrl(url)

        findViewById<MaterialToolbar>(R.id.header_toolbar).apply {
            findViewById<TextView>(R.id.title).text = title
            // The close icon ends the activity, which returns to the previous screen.
            findViewById<ImageView>(R.id.close_button).apply {
                setOnClickListener { finish() }
            }
        }
    }

    companion object {
        // Only pages bundled in the app's assets may be opened.
        private val urlPattern = Regex("(file:///android_asset/)([/.%\\w]*)")

        private fun isValidUrl(url: String) : Boolean {
            return urlPattern.matches(url)
        }

        fun start(
            context: Context,
            title: String,
            url: String
        ) {
            val intent = Intent(context, BrowserActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            // If the URL fails the check, nothing is started and no error is raised.
            if (isValidUrl(url)) {
                context.startActivity(intent)
            }
        }
    }
}

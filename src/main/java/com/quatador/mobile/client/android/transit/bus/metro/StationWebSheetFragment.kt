/*
 * Presents a station web page in a bottom sheet whose resting height is half the screen.
 * newInstance puts the URL and station name into the arguments; onViewCreated reads them, shows
 * the title and a loader, and loads the page with JavaScript and caching off. The show listener
 * sets the peek height and locks dragging. When the page first becomes visible, the WebViewClient
 * swaps the loader for the content, unlocks dragging, and stretches short content to the peek
 * height. Links the user taps are handed to other apps through ACTION_VIEW rather than loaded in
 * place.
 */
package com.quatador.mobile.client.android.transit.bus.metro

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import app.bus.contract.BundleStringDelegate
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.R.id as BottomSheetViewIds
import app.resources2.LayoutIds
import app.resources2.ViewIds

class StationWebSheetFragment : BottomSheetDialogFragment() {
    private lateinit var container: View
    private lateinit var contentContainer: View
    private lateinit var loader: View
    private lateinit var webView: WebView
    private lateinit var titleTextView: TextView

    /**
     * These extension properties read and write the arguments Bundle under fixed keys through
     * BundleStringDelegate, so newInstance and onViewCreated share the same keys.
     */
    private var Bundle.url by BundleStringDelegate("bundle_key_url")

    private var Bundle.stationName by BundleStringDelegate("bundle_key_station_name")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setOnShowListener {
            // This runs when the dialog is shown, after onViewCreated, so loader is already
            // assigned here.
            val behavior = findBottomSheetBehavior(dialog)
            behavior?.let {
                // Half of the screen height.
                val mapHeight: Int = requireActivity().resources.displayMetrics.heightPixels / 2
                behavior.peekHeight = mapHeight
                // Dragging stays locked until onPageCommitVisible unlocks it, so the half-height
                // sheet cannot be resized while only the loader is showing.
                behavior.isDraggable = false
                // Center the loader within that height.
                loader.translationY = (mapHeight - loader.height) / 2.0f
            }
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(LayoutIds.fragment_station_web_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        container = view.findViewById(ViewIds.bottom_sheet_container)
        webView = view.findViewById(ViewIds.web_view)
        contentContainer = view.findViewById(ViewIds.content_container)
        loader = view.findViewById(ViewIds.loader)
        titleTextView = view.findViewById(ViewIds.title_text_view)

        titleTextView.text = arguments?.stationName
        contentContainer.visibility = View.INVISIBLE
        loader.visibility = View.VISIBLE

        // A missing URL becomes an empty string, which is still passed to loadUrl.
        val pageUrl = arguments?.url ?: ""
        webView.isVerticalScrollBarEnabled = false
        webView.settings.apply {
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptEnabled = false
        }
        webView.loadUrl(pageUrl)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                loader.visibility = View.GONE
                contentContainer.visibility = View.VISIBLE
                // Measure the content so its height is known after the visibility change.
                contentContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                // Nothing changes here if the dialog or its sheet view cannot be found.
                findBottomSheetBehavior(dialog)?.let { behavior ->
                    behavior.isDraggable = true
                    // Example: 600px of content plus an 80px title is less than a 1000px peek
                    // height, so the container is set to 1000px and the sheet has no empty gap
                    // below it.
                    if (contentContainer.measuredHeight + titleTextView.measuredHeight < behavior.peekHeight) {
                        // Stretch the container when the content is shorter than that height.
                        container.layoutParams = container.layoutParams.apply { height = behavior.peekHeight }
                    }
                }
            }

            // Returning true keeps the WebView on the first page, while a server redirect still
            // loads here. A link that no app can open is dropped and the sheet stays as it is.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (request.isRedirect) return false
                // Open links outside the web view.
                val intent = Intent(Intent.ACTION_VIEW, request.url)
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    // No app can handle the URL.
                }
                return true
            }

            // Older platform versions call this String overload instead. It has no redirect check,
            // so every URL, redirects included, is sent out and the page stays as it is.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    // No app can handle the URL.
                }
                return true
            }
        }
    }

    /**
     * Returns null when the dialog is null or has no design_bottom_sheet view, or when
     * BottomSheetBehavior.from throws because that view has no such behavior.
     */
    private fun findBottomSheetBehavior(dialog: Dialog?) = try {
        dialog?.findViewById<View>(BottomSheetViewIds.design_bottom_sheet)
                ?.let { BottomSheetBehavior.from(it) }
    } catch (e: Exception) {
        null
    }

    companion object {
        fun newInstance(url: String, stationName: String) = StationWebSheetFragment().apply {
            arguments = Bundle().apply {
                this.url = url
                this.stationName = stationName
            }
        }
    }
}

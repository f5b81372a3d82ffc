package com.quatador.mobile.client.android.abu.bus.favorites

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.resources2.LayoutIds
import app.resources2.ViewIds
import app.util3.isPinSupported
import app.util3.requestPinFavoriteWidget

internal class AppWidgetPromoSheet : BottomSheetDialogFragment() {

    companion object {
        fun newInstance(): AppWidgetPromoSheet = AppWidgetPromoSheet()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is not attached to the container here, because the fragment returns it and the
        // framework attaches it.
        val view = inflater.inflate(LayoutIds.sheet_app_widget_promo, container, false)
        val appWidgetManager = AppWidgetManager.getInstance(view.context)
        val promoTitleView = view.findViewById<View>(ViewIds.widget_promo_title)
        val promoTextView = view.findViewById<View>(ViewIds.widget_promo_text)
        // When pinning is unsupported, the title and text are hidden and the enable button gets no
        // click listener, so tapping it does nothing.
        if (appWidgetManager.isPinSupported()) {
            promoTitleView.visibility = View.VISIBLE
            promoTextView.visibility = View.VISIBLE
            view.findViewById<View>(ViewIds.enable_widget_button).setOnClickListener { v: View ->
                onEnableWidgetClicked(appWidgetManager, this, v)
            }
        } else {
            promoTitleView.visibility = View.GONE
            promoTextView.visibility = View.GONE
        }
        return view
    }

}

/**
 * This sits outside the class, so the sheet is passed in explicitly, and the context comes from
 * the clicked view.
 */
private fun onEnableWidgetClicked(appWidgetManager: AppWidgetManager, sheet: AppWidgetPromoSheet, view: View) {
    val context = view.context
    appWidgetManager.requestPinFavoriteWidget(context)
    sheet.dismiss()
}

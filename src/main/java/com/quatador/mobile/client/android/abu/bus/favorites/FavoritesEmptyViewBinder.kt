/*
 * Fills a BusEmptyView with the favorites empty-state icon, title, message and button text, and
 * makes its action open route search.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import android.app.Activity
import com.quatador.mobile.client.android.transit.bus.search.RouteSearchComposeActivity
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import app.resources2.ResourceIds
import resources.StringIds

fun BusEmptyView.bindEmptyView(activity: Activity?) {
    builder().withIconRes(ResourceIds.img_empty_favorites)
        .withTitle(context.getString(StringIds.favorites_empty_title))
        .withSubtitle(context.getString(StringIds.favorites_empty_message))
        .withActionText(context.getString(StringIds.favorites_empty_button))
        .withOnActionClick {
            // The activity is captured when binding, so the click uses whatever reference was
            // passed then.
            openRouteSearch(activity)
        }
        .show()
        .apply()
}

/**
 * With a null activity, nothing is started and the click does nothing.
 */
private fun openRouteSearch(activity: Activity?) {
    activity?.startActivity(RouteSearchComposeActivity.createIntent(activity))
}

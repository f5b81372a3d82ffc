/*
 * Builds the favorites widget's RemoteViews and the intents its taps send. Each internal show*
 * function forwards to a private apply* function, which logs and then calls applyState with a
 * fixed set of visibilities and texts; message-style states route through showMessage first. The
 * error and not-logged-in states also point the click area and action button at a broadcast
 * PendingIntent for FavoriteWidgetProvider. pageIntent builds the per-row fill-in intent used by
 * the list factory.
 */
package app.widget.favorites

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.quatador.mobile.client.android.abu.bus.favorites.widget.FavoriteWidgetProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun refreshIntent(context: Context): Intent {
    return createWidgetIntent(context, "action.refresh")
}

internal fun refreshClickIntent(context: Context): Intent {
    return refreshActionIntent(context)
}

internal fun configClickIntent(context: Context): Intent {
    return configActionIntent(context)
}

/**
 * Has no component or action; it is a fill-in intent merged into a row click. Both extras sit
 * inside a nested Bundle under "bundle.extra", so the receiver must read that bundle first.
 */
internal fun pageIntent(pageIndex: Int, groupEmpty: Boolean): Intent {
    return Intent().apply {
        val bundle = Bundle().apply {
            putInt("extra.page_index", pageIndex)
            putBoolean("extra.group.empty", groupEmpty)
        }
        putExtra("bundle.extra", bundle)
    }
}

private fun loginActionIntent(context: Context): Intent {
    return createWidgetIntent(context, "action.require.login")
}

private fun configActionIntent(context: Context): Intent {
    return createWidgetIntent(context, "action.config")
}

private fun refreshActionIntent(context: Context): Intent {
    return createWidgetIntent(context, "action.click.refresh")
}

/**
 * The explicit component limits delivery to FavoriteWidgetProvider. The action string alone tells
 * refresh, click-refresh, config and login apart.
 */
private fun createWidgetIntent(context: Context, action: String): Intent {
    return Intent(context, FavoriteWidgetProvider::class.java).apply {
        this.action = action
    }
}

/**
 * Year/month/day then 24-hour hour:minute. It uses the default locale as it stands when this
 * property is first initialised.
 */
private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

internal fun createWidgetViews(context: Context): RemoteViews {
    return newRemoteViews(context)
}

private fun newRemoteViews(context: Context): RemoteViews {
    return RemoteViews(context.packageName, app.resources2.LayoutIds.widgetFavorites)
}

internal fun showRegionNotSupported(remoteViews: RemoteViews, context: Context) {
    applyRegionNotSupportedState(remoteViews, context)
}

internal fun showInitLoading(remoteViews: RemoteViews, context: Context) {
    applyInitLoadingState(remoteViews, context)
}

internal fun showLoading(remoteViews: RemoteViews, context: Context) {
    applyLoadingState(remoteViews, context)
}

internal fun showFavorites(
    remoteViews: RemoteViews,
    state: app.transit.result.Result.Success,
    context: Context
) {
    applyFavoritesState(remoteViews, state, context)
}

internal fun showNotLogin(remoteViews: RemoteViews, context: Context) {
    applyNotLoginState(remoteViews, context)
}

internal fun showErrorState(remoteViews: RemoteViews, context: Context) {
    applyErrorState(remoteViews, context)
}

private fun applyErrorState(remoteViews: RemoteViews, context: Context) {
    logState(context, "displayError")
    showMessage(
        remoteViews,
        context.getString(app.resources2.ResourceIds2.widgetErrorTitle),
        context.getString(app.resources2.ResourceIds2.widgetErrorButton),
        View.GONE,
        View.GONE
    )
    // Sends the "action.refresh" intent, not the click-refresh one. Request code 0 is shared with
    // the login intent, but the different actions keep the two PendingIntents distinct.
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing one. An explicit mutability flag is
    // required on newer Android versions.
    val refreshPendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        refreshIntent(context),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    remoteViews.setOnClickPendingIntent(app.resources2.ViewIds.widgetClickArea, refreshPendingIntent)
    remoteViews.setOnClickPendingIntent(app.resources2.ViewIds.widgetActionButton, refreshPendingIntent)
}

private fun applyFavoritesState(
    remoteViews: RemoteViews,
    state: app.transit.result.Result.Success,
    context: Context
) {
    logState(context, "displayFavorites")
    // Shows the section with the formatted update time. The empty subtitle hides the action
    // button, and both the bottom bar and the login area are hidden.
    applyState(
        remoteViews = remoteViews,
        sectionVisibility = View.VISIBLE,
        loadingVisibility = View.VISIBLE,
        emptyVisibility = View.GONE,
        updateTimeMillis = state.updateTimeMillis,
        titleText = context.getString(app.resources2.ResourceIds2.widgetFavoritesTitle),
        subtitleText = "",
        bottomVisibility = View.GONE,
        loginVisibility = View.GONE
    )
}

private fun applyInitLoadingState(remoteViews: RemoteViews, context: Context) {
    logState(context, "displayInitLoading")
    // Hides the section but keeps the bottom bar, with the "no update time" view shown because the
    // time is null.
    applyState(
        remoteViews = remoteViews,
        sectionVisibility = View.GONE,
        loadingVisibility = View.VISIBLE,
        emptyVisibility = View.GONE,
        updateTimeMillis = null,
        titleText = context.getString(app.resources2.ResourceIds2.widgetFavoritesTitle),
        subtitleText = "",
        bottomVisibility = View.VISIBLE,
        loginVisibility = View.GONE
    )
}

private fun applyLoadingState(remoteViews: RemoteViews, context: Context) {
    logState(context, "displayLoading")
    // The empty title hides the title view, while the section, the loading view and the empty view
    // are all shown.
    applyState(
        remoteViews = remoteViews,
        sectionVisibility = View.VISIBLE,
        loadingVisibility = View.VISIBLE,
        emptyVisibility = View.VISIBLE,
        updateTimeMillis = null,
        titleText = "",
        subtitleText = "",
        bottomVisibility = View.GONE,
        loginVisibility = View.GONE
    )
}

private fun applyNotLoginState(remoteViews: RemoteViews, context: Context) {
    logState(context, "displayNotLogin")
    showMessage(
        remoteViews,
        context.getString(app.resources2.ResourceIds2.widgetNotLoginTitle),
        context.getString(app.resources2.ResourceIds2.widgetNotLoginButton),
        View.GONE,
        View.GONE
    )
    val requireLoginPendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        loginActionIntent(context),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    remoteViews.setOnClickPendingIntent(app.resources2.ViewIds.widgetClickArea, requireLoginPendingIntent)
    remoteViews.setOnClickPendingIntent(app.resources2.ViewIds.widgetActionButton, requireLoginPendingIntent)
}

private fun applyRegionNotSupportedState(remoteViews: RemoteViews, context: Context) {
    logState(context, "displayRegionNotSupport")
    // Both texts are empty, so the title and action button are hidden. Through showMessage's
    // mapping, the bottom bar is hidden and the login area is shown.
    showMessage(remoteViews, "", "", View.GONE, View.VISIBLE)
}

private fun showMessage(
    remoteViews: RemoteViews,
    titleText: String,
    buttonName: String,
    titleVisibility: Int,
    bottomVisibility: Int
) {
    // Argument mapping: titleVisibility drives the bottom bar, bottomVisibility drives the login
    // area, and buttonName becomes the action button's text.
    applyState(
        remoteViews = remoteViews,
        sectionVisibility = View.GONE,
        loadingVisibility = View.VISIBLE,
        emptyVisibility = View.GONE,
        updateTimeMillis = null,
        titleText = titleText,
        subtitleText = buttonName,
        bottomVisibility = titleVisibility,
        loginVisibility = bottomVisibility
    )
}

// No-op state logging hook.
internal fun logState(context: Context, text: String) {
}

/**
 * Sets the visibility of every listed view on each call, so a widget moved from any earlier state
 * ends fully in the new one. Texts are written only when non-empty; an old text may remain, but
 * its view is hidden.
 */
private fun applyState(
    remoteViews: RemoteViews,
    sectionVisibility: Int,
    loadingVisibility: Int,
    emptyVisibility: Int,
    updateTimeMillis: Long?,
    titleText: String,
    subtitleText: String,
    bottomVisibility: Int,
    loginVisibility: Int
) {
    remoteViews.setViewVisibility(app.resources2.ViewIds.widgetSection, sectionVisibility)
    remoteViews.setViewVisibility(app.resources2.ViewIds.widgetLoading, loadingVisibility)
    remoteViews.setViewVisibility(app.resources2.ViewIds.widgetEmpty, emptyVisibility)

    // A null time shows the "no update time" view and hides the time view; a non-null time does
    // the reverse.
    val showLastUpdate = updateTimeMillis != null
    remoteViews.setViewVisibility(
        app.resources2.ViewIds.widgetNoUpdateTime,
        if (showLastUpdate) View.GONE else View.VISIBLE
    )
    remoteViews.setViewVisibility(
        app.resources2.ViewIds.widgetUpdateTime,
        if (showLastUpdate) View.VISIBLE else View.GONE
    )
    // The repeated null check lets Kotlin smart-cast updateTimeMillis to Long, which the boolean
    // local alone cannot do.
    if (showLastUpdate && updateTimeMillis != null) {
        val formattedTime = dateFormat.format(Date(updateTimeMillis))
        remoteViews.setTextViewText(app.resources2.ViewIds.widgetUpdateTime, formattedTime)
    }

    remoteViews.setViewVisibility(
        app.resources2.ViewIds.widgetTitle,
        if (titleText.isEmpty()) View.GONE else View.VISIBLE
    )
    if (titleText.isNotEmpty()) {
        remoteViews.setTextViewText(app.resources2.ViewIds.widgetTitle, titleText)
    }

    // The subtitle text is what labels the action button, and an empty subtitle hides it.
    remoteViews.setViewVisibility(
        app.resources2.ViewIds.widgetActionButton,
        if (subtitleText.isEmpty()) View.GONE else View.VISIBLE
    )
    if (subtitleText.isNotEmpty()) {
        remoteViews.setTextViewText(app.resources2.ViewIds.widgetActionButton, subtitleText)
    }

    remoteViews.setViewVisibility(app.resources2.ViewIds.widgetBottomBar, bottomVisibility)
    remoteViews.setViewVisibility(app.resources2.ViewIds.widgetLoginArea, loginVisibility)
}

/*
 * Runs a home-screen favorites widget. It builds the widget layout, binds its list to a remote
 * views service and routes its taps back to this provider as broadcasts. It then redraws the
 * widget from a shared favorites result. onUpdate and option changes call updateWidget for each
 * id, which fully replaces the views and then applies FavoriteProvider.state through
 * updateFavorites. Tap broadcasts reach onReceive, which sends an analytics event and then opens
 * FavoritesActivity, opens the login flow or asks FavoriteProvider to refresh. updateFavorites
 * only partially updates every placed instance, and the platform ignores partial updates for a
 * widget that has not had a full update yet.
 */
package com.quatador.mobile.client.android.abu.bus.favorites.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.analytics2.SpaceId
import app.resources2.ViewIds
import app.settings.DeepLinkRouter
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity
import app.transit.result.Result
import app.util3.yi13nSend
import app.widget.favorites.configClickIntent
import app.widget.favorites.createWidgetViews
import app.widget.favorites.logState
import app.widget.favorites.refreshClickIntent
import app.widget.favorites.showErrorState
import app.widget.favorites.showFavorites
import app.widget.favorites.showInitLoading
import app.widget.favorites.showLoading
import app.widget.favorites.showNotLogin
import app.widget.favorites.showRegionNotSupported

class FavoriteWidgetProvider : AppWidgetProvider() {

    /**
     * Space id attached to every analytics event this provider sends, so all widget taps are
     * grouped together.
     */
    private val site = SpaceId.Widget

    /**
     * Each track helper sends one named event and differs from the others only in the event name,
     * which records which control was tapped.
     */
    private fun trackGearClick() {
        yi13nSend("widget_gear") {
            setSpaceId(site)
        }
    }

    private fun trackMyStopsSettingClick() {
        yi13nSend("widget_setting_my_stops") {
            setSpaceId(site)
        }
    }

    private fun trackLookClick() {
        yi13nSend("widget_look") {
            setSpaceId(site)
        }
    }

    private fun trackReloadClick() {
        yi13nSend("widget_reload") {
            setSpaceId(site)
        }
    }

    private fun trackMyStopsClick() {
        yi13nSend("widget_my_stops") {
            setSpaceId(site)
        }
    }

    /**
     * Called after a resize or other option change; it rebuilds only that instance. A null context
     * skips the rebuild, and a null manager is resolved inside updateWidget.
     */
    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        context?.let {
            updateWidget(appWidgetId, it, appWidgetManager)
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        logState(context, "onDisabled")
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        logState(context, "onEnabled")
    }

    /**
     * Handles the provider's own tap actions first. super.onReceive still runs at the end, so
     * platform broadcasts such as the update broadcast still reach onUpdate and the other
     * callbacks. Unknown actions only go to super.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            logState(it, "onReceive ${intent?.action}")
        }
        if (context == null || intent == null) return super.onReceive(context, intent)
        val action = intent.action ?: return super.onReceive(context, intent)
        // Only action.click reads this bundle; the other actions ignore it.
        val bundle = intent.getBundleExtra("bundle.extra")
        when (action) {
            "action.refresh" -> FavoriteProvider.updateFavorites(context)
            "action.config" -> {
                trackGearClick()
                // A receiver context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK or the call throws.
                context.startActivity(FavoritesActivity.newIntentForPageIndex(context, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            "action.click" -> {
                // A tap without the bundle does nothing. For example, page 2 with an empty group
                // logs the settings event and still opens page 2; a missing page falls back to 0.
                bundle?.let {
                    val page = it.getInt("extra.page_index", 0)
                    val isGroupEmpty = it.getBoolean("extra.group.empty", false)
                    if (isGroupEmpty) {
                        trackMyStopsSettingClick()
                    } else {
                        trackMyStopsClick()
                    }
                    context.startActivity(FavoritesActivity.newIntentForPageIndex(context, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            "action.require.login" -> {
                trackLookClick()
                DeepLinkRouter.openLoginRequired(context)
            }
            "action.click.refresh" -> {
                trackReloadClick()
                FavoriteProvider.updateFavorites(context)
            }
        }
        super.onReceive(context, intent)
    }

    override fun onRestored(context: Context, oldWidgetIds: IntArray?, newWidgetIds: IntArray?) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        logState(context, "onRestored")
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(appWidgetId, context, appWidgetManager)
        }
    }

    private fun updateWidget(appWidgetId: Int, context: Context, appWidgetManager: AppWidgetManager?) {
        logState(context, "updateWidget")
        val manager = appWidgetManager ?: AppWidgetManager.getInstance(context)
        val views = createWidgetViews(context)
        val favoriteServiceIntent = Intent(context, FavoriteWidgetService::class.java)
        // Intent data is part of Intent.filterEquals, which the platform uses to tell adapter
        // intents apart, so the intent's own URI form is set as its data.
        favoriteServiceIntent.data = Uri.parse(favoriteServiceIntent.toUri(Intent.URI_INTENT_SCHEME))

        views.setRemoteAdapter(
            ViewIds.favoriteList,
            favoriteServiceIntent
        )
        views.setEmptyView(
            ViewIds.favoriteList,
            ViewIds.emptyView
        )

        // Row taps broadcast this template back here as action.click. FLAG_MUTABLE lets the
        // platform merge each row's fill-in intent into it, which is how per-row extras reach
        // onReceive.
        val intentTemplate = Intent(context, FavoriteWidgetProvider::class.java).apply {
            action = "action.click"
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            data = Uri.parse(favoriteServiceIntent.toUri(Intent.URI_INTENT_SCHEME))
        }
        val intentTemplateOtherFlag = PendingIntent.getBroadcast(
            context,
            0,
            intentTemplate,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        views.setPendingIntentTemplate(
            ViewIds.favoriteList,
            intentTemplateOtherFlag
        )

        // The buttons take no fill-in, so their PendingIntents can be immutable.
        val refreshIntent = PendingIntent.getBroadcast(
            context,
            0,
            refreshClickIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(
            ViewIds.refreshButton,
            refreshIntent
        )

        val configIntent = PendingIntent.getBroadcast(
            context,
            0,
            configClickIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(
            ViewIds.configButton,
            configIntent
        )
        // Full update first, so the partial updates in updateFavorites have a layout to patch. The
        // current shared state is then applied so the widget does not stay on the bare layout.
        manager.updateAppWidget(appWidgetId, views)
        val repository = FavoriteProvider.state
        updateFavorites(repository, context)
    }

    companion object {
        /**
         * Turns one result into a display state and pushes it to all placed instances at once. It
         * returns early if the manager gives no id array.
         */
        fun updateFavorites(result: Result, context: Context) {
            val appWidgetIds = getWidgetIds(context) ?: return
            val manager = AppWidgetManager.getInstance(context)
            val views = createWidgetViews(context)


            // notifyAppWidgetViewDataChanged makes the list service reload its rows. Idle and
            // Loading skip it, so the list keeps its rows while the loading view shows. Success,
            // for example, patches the header views and then refetches the rows.
            when (result) {
                is Result.Idle -> {
                    logState(context, "updateFavorites result Init")
                    showLoading(views, context)
                    manager.partiallyUpdateAppWidget(appWidgetIds, views)
                }
                is Result.Error -> {
                    logState(context, "updateFavorites result Error")
                    logState(context, "updateFavorites result ${result.exception.message}")
                    showErrorState(views, context)
                    manager.partiallyUpdateAppWidget(appWidgetIds, views)
                    manager.notifyAppWidgetViewDataChanged(appWidgetIds, ViewIds.favoriteList)
                }
                is Result.Loading -> {
                    logState(context, "updateFavorites result Init")
                    showInitLoading(views, context)
                    manager.partiallyUpdateAppWidget(appWidgetIds, views)
                }
                is Result.Success -> {
                    logState(context, "updateFavorites result Result")
                    showFavorites(views, result, context)
                    manager.partiallyUpdateAppWidget(appWidgetIds, views)
                    manager.notifyAppWidgetViewDataChanged(appWidgetIds, ViewIds.favoriteList)
                }
                is Result.Stale -> {
                    logState(context, "updateFavorites result NotLogin")
                    showNotLogin(views, context)
                    manager.partiallyUpdateAppWidget(appWidgetIds, views)
                    manager.notifyAppWidgetViewDataChanged(appWidgetIds, ViewIds.favoriteList)
                }
                is Result.Empty -> {
                    logState(context, "updateFavorites result RegionNotSupport")
                    showRegionNotSupported(views, context)
                    manager.partiallyUpdateAppWidget(appWidgetIds, views)
                    manager.notifyAppWidgetViewDataChanged(appWidgetIds, ViewIds.favoriteList)
                }
            }
        }

        /**
         * Looks up the ids of every placed instance of this provider, whether or not updateWidget
         * has run for them.
         */
        private fun getWidgetIds(context: Context): IntArray? {
            val manager = AppWidgetManager.getInstance(context)
            return manager.getAppWidgetIds(
                ComponentName(context, FavoriteWidgetProvider::class.java)
            )
        }
    }
}

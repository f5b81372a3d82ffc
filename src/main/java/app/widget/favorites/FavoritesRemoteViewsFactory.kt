/*
 * Supplies the rows of the favorites widget's collection view. onDataSetChanged snapshots the
 * items from FavoriteProvider.state into a field; getCount and getViewAt read that snapshot. Each
 * valid row is a group layout filled with one nested view per stop, plus a fill-in intent built by
 * pageIntent. An out-of-range position gets a platform list item showing an error string.
 */
package app.widget.favorites

import android.content.Context
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.estimation2.buildStatusText
import app.estimation2.getStatusBackground
import app.model.ArrivalStatus
import app.resources.ResourceStrings
import app.settings.AppEnvironment
import app.util3.forceLightMode
import com.quatador.mobile.client.android.abu.bus.favorites.widget.FavoriteProvider
import com.quatador.mobile.client.android.abu.bus.model.widget.favorites.FavoriteItem

internal class FavoritesRemoteViewsFactory(
    private val context: Context
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Replaced only in onDataSetChanged, so count and rows stay consistent between refreshes.
     */
    private var favorites: List<FavoriteItem> = emptyList()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        logState(context, "onDataSetChange")
        // Success uses its items. Loading asks the provider to update and shows no rows meanwhile.
        // Any other state also shows no rows.
        favorites = when (val state = FavoriteProvider.state) {
            is app.transit.result.Result.Success -> state.items
            is app.transit.result.Result.Loading -> {
                FavoriteProvider.updateFavorites(context)
                emptyList()
            }
            else -> emptyList()
        }
    }

    override fun onDestroy() {}

    override fun getCount(): Int = favorites.size

    override fun getViewAt(position: Int): RemoteViews {
        // Guards against positions outside the snapshot, such as requests that arrive after the
        // list has shrunk.
        return if (position in favorites.indices) {
            val item = favorites[position]
            RemoteViews(context.packageName, app.resources2.LayoutIds.widgetFavoriteItem).apply {
                bindFavoriteItem(this, item)
            }
        } else {
            RemoteViews(context.packageName, android.R.layout.simple_list_item_1).apply {
                setTextViewText(
                    android.R.id.text1,
                    context.getString(ResourceStrings.errorText)
                )
            }
        }
    }

    override fun getLoadingView(): RemoteViews? = null

    /**
     * Two layouts are used: the group row and the simple_list_item_1 fallback.
     */
    override fun getViewTypeCount(): Int = 2

    /**
     * The id equals the position, so row 2 always has id 2 whatever group it shows.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean = true

    private fun bindFavoriteItem(remoteViews: RemoteViews, item: FavoriteItem) {
        remoteViews.setTextViewText(app.resources2.ViewIds.favoriteGroupName, item.name)
        // The "more" label appears only above three stops; for example, favoriteSize 5 formats
        // widgetMoreStops with 2.
        if (item.favoriteSize <= 3) {
            remoteViews.setViewVisibility(app.resources2.ViewIds.favoriteMoreStops, android.view.View.GONE)
        } else {
            remoteViews.setViewVisibility(app.resources2.ViewIds.favoriteMoreStops, android.view.View.VISIBLE)
            remoteViews.setTextViewText(
                app.resources2.ViewIds.favoriteMoreStops,
                context.getString(
                    app.resources2.ResourceIds2.widgetMoreStops,
                    item.favoriteSize - 3
                )
            )
        }

        // Clears any children the row layout already holds before stop views are added.
        remoteViews.removeAllViews(app.resources2.ViewIds.favoriteStopList)
        // A size of 0 shows the empty placeholder. Otherwise every element of item.stops is added;
        // this loop applies no cap of three.
        if (item.favoriteSize == 0) {
            remoteViews.addView(
                app.resources2.ViewIds.favoriteStopList,
                RemoteViews(context.packageName, app.resources2.LayoutIds.widgetFavoriteEmpty)
            )
        } else {
            item.stops.forEach { stopEstimation ->
                val r = RemoteViews(context.packageName, app.resources2.LayoutIds.widgetFavoriteStop)
                r.setTextViewText(app.resources2.ViewIds.stopRouteName, stopEstimation.stop.routeName)
                // For a stop whose route no longer exists, a fixed message replaces the path name.
                val pathText = if (stopEstimation.status == ArrivalStatus.NotExisted) {
                    context.getString(app.resources2.ResourceIds2.routeNotExisted)
                } else {
                    stopEstimation.stop.pathName
                }
                r.setTextViewText(app.resources2.ViewIds.stopPathName, pathText)
                r.setTextViewText(
                    app.resources2.ViewIds.stopRouteInfo,
                    stopEstimation.stop.stopName
                )
                r.setTextViewText(
                    app.resources2.ViewIds.stopArrivalStatus,
                    stopEstimation.buildStatusText(
                        context.forceLightMode(),
                        AppEnvironment.isChinese()
                    )
                )
                // Calls setBackgroundResource on the status view with the drawable id chosen for
                // this status.
                r.setInt(
                    app.resources2.ViewIds.stopArrivalStatus,
                    "setBackgroundResource",
                    stopEstimation.getStatusBackground()
                )
                remoteViews.addView(app.resources2.ViewIds.favoriteStopList, r)
            }
        }

        // The widget framework merges this intent into the list's PendingIntent template, so a tap
        // carries the group index and whether the group is empty.
        remoteViews.setOnClickFillInIntent(
            app.resources2.ViewIds.favoriteItemRoot,
            pageIntent(item.groupIndex, item.favoriteSize == 0)
        )
    }
}

/*
 * Builds the individual action entries for the stop and estimation menu; each entry pairs a title
 * and an icon with a RouteAction. Most functions read a string resource through the Activity and
 * wrap a fixed drawable. addMetroStations instead looks up the stop's transfer entries in
 * ItemCache and maps each provider type to a URL-icon entry with a metro, high-speed rail, train
 * or bike action. The metro branch and buildStationItem choose the title by locale and use the
 * display order as the default icon in the same way. ActionItemBuilder decides which entries
 * appear and in what order.
 */
package app.transit.menu

import android.app.Activity
import app.bus.dialog.ActionItemBuilder as ActionItem
import app.bus.dialog.RouteAction
import app.model.Stop
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.settings.ItemCache
import app.settings.SettingsHelper
import app.transit.TransitSystem as ProviderTypeLookup
import app.transit.TransferInfoProvider
import com.quatador.mobile.client.android.transit.bus.metro.MetroLine

/**
 * Appends one entry per transfer provider of the stop, in the order ItemCache returns them;
 * nothing is added when the lookup gives null or only unknown providers.
 */
internal fun MutableList<ActionItem>.addMetroStations(stop: Stop, activity: Activity)
{
    // Created once per call and reused for every entry's locale lookup.
    val settingHelper = SettingsHelper(activity)
    
    val items = (ItemCache.getItemsByIds(stop.transferInfo, activity) ?: emptyList())
        .filter { ProviderTypeLookup.fromId(it.id) != ProviderTypeLookup.UNKNOWN }
    // Entries with an UNKNOWN provider are dropped first, so hasDivider marks the first remaining
    // entry.
    val list = items.mapIndexed { index, transferInfo ->
        val type = ProviderTypeLookup.fromId(transferInfo.id);
        var item: ActionItem? = null;
        // This when is used as a statement, so a provider type without a branch leaves item null
        // and filterNotNull drops it.
        when (type) {
            ProviderTypeLookup.TAIPEI_METRO,
            ProviderTypeLookup.KAOHSIUNG_METRO,
            ProviderTypeLookup.DANHAI_LIGHT_RAIL,
            ProviderTypeLookup.TAICHUNG_METRO,
            ProviderTypeLookup.TAOYUAN_METRO,
            ProviderTypeLookup.KAOHSIUNG_LIGHT_RAIL,
            ProviderTypeLookup.NEW_TAIPEI_METRO,
            ProviderTypeLookup.ANKENG_LIGHT_RAIL -> {
                // Taipei metro and New Taipei metro both map to MetroLine.TAIPEI. The else only
                // satisfies the expression, since the outer branch already limits type to the
                // eight listed values.
                val metroLine = when (type) {
                    ProviderTypeLookup.TAIPEI_METRO -> MetroLine.TAIPEI;
                    ProviderTypeLookup.KAOHSIUNG_METRO -> MetroLine.KAOHSIUNG;
                    ProviderTypeLookup.DANHAI_LIGHT_RAIL -> MetroLine.DANHAI_LRT;
                    ProviderTypeLookup.TAICHUNG_METRO -> MetroLine.TAICHUNG;
                    ProviderTypeLookup.TAOYUAN_METRO -> MetroLine.TAOYUAN_AIRPORT;
                    ProviderTypeLookup.KAOHSIUNG_LIGHT_RAIL -> MetroLine.KAOHSIUNG_LRT;
                    ProviderTypeLookup.NEW_TAIPEI_METRO -> MetroLine.TAIPEI;
                    ProviderTypeLookup.ANKENG_LIGHT_RAIL -> MetroLine.ANKENG_LRT;
                    else -> null;
                };
                // Uses the same fields as buildStationItem: the locale-picked name, the logo URL,
                // the display order as default icon, and a divider on index 0.
                metroLine?.let { line ->
                    item = ActionItem(
                        ActionItem.Item.Url(
                            title = when (settingHelper.resolveDefaultLocale()) {
                                SettingsHelper.AppLocale.Chinese -> transferInfo.nameZh
                                else -> transferInfo.nameEn
                            },
                            iconUrl = transferInfo.logoUrl,
                            defaultIcon = ItemCache.getDisplayOrder(transferInfo.id),
                            hashDivider = index == 0
                        ),
                        RouteAction.MrtAction(line)
                    )
                }
            }

            // The rail and high-speed rail actions carry no station data; only the entry's title
            // and icon come from the transfer info.
            ProviderTypeLookup.TAIWAN_HIGH_SPEED_RAILWAY -> {
                item = ActionItem(
                    transferInfo.buildStationItem(settingHelper = settingHelper, hasDivider = index == 0),
                    RouteAction.HighSpeedRailAction
                )
            }

            ProviderTypeLookup.TAIWAN_RAILWAY -> {
                item = ActionItem(
                    transferInfo.buildStationItem(settingHelper = settingHelper, hasDivider = index == 0),
                    RouteAction.TrainAction
                )
            }

            // All five bike-share providers share BikeAction, so the action alone does not tell
            // them apart.
            ProviderTypeLookup.YOUBIKE,
            ProviderTypeLookup.CITYBIKE,
            ProviderTypeLookup.MOOVO_BIKE,
            ProviderTypeLookup.T_BIKE,
            ProviderTypeLookup.KINMEN_YOU_BIKE -> {
                item = ActionItem(
                    transferInfo.buildStationItem(settingHelper = settingHelper, hasDivider = index == 0),
                    RouteAction.BikeAction
                )

            }
            ProviderTypeLookup.UNKNOWN -> item = null
        }
        item
    }.filterNotNull()
    // Entries go to the end of the receiver list, after whatever the caller has already added.
    addAll(list)
}

/**
 * The title is nameZh when the resolved app locale is Chinese and nameEn for every other locale.
 */
private fun TransferInfoProvider.buildStationItem(
    settingHelper: SettingsHelper,
    hasDivider: Boolean
): ActionItem.Item.Url
{
    return ActionItem.Item.Url(
        title = when (settingHelper.resolveDefaultLocale()) {
            SettingsHelper.AppLocale.Chinese -> nameZh
            else -> nameEn
        },
        iconUrl = logoUrl,
        defaultIcon = ItemCache.getDisplayOrder(id),
        hashDivider = hasDivider
    )
}



/**
 * Builds the add-stops entry; ActionItemBuilder adds it only when showSchedule is set.
 */
internal fun buildHomeItem(
    activity: Activity
): ActionItem {
    return ActionItem(
        ActionItem.Item.Drawable(
            title = activity.getString(ResourceIds2.add_stops),
            drawableRes = ResourceIds.ic_add_stops
        ),
        RouteAction.AddStopsAction
    )
}

internal fun buildRouteItem(
    activity: Activity
): ActionItem {
    return ActionItem(
        ActionItem.Item.Drawable(
            title = activity.getString(ResourceIds2.arrival_timer),
            drawableRes = ResourceIds.ic_arrival_timer
        ),
        RouteAction.ArrivalTimerAction
    )
}

/**
 * Builds the get-off reminder entry; the builder adds it only when fine location permission is
 * granted and Play Services are available.
 */
internal fun buildTransferItem(
    activity: Activity
): ActionItem {
    return ActionItem(
        ActionItem.Item.Drawable(
            title = activity.getString(ResourceIds2.get_off_reminder),
            drawableRes = ResourceIds.ic_reminder
        ),
        RouteAction.GetOffReminderAction
    )
}

/**
 * Uses the same reminder icon as buildTransferItem, so the two entries differ only in title and
 * action.
 */
internal fun buildStopItem(
    activity: Activity
): ActionItem {
    return ActionItem(
        ActionItem.Item.Drawable(
            title = activity.getString(ResourceIds2.arrival_reminder),
            drawableRes = ResourceIds.ic_reminder
        ),
        RouteAction.ArrivalReminderAction
    )
}

/**
 * Builds the bus-route entry, which appears in both the reduced list for a deleted estimation and
 * the full list.
 */
internal fun buildFavoriteItem(
    activity: Activity
): ActionItem {
    return ActionItem(
        ActionItem.Item.Drawable(
            title = activity.getString(ResourceIds2.bus_route),
            drawableRes = ResourceIds.ic_bus_route
        ),
        RouteAction.BusRouteAction
    )
}

/**
 * groupId is passed unchanged into StopDelete; ActionItemBuilder passes its time limit here, so
 * itemsWithTimeLimit(5) yields StopDelete(groupId = 5).
 */
internal fun buildDelayItem(
    activity: Activity,
    groupId: Int
): ActionItem {

    return ActionItem(
        ActionItem.Item.Drawable(
            title = activity.getString(ResourceIds2.stop_delete),
            drawableRes = ResourceIds.ic_stop_delete
        ),
        RouteAction.StopDelete(groupId = groupId)
    )
}

/**
 * Builds the pass-by buses entry, added only by presets that call enableAlert.
 */
internal fun buildNoticeItem(
    activity: Activity
): ActionItem {

    return ActionItem(
        ActionItem.Item.Drawable(
            title = activity.getString(ResourceIds2.pass_by_buses),
            drawableRes = ResourceIds.ic_pass_by_buses
        ),
        RouteAction.PassByBusesAction
    )

}

internal fun buildMapItem(
    activity: Activity
): ActionItem {
    return ActionItem(
        ActionItem.Item.Drawable(
            title = activity.getString(ResourceIds2.bus_info),
            drawableRes = ResourceIds.ic_bus_info
        ),
        RouteAction.BusInfoAction
    )
}

/**
 * Builds the map entry with MapAction; the builder adds it only when Play Services are available,
 * with no location permission check.
 */
internal fun buildSettingsItem(
    activity: Activity
): ActionItem {
    return ActionItem(
        ActionItem.Item.Drawable(
            title = activity.getString(ResourceIds2.map),
            drawableRes = ResourceIds.ic_map
        ),
        RouteAction.MapAction
    )
}

/**
 * Builds the route-planning entry, always added to the full list just before any transfer
 * stations.
 */
internal fun buildHelpItem(
    activity: Activity
): ActionItem {
    return ActionItem(
        ActionItem.Item.Drawable(
            title = activity.getString(ResourceIds2.route_planning),
            drawableRes = ResourceIds.ic_route_planning
        ),
        RouteAction.RoutePlanningAction
    )
}

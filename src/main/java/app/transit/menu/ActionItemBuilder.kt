package app.transit.menu

import android.app.Activity
import app.bus.dialog.ActionItemBuilder as ActionItem
import app.estimation2.Estimation
import app.location.LocationHelper
import app.model.ArrivalStatus
import app.model.Stop

/**
 * Builds the action-sheet item list for either a stop or an estimation. Each public method sets
 * its flags and then builds the list in one call.
 */
class ActionItemBuilder private constructor(
    private val activity: Activity,
    source: BuilderSource
) {
    private sealed class BuilderSource {
        data class StopData(val stop: Stop) : BuilderSource()
        data class EstimationData(val estimation: Estimation) : BuilderSource()
    }

    private val source: BuilderSource = source

    constructor(activity: Activity, stop: Stop) : this(activity, BuilderSource.StopData(stop))
    constructor(activity: Activity, estimation: Estimation) : this(activity, BuilderSource.EstimationData(estimation))


    /**
     * These flags change only through the chained private setters and are never reset. A second
     * public call on the same instance keeps the flags set by the first.
     */
    private var showAlert = false
    private var timeLimit: Int? = null
    private var showSchedule = false
    private var showRoute = false
    private var showMetroLines = false

    private fun enableRoute(): ActionItemBuilder
     {
        showRoute = true
        return this
    }

    private fun setTimeLimit(timeLimit: Int): ActionItemBuilder

     {
        this.timeLimit = timeLimit
        return this
    }

    private fun enableAlert(): ActionItemBuilder
     {
        showAlert = true
        return this
    }

    private fun enableSchedule(): ActionItemBuilder
     {
        showSchedule = true
        return this
    }

    private fun enableMetroLines(): ActionItemBuilder
     {
        showMetroLines = true
        return this
    }

    private fun buildItems(): List<ActionItem>

     {
        // An estimation for a stop that no longer exists only gets the reduced item set
        val isDeletedEstimation = (source as? BuilderSource.EstimationData)?.estimation?.status == ArrivalStatus.NotExisted
        // Transfer station items always come from this stop, whether the source is a stop or an
        // estimation.
        val stop = when (source) {
            is BuilderSource.EstimationData -> source.estimation.stop
            is BuilderSource.StopData -> source.stop
        }

        // The reduced set ignores showRoute, showSchedule, showAlert and showMetroLines. Only the
        // time limit still matters there.
        return if (isDeletedEstimation) {
            mutableListOf<ActionItem>().apply {
                add(buildFavoriteItem(activity = activity))
                // The !! is needed because a mutable property cannot be smart-cast after the null
                // check.
                if (timeLimit != null) add(buildDelayItem(activity = activity, timeLimit!!))
            }.toList()
        } else {
            mutableListOf<ActionItem>().apply {
                if (showRoute) add(buildFavoriteItem(activity = activity))
                if (showSchedule) add(buildHomeItem(activity = activity))
                if (timeLimit != null) add(buildDelayItem(activity = activity, timeLimit!!))
                add(buildRouteItem(activity = activity))
                add(buildStopItem(activity = activity))
                // The get-off reminder needs both fine location permission and Play services. The
                // map item below needs only Play services.
                if (LocationHelper.hasFineLocationPermission(activity) && LocationHelper.isPlayServicesAvailable(activity)) {
                    add(buildTransferItem(activity = activity))
                }
                add(buildMapItem(activity = activity))

                if (showAlert) add(buildNoticeItem(activity = activity))
                if (LocationHelper.isPlayServicesAvailable(activity)) add(buildSettingsItem(activity = activity))
                add(buildHelpItem(activity = activity))
                // Transfer stations are always appended after every fixed item.
                if (showMetroLines) addMetroStations(stop = stop, activity = activity)
            }.toList()
        }
    }


    fun itemsWithTimeLimit(timeLimit: Int): List<ActionItem>

     {
        return this
            .enableRoute()
            .setTimeLimit(timeLimit)
            .enableAlert()
            .buildItems()
    }

    fun scheduleItems(): List<ActionItem>
     {
        return this
            .enableRoute()
            .enableSchedule()
            .buildItems()
    }

    fun scheduleItemsDefault(): List<ActionItem>
     {
        return this
            .enableRoute()
            .enableSchedule()
            .buildItems()
    }

    /**
     * Unlike the other entry points, this one leaves out the bus route item and adds transfer
     * stations.
     */
    fun alertItems(): List<ActionItem>
     {
        return this
            .enableSchedule()
            .enableAlert()
            .enableMetroLines()
            .buildItems()
    }



}

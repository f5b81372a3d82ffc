/*
 * Shows one bus route as pager tabs, one tab per path, each holding a StopFragment that lists that
 * path's stops with live estimations. The route key comes from the intent, or from a Stop parcel
 * when no key is given, and feeds a RouteEstimationViewModel whose LiveData drives the screen.
 * onRouteLoaded sets the title or an error view, and onEstimationsLoaded fills
 * StopsViewPagerAdapter. The adapter's instantiateItem then pulls each position's estimations back
 * from the activity, so pages and the merged list stay matched by index. Menu items, fragment
 * results and stop actions lead to favorites, GarlaDex reports, bus trackers, sensor direction
 * dialogs and analytics events. onCreate must set the adapter before observing, because
 * onEstimationsLoaded casts it without a check.
 */
package com.quatador.mobile.client.android.abu.bus.route

import androidx.appcompat.app.AlertDialog
import app.analytics2.EventParam
import app.analytics2.ParamKey
import app.analytics2.Screen
import app.analytics2.SpaceId
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import app.bus.api.BusUrls
import app.base.BaseActivity
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.core.alarm.AlarmService
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexRating
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.ui.BusTabLayout
import com.quatador.mobile.client.android.abu.bus.ui.CounterTextView
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import app.config.RemoteConfig
import app.bus.dialog.ActionSheetFragment
import app.bus.dialog.BannerDialog
import app.bus.dialog.ChoiceDialog
import app.estimation2.EstimationUpdate
import kotlinx.coroutines.launch
import app.location.LocationHelper
import app.location.LocationResult2
import app.migration.MigrationI13NPayload
import app.model.Path2
import app.model.Route
import app.model.Stop
import retrofit2.HttpException
import app.nav.ScreenRoute
import promo.popup.PopUpManager
import app.estimation.AppPreferences
import app.preference.dialog.AppPromoHelper
import resources.R
import app.bus.garladex.GarlaDexViewModel
import app.bus.garladex.GarlaDexViewModel.RatingResult
import screen.ScreenConfig
import app.settings.SettingsHelper
import app.settings.AppEnvironment
import app.settings.BuildType
import app.settings.GuideDialogs
import settings.PerformanceTracker
import app.bus.stop2.StopFragment
import app.stopdetection.StopClassifier
import app.stopdetection.StopClassifier.ClassificationResult
import app.stopdetection.StopSideDetector
import app.transit.menu.ActionItemBuilder
import app.transit.menu.NotificationPermission
import app.transit.menu.StopActions
import app.bus.trace.AddTrackerDialogFragment
import tracking.PageTracker
import app.util3.DismissListener
import util.getDimensionPx
import app.util3.showPreferenceErrorDialog
import app.util3.setFragmentResultListenerWithFallback
import app.util3.setFragmentResultListener
import app.util3.setActionBarTitleRes
import util.setupBackButton
import util.setupStatusBar
import util.showBusSnackbar
import app.util3.showDialogFragment
import app.util3.showFragmentSafely
import app.util3.showToast
import app.util3.showToastRes
import app.util3.startActivitySafely
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import java.lang.ref.WeakReference

class RouteActivityV2 : BaseActivity(), StopRecyclerView.StopListener {

    /**
     * Set only by onRouteLoaded and null until the route loads or when loading fails; every menu
     * action and the report flow check it first.
     */
    private var route: Route? = null
    /**
     * Filled only when the intent has no route key; it picks the first tab and is handed to the
     * fragment whose path matches its pathId.
     */
    private var stop: Stop? = null
    private lateinit var viewpager: ViewPager
    private lateinit var tabLayout: BusTabLayout
    private lateinit var counterTextView: CounterTextView
    private lateinit var emptyView: BusEmptyView
    private lateinit var loader: BusMangoLoader
    private var menu: Menu? = null
    /**
     * onEstimationsLoaded runs on every emission of the merged estimations, so this flag keeps the
     * page change listener from being added more than once.
     */
    private var pageListenerAdded = false
    /**
     * Assigned in onCreate; migrationObserver and the menu callbacks read it, so none of them may
     * run before onCreate has finished.
     */
    private lateinit var routeEstimationVM: RouteEstimationViewModel

    private val pageSpace: SpaceId = SpaceId.BusRouteV2
    private val pageId: Screen = Screen.BusRouteV2

    private val reportViewModel: GarlaDexViewModel by viewModels()

    /**
     * Both banners are created lazily on first use; their pop-ups decide whether a tracker
     * snackbar triggers a promotion, and both are passed to showAppPrompt.
     */
    private val routeBanner: PopUpManager by lazy {
        PopUpManager.createEstimationManager()
    }
    private val stopBanner: PopUpManager by lazy {
        PopUpManager.createTripManager()
    }

    /**
     * The same detector instance is handed to the view model factory; listening starts when
     * location permission is present and stops in onPause.
     */
    private val sensorHelper: StopClassifier by lazy {
        StopSideDetector()
    }

    /**
     * Built while the activity is constructed; setupListeners subscribes to its results, and
     * showPromotion asks it to show a prompt.
     */
    private val adHelper = AppPromoHelper(this)

    /**
     * Forwards action sheet clicks to analytics under the SLK parameter.
     */
    private val actionItemListener = object : ActionSheetFragment.ActionClickListener {
        override fun onActionClick(actionItem: String) {
            trackRouteAction(actionItem)
        }
    }

    /**
     * Shared by snackbars that should be followed by a promotion once they close.
     */
    private val dismissListener = object : DismissListener {
        override fun onDismiss() {
            showPromotion()
        }
    }

    /**
     * Once migration completes, the route is reloaded with the flag set to true.
     */
    private val migrationObserver = MigrationActivity.MigrationObserver(this) {
        routeEstimationVM.reload(true)
    }

    companion object {
        private val TAG = RouteActivityV2::class.java.name

        /**
         * onCreate reads routeKey with a default of -1, so a caller passing -1 would be treated as
         * a stop launch.
         */
        fun newIntent(context: Context, routeKey: Int, routeName: String): Intent {
            val intent = Intent(context, RouteActivityV2::class.java)
            intent.putExtra("routeKey", routeKey)
            intent.putExtra("routeName", routeName)
            return intent
        }

        /**
         * Leaves routeKey out, so onCreate takes the key from the stop; onResume cancels
         * alarmIdToCancel when it is present and is not -1.
         */
        fun newStopIntent(context: Context, stop: Stop, alarmIdToCancel: Int? = null): Intent {
            val intent = Intent(context, RouteActivityV2::class.java)
            intent.putExtra("stop", stop)
            intent.putExtra("alarmIdToCancel", alarmIdToCancel)
            return intent
        }

        /**
         * Launches through startActivitySafely rather than calling startActivity directly.
         */
        fun start(context: Context, routeKey: Int, routeName: String) {
            context.startActivitySafely(newIntent(context, routeKey, routeName))
        }

        fun startForRoute(context: Context, route: Route) {
            start(context, route.routeKey, route.routeName)
        }

        fun startForStop(context: Context, stop: Stop) {
            context.startActivitySafely(newStopIntent(context, stop))
        }
    }

    /**
     * Location is fetched only after the adapter exists, because the result is sent straight to
     * the pager's fragments; any result other than ValidLocation becomes null and is ignored.
     * Sensor listening starts either way.
     */
    private fun onLocationPermissionGranted() {
        if (viewpager.adapter != null) {
            lifecycleScope.launch {
                val result = LocationHelper.getLocation(true, "route", applicationContext)
                updateFragmentLocations((result as? LocationResult2.ValidLocation)?.getLocation2())
            }
        }
        sensorHelper.startListening()
    }

    /**
     * Walks every page position; positions whose fragment has not been created yet, or is not a
     * StopFragment, are skipped.
     */
    private fun updateFragmentLocations(location: Location?) {
        if (location == null) {
            return
        }
        val pagerAdapter = viewpager.adapter as? StopsViewPagerAdapter ?: return
        for (i in 0 until pagerAdapter.count) {
            val fragment = pagerAdapter.getFragment(i) as? StopFragment
            fragment?.onLocationUpdate(location)
        }
    }

    /**
     * Records the event without item or value, so only the version extra is sent, then opens the
     * route's info URL with a custom title.
     */
    private fun openRouteInfoPage(routeKey: Int) {
        trackBusEvent("bus_route_info", null, null)
        val url = BusUrls.routeInfoUrl(routeKey)
        BrowserActivity.openCustomTitle(this, url = url)
    }

    /**
     * Records the map event the same way as the info page, then opens the map screen for this
     * route key.
     */
    private fun showRouteMap(routeKey: Int) {
        trackBusEvent("bus_route_map", null, null)
        RouteMapActivity.launchForRoute(this, routeKey)
    }

    /**
     * The extra is removed only after the service start succeeds, so a later onResume does not
     * cancel the alarm a second time; if starting throws, the extra stays and the next resume
     * tries again.
     */
    private fun cancelAlarm(alarmId: Int, intent: Intent) {
        try {
            startService(AlarmService.cancelIntent(this, alarmId))
            intent.removeExtra("alarmIdToCancel")
        } catch (ignored: Exception) {
            // The alarm is left as it is when it cannot be cancelled
        }
    }

    private fun trackTrackerCancel() {
        trackBusEvent("bus_route_tracker", EventParam.ACTION.key, "cancel")
    }

    /**
     * Both branches show the same text; the dismiss listener, and with it the promotion, is
     * attached only when a route or stop pop-up is waiting.
     */
    private fun onTrackerSave() {
        if (getRoutePopUp() == null && getStopPopUp() == null) {
            val text = getString(R.string.bus_added_to_favorites)
            showSnackbar(text, true, null)
        } else {
            val text = getString(R.string.bus_added_to_favorites)
            showSnackbar(text, true, dismissListener)
        }
        trackBusEvent("bus_route_tracker", EventParam.ACTION.key, "save")
    }

    /**
     * launchWhenStarted holds the work until the activity is at least started. If the fetch fails,
     * the report is null, and the dialog still opens with no questions and no response. Nothing is
     * shown while the route name is unknown. The dialog's favorite action uses the request key
     * that setupListeners maps to toggleFavorite.
     */
    private fun displayGarlaDexDialog(routeKey: Int, pathId: Int) {
        lifecycleScope.launchWhenStarted {
            val report = reportViewModel.getGarlaDexContent(routeKey, pathId).getOrNull()
            val routeName = route?.routeName
            if (routeName != null) {
                val adapter = viewpager.adapter as StopsViewPagerAdapter?
                val fragment = adapter?.getFragment(viewpager.currentItem)
                // The nearby stop comes from the page currently shown, or is null when that page's
                // fragment has not been created.
                val selectedPanel = fragment as? StopFragment
                val questions = report?.first?.questions ?: emptyList()
                val selectedStop = selectedPanel?.nearbyStop
                val response = report?.second
                val isFavorite = routeEstimationVM.hasFavorite.value ?: false
                val dialog = GarlaDexDialogFragment.create(
                    routeKey,
                    routeName,
                    questions,
                    response,
                    selectedStop,
                    "dialog_action_route_favorite",
                    isFavorite
                )
                showDialogFragment(dialog, "fragment_dialog_route_report")
            }
        }
    }

    /**
     * Posts a rating only once a route is loaded; the outcome goes to showReportResult.
     */
    private fun submitGarlaDex(pathKey: Int, routeKey: Int, stopKey: Int, rating: Int) {
        val key = route?.routeKey
        val serial = route?.routeName
        if (key != null && serial != null) {
            val data = GarlaDexRating(pathKey, routeKey, key, rating, stopKey)
            reportViewModel.postRating(data) { result -> showReportResult(result) }
        }
    }

    /**
     * Maps each rating outcome to UI. The first success ever shows a thank-you banner, and later
     * successes show a closable snackbar. Each error shows a snackbar that is not in close mode.
     */
    private fun showReportResult(result: RatingResult) {
        when (result) {
            RatingResult.SUCCESS -> {
                val prefs = AppPreferences
                if (!prefs.issueReportedShown) {
                    val message = resources.getString(R.string.bus_report_thanks)
                    val message1 = resources.getString(R.string.bus_report_survey)
                    val message2 = resources.getString(R.string.bus_cancel)
                    BannerDialog.Builder(R.drawable.img_report_thanks)
                        .setTitleText(message)
                        .setDescriptionText("")
                        .setPositiveText(message1)
                        .setNegativeText(message2)
                        .setCancelable(true)
                        .setBannerBackgroundColor(resources.getColor(R.color.rating_bg))
                        .build()
                        .show(supportFragmentManager.beginTransaction(), "fragment_dialog_issue_reported")
                    // Set right after showing, so the banner appears only while this preference
                    // stays false.
                    prefs.issueReportedShown = true
                } else {
                    val message = resources.getString(R.string.bus_report_rated)
                    showSnackbar(message, true)
                }
            }
            RatingResult.OVER_5_TIME -> {
                val message = resources.getString(R.string.bus_rated_5_error)
                showSnackbar(message, false)
            }
            RatingResult.NOT_THE_TIME -> {
                val message = resources.getString(R.string.bus_wrong_time_error)
                showSnackbar(message, false)
            }
            RatingResult.OTHER_ERROR -> {
                val message = resources.getString(R.string.bus_old_error)
                showSnackbar(message, false)
            }
        }
    }

    /**
     * Returns null while the merged list has not emitted yet or when the position is past its end,
     * for example position 2 of a two-entry list; instantiateItem then leaves that fragment
     * unbound.
     */
    private fun getEstimationLiveData(position: Int): LiveData<List<EstimationUpdate>>? {
        var estimations: LiveData<List<EstimationUpdate>>? = null
        try {
            val list = routeEstimationVM.routeEstimationsMerged.value
            if (list != null) {
                estimations = list.getOrNull(position)
            }
        } catch (ignored: Exception) {
        }
        return estimations
    }

    /**
     * Called from onResume so pages get a fresh location each time the screen returns.
     */
    private fun refreshIfLocationGranted() {
        if (LocationHelper.hasLocationPermission(this)) {
            onLocationPermissionGranted()
        }
    }

    /**
     * Four error results become toasts; every other result is passed on and drawn as a direction
     * dialog.
     */
    private fun showSensorError(error: ClassificationResult) {
        when (error) {
            ClassificationResult.ErrorNoSensor -> showToastRes(R.string.bus_sensor_no_data)
            ClassificationResult.UnknownSide -> showToastRes(R.string.bus_on_route_unknown)
            ClassificationResult.NoStopAround -> showToastRes(R.string.bus_no_stop_around)
            ClassificationResult.Exception -> showToastRes(R.string.bus_sensor_exception)
            else -> showSensorResult(error)
        }
    }

    /**
     * Picks an image for the result and copies it into a new bitmap clipped to rounded corners. It
     * then writes path names at two fixed spots: lower-middle (width/2+10, height*7/8) and
     * upper-left (width/8+10, height/3). For an 800x600 image these are (410, 525) and (110, 200).
     * Stay results put the current path lower; cross results put it upper.
     */
    private fun showSensorResult(result: ClassificationResult) {
        val drawableRes = when (result) {
            ClassificationResult.OneStopStay -> R.drawable.img_sensor_one_stop_stay
            ClassificationResult.OneStopCross -> R.drawable.img_sensor_one_stop_cross
            ClassificationResult.TwoSameStopsStay -> R.drawable.img_sensor_two_same_stops_stay
            ClassificationResult.TwoSameStopsCross -> R.drawable.img_sensor_two_same_stops_cross
            ClassificationResult.TwoDiffStopsStay -> R.drawable.img_sensor_two_diff_stops_stay
            ClassificationResult.TwoDiffStopsCross -> R.drawable.img_sensor_two_diff_stops_cross
            else -> return
        }
        // Without a loaded route there are no path names to draw, so no dialog is shown.
        val currentRoute = this.route ?: return

        val builder = AlertDialog.Builder(this)
        val imageView = ImageView(this)
        imageView.layoutParams = ViewGroup.LayoutParams(-2, -2)
        builder.setView(imageView)

        val drawable = ContextCompat.getDrawable(this, drawableRes)
        val bitmap = (drawable as BitmapDrawable).bitmap
        // The copy keeps the source size; when the source reports no config, ARGB_8888 is used.
        val imageWithText = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config ?: Bitmap.Config.ARGB_8888)

        val canvas = Canvas(imageWithText)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Filling a rounded rectangle with a clamped shader of the source crops the copy to
        // corners of radius 80, and the area outside the corners is left unpainted.
        canvas.drawRoundRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), 80f, 80f, paint)

        val paint1 = Paint()
        paint1.color = -16777216
        paint1.textSize = 30f

        when (result) {
            ClassificationResult.OneStopStay -> {
                // The current pager index is used as the path index, on the basis that tabs and
                // pathList share the same order.
                val path = currentRoute.pathList[viewpager.currentItem].pathName
                canvas.drawText(path, bitmap.width.toFloat() / 2 + 10, bitmap.height.toFloat() * 7 / 8, paint1)
            }

            ClassificationResult.OneStopCross -> {
                val path = currentRoute.pathList[viewpager.currentItem].pathName
                canvas.drawText(path, bitmap.width.toFloat() / 8 + 10, bitmap.height.toFloat() / 3, paint1)
            }

            ClassificationResult.TwoSameStopsStay, ClassificationResult.TwoDiffStopsStay -> {
                val path = currentRoute.pathList[viewpager.currentItem].pathName
                canvas.drawText(path, bitmap.width.toFloat() / 2 + 10, bitmap.height.toFloat() * 7 / 8, paint1)
                // The other direction is taken as index 1 - current: page 0 pairs with path 1 and
                // page 1 with path 0. When no such path exists the other label is left empty.
                val otherPath = currentRoute.pathList.getOrNull(1 - viewpager.currentItem)?.pathName ?: ""
                canvas.drawText(otherPath, bitmap.width.toFloat() / 8 + 10, bitmap.height.toFloat() / 3, paint1)
            }

            ClassificationResult.TwoSameStopsCross, ClassificationResult.TwoDiffStopsCross -> {
                // Cross results swap the layout of the stay results: the opposite direction takes
                // the lower spot and the current path takes the upper one.
                val otherPath = currentRoute.pathList.getOrNull(1 - viewpager.currentItem)?.pathName ?: ""
                canvas.drawText(otherPath, bitmap.width.toFloat() / 2 + 10, bitmap.height.toFloat() * 7 / 8, paint1)
                val path = currentRoute.pathList[viewpager.currentItem].pathName
                canvas.drawText(path, bitmap.width.toFloat() / 8 + 10, bitmap.height.toFloat() / 3, paint1)
            }

            else -> return
        }

        imageView.setImageBitmap(imageWithText)
        builder.show()
    }

    /**
     * Queried by onTrackerSave to decide whether a promotion should follow the snackbar.
     */
    private fun getRoutePopUp(): promo.popup.PopUp? {
        return routeBanner.getEstimationPopUp()
    }

    /**
     * Every snackbar is anchored to the counter bar and raised by the snackbar bottom margin, so
     * it does not cover the update counter.
     */
    private fun showSnackbar(text: String, isCloseMode: Boolean, dismissListener: DismissListener? = null) {
        showBusSnackbar(
            text,
            isCloseMode,
            bottomMargin = getDimensionPx(R.dimen.snackbar_margin_bottom, this),
            anchorView = findViewById(R.id.counter_text_view),
            dismissListener = dismissListener
        )
    }

    private fun getStopPopUp(): promo.popup.PopUp? {
        return stopBanner.getEstimationPopUp()
    }

    /**
     * Adds to or removes from the default favorite group. A success shows the result message, and
     * a failure opens the preference error dialog.
     */
    private fun toggleFavorite(routeKey: Int) {
        val groupName = getString(R.string.bus_favorite_default_group)
        routeEstimationVM.toggleFavorite(routeKey, groupName) { result ->
            result.onSuccess { showFavoriteResult(it) }
                .onFailure { showPreferenceErrorDialog(it) }
        }
    }

    /**
     * Registers the fragment result keys used by dialogs elsewhere in this class.
     * dialog_action_goto_info comes from the report-problem dialog, dialog_action_add_tracker from
     * onShowBuses, and dialog_action_route_favorite from the GarlaDex dialog. It also sets up stop
     * actions, notification permission and migration prompts.
     */
    private fun setupListeners() {
        val fragmentManager = supportFragmentManager
        fragmentManager.setFragmentResultListener("dialog_action_goto_info", this) { _ ->
            yi13nSend("report_problem_action") {
                setSpaceId(pageSpace)
                extras {
                    put(EventParam.ACTION, "vendor")
                }
            }
            route?.let { openRouteInfoPage(it.routeKey) }
        }
        // The first handler runs when the tracker is saved, and the second records a cancel.
        fragmentManager.setFragmentResultListenerWithFallback(
            "dialog_action_add_tracker",
            this,
            { _ -> onTrackerSave() },
            { _ -> trackTrackerCancel() }
        )
        // Bundle.getInt returns 0 when routeKey is absent, so the dialog must put the key in its
        // result.
        fragmentManager.setFragmentResultListener("dialog_action_route_favorite", this) { _, result ->
            toggleFavorite(result.getInt("routeKey"))
        }
        // The add-favorite action is offered only on API 31 and above, anchored above the counter
        // bar.
        StopActions.showStopActions(
            this,
            onAllowed = {
                if (Build.VERSION.SDK_INT >= 31) {
                    StopActions.showAddFavoriteAction(
                        this,
                        android.view.Gravity.BOTTOM,
                        findViewById(R.id.counter_text_view)
                    )
                }
            },
            actionListener = actionItemListener
        )
        // After notification permission is granted, a snackbar confirms it and a promotion is
        // attempted when it closes.
        NotificationPermission.registerPermissionListener(
            this,
            {
                val text = getString(R.string.bus_alarm_permission_granted)
                showSnackbar(text, true, object : DismissListener {
                    override fun onDismiss() {
                        showPromotion()
                    }
                })
            },
            "bus_common_request_notification_permission_request"
        )
        // The vertical offset stacks the action bar height (0 when there is none), the counter bar
        // height and the snackbar margin. For example, 56 + 40 + 16 gives a 112-pixel offset.
        adHelper.observeResults {
            migrationObserver.requestLoginAndMigrate(
                (supportActionBar?.height ?: 0) + counterTextView.height + getDimensionPx(R.dimen.snackbar_margin_bottom, this),
                MigrationI13NPayload(
                    pageSpace,
                    pageId,
                    "bus_route_remote_tutorial",
                    "bus_route_remote_data_error",
                    "bus_route_remote_error"
                )
            )
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored a menu; onPrepareOptionsMenu applies the
     * title again later.
     */
    private fun setFavoriteMenuTitle(isFavorite: Boolean, menu: Menu?) {
        if (menu != null) {
            val item = menu.findItem(R.id.menu_favorite)
            item?.setTitle(getString(if (isFavorite) R.string.bus_remove_favorite else R.string.bus_add_favorite))
        }
    }

    /**
     * Dismiss callbacks can arrive after the user has left, so the prompt is shown only while the
     * activity is started and not finishing.
     */
    private fun showPromotion() {
        if (!isFinishing && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            adHelper.showAppPrompt(this, ScreenRoute.Estimation, routeBanner, stopBanner)
        }
    }

    /**
     * Events with an empty type are dropped, and every sent event carries ver=v2. The item/value
     * pair is added only when both are non-empty. For example, selecting tab 1 sends
     * bus_route_path_select with action=1.
     */
    private fun trackBusEvent(type: String, item: String?, value: String?) {
        if (TextUtils.isEmpty(type)) {
            return
        }
        yi13nSend(type) {
            setSpaceId(pageSpace)
            extras {
                put(EventParam.VER, "v2")
                if (!item.isNullOrEmpty() && !value.isNullOrEmpty()) {
                    item.putParameter(value)
                }
            }
        }
    }

    /**
     * The received value is ignored; each loading update stamps the current clock time on the
     * counter.
     */
    private fun onTimeUpdated(time: Byte?) {
        counterTextView.setLastUpdateTime(System.currentTimeMillis())
    }

    /**
     * Stores the route, or null on failure, and uses its name as the title. A failure or an empty
     * path list replaces the pager with an error view: HTTP 404 shows not found, and any other
     * case shows a load error. The counter is stopped and hidden. A route with paths leaves the
     * pager to onEstimationsLoaded.
     */
    private fun onRouteLoaded(result: Result<Route>) {
        route = result.getOrNull()
        supportActionBar?.title = route?.routeName
        val paths = result.getOrNull()?.pathList
        if (paths.isNullOrEmpty()) {
            val error = result.exceptionOrNull() as? HttpException
            if (error != null && error.code() == 404) {
                emptyView.builder()
                    .withIconRes(R.drawable.img_route_not_found)
                    .withTitle(getString(R.string.bus_route_not_found_title))
                    .withSubtitle(getString(R.string.bus_route_not_found_message))
                    .withActionText("")
                    .show()
                    .apply()
                setActionBarTitleRes(R.string.bus_route_not_found_title)
                loader.visibility = View.GONE
            } else {
                emptyView.builder()
                    .withIconRes(R.drawable.img_route_load_error)
                    .withTitle(getString(R.string.bus_route_load_error_title))
                    .withSubtitle(getString(R.string.bus_route_load_error_message))
                    .withActionText("")
                    .show()
                    .apply()
                setActionBarTitleRes(R.string.bus_route_load_error)
                loader.visibility = View.GONE
            }
            counterTextView.stopUpdates()
            counterTextView.visibility = View.GONE
        }
    }

    /**
     * Builds one tab title per estimation entry from the path at the same index, or an empty title
     * when pathList is shorter. For example, a stop whose pathId equals that of path 1 gives
     * selectedIndex 1, and that tab is selected. Pages are then refreshed through the adapter.
     */
    private fun onEstimationsLoaded(estimations: List<LiveData<List<EstimationUpdate>>>) {
        tabLayout.visibility = View.VISIBLE
        loader.visibility = View.GONE
        val titles = ArrayList<String>()
        var selectedIndex = -1
        estimations.forEachIndexed { index, _ ->
            val path = route?.pathList?.getOrNull(index)
            titles.add(path?.pathName ?: "")
            val selectedStop = stop
            // Open the tab of the path that the given stop belongs to
            if (selectedStop != null && path != null && path.pathId == selectedStop.pathId) {
                selectedIndex = index
            }
        }
        // The cast holds because onCreate installs this adapter before any observer is registered.
        val adapter = viewpager.adapter as StopsViewPagerAdapter
        adapter.update(route?.pathList, titles)
        viewpager.adapter?.notifyDataSetChanged()
        if (selectedIndex != -1) {
            viewpager.currentItem = selectedIndex
        }
        if (!pageListenerAdded) {
            pageListenerAdded = true
            viewpager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    updateBanner()
                    trackBusEvent("bus_route_path_select", EventParam.ACTION.key, position.toString())
                }
            })
        }
        // Ends the display trace started in onCreate at the first draw after the tabs are
        // populated.
        viewpager.doOnPreDraw {
            PerformanceTracker.stop(PerformanceTracker.Trace.ROUTE_PAGER_DISPLAY)
        }
        // Newly created fragments need a location, so one is fetched here when permission is
        // present.
        if (LocationHelper.hasLocationPermission(this)) {
            lifecycleScope.launch {
                val result = LocationHelper.getLocation(true, "route", applicationContext)
                updateFragmentLocations((result as? LocationResult2.ValidLocation)?.getLocation2())
            }
        }
    }

    /**
     * Submits the rating only after login succeeds; the other callback reloads the route
     * estimations instead.
     */
    fun rateGarlaDex(pathKey: Int, routeKey: Int, stopKey: Int, rating: Int) {
        AccountManager2.getInstance(this).requestLogin(
            this,
            { _ -> submitGarlaDex(pathKey, routeKey, stopKey, rating) },
            { _ -> routeEstimationVM.reload() }
        )
    }

    fun createScreenConfig(): ScreenConfig {
        return ScreenConfig(PageTracker.Page.RouteInfo, false)
    }

    /**
     * A plain tap opens the same stop action sheet as a long press.
     */
    override fun onStopClick(position: Int, stop: Stop) {
        onStopLongClick(position, stop)
    }

    /**
     * The tracker dialog reports back under dialog_action_add_tracker, which setupListeners
     * handles.
     */
    override fun onShowBuses(name: String, busIdList: List<String>) {
        showDialogFragment(
            AddTrackerDialogFragment.newInstance(name, busIdList, "dialog_action_add_tracker"),
            "fragment_dialog_bus_trace"
        )
        trackBusEvent("bus_route_trackbus", null, null)
    }

    fun trackNearbyStop() {
        trackBusEvent("bus_route_nearby_stop", null, null)
    }

    fun trackRouteAction(actionItem: String) {
        trackBusEvent("bus_route_action", ParamKey.SLK.key, actionItem)
    }

    /**
     * After the default back handling, a new estimation manager is asked for an exit pop-up, and
     * if one exists its texts and action open PromoteActivity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val popUp = PopUpManager.createEstimationManager().handleEstimationExit()
        if (popUp != null) {
            PromoteActivity.start(this, popUp.title, popUp.description, popUp.actionText, popUp.cancelText, popUp.action)
        }
    }

    /**
     * Starts the display trace, resolves the route key, wires the views and the adapter, then
     * builds the view model and observes all of its states. Loading starts only after every
     * observer is attached, and listeners are registered last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PerformanceTracker.start(PerformanceTracker.Trace.ROUTE_PAGER_DISPLAY)
        setContentView(R.layout.activity_route_v2)
        setActionBarTitleRes(R.string.bus_route_title)
        setupBackButton()
        val appConfig = SettingsHelper(this)
        tabLayout = findViewById(R.id.tab_layout)
        // -1 marks a stop launch, and the intent must then carry a stop, since its route key is
        // read with a non-null assertion.
        var routeKey = intent.getIntExtra("routeKey", -1)
        if (routeKey == -1) {
            val parcelableExtra = intent.getParcelableExtra<Stop>("stop")
            stop = parcelableExtra
            routeKey = parcelableExtra!!.routeKey
        }
        viewpager = findViewById(R.id.viewpager)
        counterTextView = findViewById(R.id.counter_text_view)
        emptyView = findViewById(R.id.empty_view)
        loader = findViewById(R.id.loader)
        // The adapter is given the stop so getItem can hand it to the fragment of the matching
        // path.
        viewpager.adapter = StopsViewPagerAdapter(this, stop)
        tabLayout.setupWithViewPager(viewpager)
        counterTextView.setBackgroundColor(appConfig.appColorDark)
        // The counter follows the activity lifecycle.
        lifecycle.addObserver(counterTextView)
        loader.visibility = View.VISIBLE
        // The factory receives the route key, the refresh interval in seconds, the sensor detector
        // and the Chinese-environment flag.
        routeEstimationVM = ViewModelProvider(
            this,
            RouteEstimationViewModel.RouteEstimationViewModelFactory(
                routeKey,
                appConfig.updateFrequency.seconds,
                sensorHelper,
                AppEnvironment.isChinese()
            )
        )[RouteEstimationViewModel::class]
        // The view model also observes the lifecycle.
        lifecycle.addObserver(routeEstimationVM)
        routeEstimationVM.routeState.observe(this) { result -> onRouteLoaded(result) }
        routeEstimationVM.routeEstimationsMerged.observe(this) { list -> onEstimationsLoaded(list) }
        routeEstimationVM.loadingState.observe(this) { time -> onTimeUpdated(time) }
        routeEstimationVM.directionResultState.observe(this) { result -> showSensorError(result) }
        routeEstimationVM.hasFavorite.observe(this) { added -> setFavoriteMenuTitle(added, menu) }
        routeEstimationVM.errorState.observe(this) { error -> showPreferenceErrorDialog(error) }
        // Started after the observers so that the first route and estimation results are not
        // missed.
        routeEstimationVM.fetchRoute()
        setupStatusBar()
        setupListeners()
    }

    /**
     * When the report menu is enabled, the locate item is hidden in release builds, and the guide
     * is posted so the report item's view exists when it is looked up. The menu is stored so the
     * favorite title can be updated later.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = menuInflater
        if (!RemoteConfig.isReportMenuEnabled) {
            menuInflater.inflate(R.menu.menu_route, menu)
        } else {
            menuInflater.inflate(R.menu.menu_route_report, menu)
            menu.findItem(R.id.menu_locate).isVisible = AppEnvironment.buildType != BuildType.Release
            Handler().post {
                val view = findViewById<View>(R.id.menu_route_report)
                GuideDialogs.showGuideOnce(this, anchorView = view, type = GuideDialogs.GuideType.ROUTE_REPORT)
            }
        }
        this.menu = menu
        return super.onCreateOptionsMenu(menu)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        // Only this feature id sends the report-problem icon event.
        if (featureId == 108) {
            yi13nSend("report_problem_action") {
                setSpaceId(pageSpace)
                extras {
                    put(EventParam.ACTION, "report_problem_icon")
                }
            }
        }
        return super.onMenuOpened(featureId, menu)
    }

    /**
     * Every action needs a loaded route; before that, the selection goes straight to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        val currentRoute = route
        if (currentRoute != null) {
            if (itemId == R.id.menu_route_map) {
                showRouteMap(currentRoute.routeKey)
            } else if (itemId == R.id.menu_route_info) {
                openRouteInfoPage(currentRoute.routeKey)
            } else if (itemId == R.id.menu_locate) {
                if (LocationHelper.hasLocationPermission(this)) {
                    val location = LocationHelper.lastLocation
                    // Locating uses the last known location and the current tab's path id, and
                    // does nothing if either is missing.
                    val pathId = currentRoute.pathList.getOrNull(viewpager.currentItem)?.pathId
                    if (location != null && pathId != null) {
                        routeEstimationVM.locateDirection(
                            LatLng(location.latitude, location.longitude),
                            currentRoute.routeKey,
                            pathId
                        )
                    }
                } else {
                    showToast("No Location Permission")
                }
            } else if (itemId == R.id.menu_favorite) {
                toggleFavorite(currentRoute.routeKey)
            } else if (itemId == R.id.menu_report_problem) {
                yi13nSend("report_problem_action") {
                    setSpaceId(pageSpace)
                    extras {
                        put(EventParam.ACTION, "bus_issue")
                    }
                }
                // The positive button returns dialog_action_goto_info, which setupListeners turns
                // into opening the route info page.
                val dialog = ChoiceDialog.Builder("dialog_action_goto_info")
                    .setTitleText(getString(R.string.bus_report_problem_title))
                    .setDescriptionText(getString(R.string.bus_report_problem_message))
                    .setPositiveText(getString(R.string.bus_report_problem_go_info))
                    .setNegativeText(getString(R.string.bus_report_thanks))
                    .build()
                dialog.showFragmentSafely(supportFragmentManager, "timeIssue")
            } else if (itemId == R.id.menu_route_report) {
                // Falls back to the first path when the current index has no path.
                val pathId = currentRoute.pathList.getOrNull(viewpager.currentItem)?.pathId
                    ?: currentRoute.pathList.getOrNull(0)?.pathId
                if (pathId != null) {
                    displayGarlaDexDialog(currentRoute.routeKey, pathId)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The sensor stops before the activity pauses, matching the start that onResume triggers.
     */
    override fun onPause() {
        sensorHelper.stopListening()
        super.onPause()
    }

    /**
     * Restores the favorite title from the last known state; before the first value arrives, the
     * title is left as inflated.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val isFavorite = routeEstimationVM.hasFavorite.value
        if (isFavorite != null) {
            setFavoriteMenuTitle(isFavorite, menu)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Refreshes location and sensor, records the screen view and updates the banner. A pending
     * alarm id from the intent is cancelled 100 ms later through a posted handler.
     */
    override fun onResume() {
        super.onResume()
        refreshIfLocationGranted()
        yi13nSendScreenView(pageId) {
            setSpaceId(pageSpace)
        }
        updateBanner()
        val intent = intent
        if (intent != null) {
            val alarmId = intent.getIntExtra("alarmIdToCancel", -1)
            if (alarmId != -1) {
                Handler().postDelayed({ cancelAlarm(alarmId, intent) }, 100L)
            }
        }
    }

    /**
     * Builds the schedule items for this stop and shows them in the stop action sheet.
     */
    override fun onStopLongClick(pagePosition: Int, stop: Stop) {
        StopActions.showActionsFor(stop, ActionItemBuilder(this, stop).scheduleItems(), this)
    }

    /**
     * A true result records save and shows the success message, followed by a promotion when the
     * snackbar closes. A false result records cancel_save and shows the failure message with no
     * promotion.
     */
    fun showFavoriteResult(done: Boolean) {
        val message: String
        if (done) {
            yi13nSend("report_problem_action") {
                setSpaceId(pageSpace)
                extras {
                    put(EventParam.ACTION, "save")
                }
            }
            message = getString(R.string.bus_report_commit_success)
        } else {
            yi13nSend("report_problem_action") {
                setSpaceId(pageSpace)
                extras {
                    put(EventParam.ACTION, "cancel_save")
                }
            }
            message = getString(R.string.bus_report_commit_failed)
        }
        if (done) {
            showSnackbar(message, true, dismissListener)
        } else {
            showSnackbar(message, true)
        }
    }

    /**
     * Pages are state-saving fragments, and only the current one is resumed. The page count comes
     * from titles, and paths is kept in the same order so getItem can find each page's path id.
     */
    private class StopsViewPagerAdapter(
        activity: RouteActivityV2,
        private val stop: Stop?
    ) : FragmentStatePagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Maps each position to the fragment getItem created for it, so the activity can reach
         * pages for location updates and the GarlaDex dialog.
         */
        private val fragments = SparseArray<Fragment>()
        /**
         * Held weakly so the adapter does not keep the activity alive.
         */
        private val activityRef = WeakReference(activity)
        private val paths = ArrayList<Path2>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int {
            return titles.size
        }

        /**
         * Returning POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so each
         * fragment passes through instantiateItem again and observes the newest estimation
         * LiveData.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        /**
         * Binds the fragment at this position to the estimation LiveData at the same index in the
         * merged list; it stays unbound when the activity is gone or that entry does not exist.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            val activity = activityRef.get()
            if (activity != null) {
                val estimations = activity.getEstimationLiveData(position)
                if (estimations != null) {
                    (fragment as? StopFragment)?.observeStops(estimations)
                }
            }
            return fragment
        }

        /**
         * The page whose path id matches the launching stop gets a fragment built with that stop;
         * all other pages get a plain fragment.
         */
        override fun getItem(position: Int): Fragment {
            val pathId = paths[position].pathId
            val fragment = if (stop != null && pathId == stop.pathId) {
                StopFragment.newInstanceWithStop(stop)
            } else {
                StopFragment.newInstance()
            }
            fragments.put(position, fragment)
            return fragment
        }

        fun getFragment(position: Int): Fragment? {
            return fragments.get(position)
        }

        override fun getPageTitle(position: Int): String {
            return titles[position]
        }

        /**
         * Replaces both lists; a null path list leaves paths empty while titles are still set, and
         * the change is announced at the end.
         */
        fun update(paths: List<Path2>?, titles: List<String>) {
            this.paths.clear()
            if (paths != null) {
                this.paths.addAll(paths)
            }
            this.titles.clear()
            this.titles.addAll(titles)
            notifyDataSetChanged()
        }
    }
}

/*
 * Shows one bus route as a tabbed list of stops with live arrival estimates, one tab per path. The
 * route key comes from the intent, or from a BusStop extra when no key was given. RouteViewModel
 * loads the route, and its observer either shows an error view or builds the keyed
 * StopsEstimationViewModel and the pager. The pager adapter binds each StopListFragment to that
 * model's estimation LiveData for its position. Menu items, stop taps and dialogs send their
 * outcomes back through fragment-result keys registered in onCreate. A pending app prompt from
 * AppPromptRepository is shown after certain snackbars are dismissed.
 */
package com.weltevio.bustracker.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.weltevio.bustracker.activities.base.BaseStopActivity
import com.weltevio.bustracker.config.AppConfig
import com.weltevio.bustracker.config.AppSettings
import com.weltevio.bustracker.dialogs.GarlaDexDialog
import com.weltevio.bustracker.model.BusPath
import com.weltevio.bustracker.model.BusRoute
import com.weltevio.bustracker.model.BusStop
import com.quatador.mobile.client.android.abu.bus.ads.BannerFragment
import com.quatador.mobile.client.android.abu.bus.advertise.AdUnits
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import app.estimation.AppPreferences
import com.quatador.mobile.client.android.abu.bus.common.analytics.EstimationSource
import com.quatador.mobile.client.android.abu.bus.common.analytics.event.params.EventSource
import com.quatador.mobile.client.android.abu.bus.common.analytics.event.params.ScreenName
import com.quatador.mobile.client.android.abu.bus.common.prompt.dialog.AppPromptAction
import com.quatador.mobile.client.android.abu.bus.common.prompt.dialog.AppPromptDialogBuilder
import com.quatador.mobile.client.android.abu.bus.common.prompt.dialog.AppPromptDialogResults
import com.quatador.mobile.client.android.abu.bus.common.repository.EstimationRepository
import com.quatador.mobile.client.android.abu.bus.common.util.BuildEnvironment
import com.quatador.mobile.client.android.abu.bus.common.util.BuildInfo
import com.quatador.mobile.client.android.abu.bus.common.util.Tooltips
import com.quatador.mobile.client.android.abu.bus.common.util.ext.ActionBars
import com.quatador.mobile.client.android.abu.bus.common.util.ext.Dialogs
import com.quatador.mobile.client.android.abu.bus.common.util.ext.Dimens
import com.quatador.mobile.client.android.abu.bus.common.util.ext.FragmentResults
import com.quatador.mobile.client.android.abu.bus.common.util.ext.Toasts
import com.quatador.mobile.client.android.abu.bus.common.util.ext.Tracker
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationConfig
import com.quatador.mobile.client.android.abu.bus.core.location.LocationCallback
import com.quatador.mobile.client.android.abu.bus.core.location.LocationHelperV2
import com.quatador.mobile.client.android.abu.bus.core.viewmodel.EstimationViewModel
import com.quatador.mobile.client.android.abu.bus.core.viewmodel.GarlaDexViewModel
import com.quatador.mobile.client.android.abu.bus.core.viewmodel.RouteViewModel
import com.quatador.mobile.client.android.abu.bus.core.viewmodel.RouteViewModelFactory
import com.quatador.mobile.client.android.abu.bus.core.viewmodel.StopsEstimationViewModel
import com.quatador.mobile.client.android.abu.bus.core.viewmodel.StopsEstimationViewModelFactory
import com.quatador.mobile.client.android.abu.bus.data.ApiResult
import com.quatador.mobile.client.android.abu.bus.data.source.RouteRepository
import com.quatador.mobile.client.android.abu.bus.direction.DirectionHelper
import com.quatador.mobile.client.android.abu.bus.favorite.AddFavoriteDialog
import com.quatador.mobile.client.android.abu.bus.feature.config.FeatureConfig
import com.quatador.mobile.client.android.abu.bus.feature.promotion.prompt.AppPrompt
import com.quatador.mobile.client.android.abu.bus.feature.promotion.prompt.AppPromptRepository
import com.quatador.mobile.client.android.abu.bus.model.GarlaDexRating
import com.quatador.mobile.client.android.abu.bus.model.StopEstimation
import com.quatador.mobile.client.android.abu.bus.route.PromoteActivity
import com.quatador.mobile.client.android.abu.bus.routemap.RouteMapActivity
import com.quatador.mobile.client.android.abu.bus.ui.CounterTextView
import com.quatador.mobile.client.android.abu.bus.ui.TabLayout
import com.quatador.mobile.client.android.abu.bus.ui.dialog.ConfirmDialog
import com.quatador.mobile.client.android.abu.bus.ui.dialog.MascotDialog
import com.quatador.mobile.client.android.abu.bus.ui.dialog.StopActionDialog
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopListFragment
import com.quatador.mobile.client.android.abu.bus.ui.stop.StopRecyclerView
import com.quatador.mobile.client.android.abu.bus.ui.trace.BusTraceDialog
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import com.quatador.mobile.client.android.abu.bus.ui.view.Themes
import com.quatador.mobile.client.android.abu.bus.ui.view.pager.TitledPagerAdapter
import app.context.ContextHolder
import com.toolkit.shared.android.base.util.core.resources.ResourceHelper
import kotlinx.coroutines.CoroutineExceptionHandler
import nexti.android.bustaipei.R
import java.io.FileNotFoundException
import java.lang.ref.WeakReference

/**
 * Showing route overview
 */
class RouteActivityV2 : BaseStopActivity(), StopRecyclerView.Listener, LocationCallback {

    private lateinit var emptyView: BusEmptyView
    private lateinit var progressBar: ProgressBar
    /**
     * Kept from onCreateOptionsMenu so the isFavorite observer can retitle the favorite item; it
     * stays null until the menu has been created.
     */
    private var menu: Menu? = null
    /**
     * Set by the route observer in onCreate; every menu action, report and drawing step returns
     * early or does nothing while it is null.
     */
    private var route: BusRoute? = null
    /**
     * Only set when the activity is started without a routeKey extra; setupPager uses it to pick
     * the opening tab, and the adapter uses it to give the matching path a stop-focused fragment.
     */
    private var stop: BusStop? = null
    private lateinit var viewPager: ViewPager
    private lateinit var counterTextView: CounterTextView
    private lateinit var adsContainer: ViewGroup
    private lateinit var tabLayout: TabLayout

    /**
     * Rebuilt on each startLocationUpdates call, so it stays null until location permission is
     * held and the activity has resumed or been granted permission.
     */
    private var locationHelper: LocationHelperV2? = null
    /**
     * Created only once the route has a non-empty path list; every use goes through ?. so actions
     * before that point do nothing.
     */
    private var stopsEstimationViewModel: StopsEstimationViewModel? = null
    /**
     * Attached as the source of every tracker event and screen log sent from this activity.
     */
    private val source = EventSource.BusRouteV2

    private val viewModel: GarlaDexViewModel by viewModels()

    /**
     * Holds the pending prompt that getSavedTrace reads and that markPromptShown updates after the
     * prompt is displayed.
     */
    private val cache by lazy {
        AppPromptRepository.getInstance()
    }

    /**
     * Shared with StopsEstimationViewModelFactory, started in startLocationUpdates and stopped in
     * onPause, so direction sensing only runs between resume and pause.
     */
    private val directionHelper by lazy {
        DirectionHelper()
    }

    /**
     * Shows the pending prompt once the snackbar goes away, but only if the activity is not
     * finishing and is at least STARTED, so no dialog is committed to a backgrounded activity; the
     * prompt is then marked shown.
     */
    private val snackbarCallback = object : Snackbar.Callback() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            if (!isFinishing) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    getSavedTrace()?.let { appPromptConfig ->
                        showAppPrompt(appPromptConfig)
                        cache.markPromptShown()
                    }
                }
            }
        }
    }

    /**
     * Logs any coroutine failure it receives as a warning under TAG.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.w(TAG, throwable)
    }

    /**
     * Logs the map action before opening the map screen for this route key.
     */
    private fun openRouteMap(routeKey: Int) {
        logAction(
            "bus_route_map",
            null,
            null
        )
        RouteMapActivity.start(this, routeKey)
    }


    // -----------------------------
    // Handle route report
    // -----------------------------
    private fun showGarlaDexDialog(routeKey: Int, stopIdToCancelFavorite: Int) {
        lifecycleScope.launchWhenStarted {
            val result = viewModel
                .getReport(routeKey, stopIdToCancelFavorite)
            val report = when (result) {
                is ApiResult.Success -> result.data
                is ApiResult.Error -> null
            }

            // Leaves without a dialog if the route or its name has not loaded yet.
            val scheduleName = route?.routeName ?: return@launchWhenStarted

            // This hard cast needs setupPager to have installed the adapter; the selected stop
            // comes from the fragment on the visible tab, if that fragment has been recorded.
            val adapter = viewPager.adapter as StopsViewPagerAdapter
            val fragment = adapter.getFragment(viewPager.currentItem) as? StopListFragment

            val questions = report?.first?.questions ?: emptyList()
            val stopEstimations = fragment?.getSelectedStop()
            val response = report?.second
            // Defaults to not-favorite when the estimation model or its value is not there yet.
            val isFavorite = stopsEstimationViewModel?.isFavorite?.value ?: false

            // The result key passed here matches the listener in registerDialogListeners, which
            // reads routeKey from the result bundle and toggles the favorite.
            val dialogFragment = GarlaDexDialog.newInstance(
                routeKey,
                scheduleName,
                questions,
                response,
                stopEstimations,
                "dialog_action_route_favorite",
                isFavorite
            )
            Dialogs.show(
                this@RouteActivityV2,
                dialogFragment,
                "fragment_dialog_route_report"
            )
        }
    }

    /**
     * Maps a rating submission outcome to feedback: SUCCESS opens a one-time mascot dialog and
     * then plain success messages, the three failure kinds each show their own message flagged
     * false, and any other value is ignored.
     */
    private fun handleReportResult(result: GarlaDexViewModel.ReportResult) {
        when (result) {
            GarlaDexViewModel.ReportResult.SUCCESS -> {
                val appPreference = AppPreferences
                if (!appPreference.isReportDialogShown()) {

                    // 僅第一次回報成功時秀出此視窗
                    MascotDialog.Builder(R.drawable.dialog_mascot_landing)
                        .setPositiveButton(resources.getString(R.string.route_dialog_report_time_issue_understood))
                        .setNegativeButton("")
                        .setTitle(resources.getString(R.string.route_report_thank))
                        .setMessage(resources.getString(R.string.route_report_explain))
                        .setCancelable(true)
                        .setBackgroundColor(resources.getColor(R.color.light_gray))
                        .build()
                        .show(supportFragmentManager.beginTransaction(), "fragment_dialog_issue_reported")
                    // The flag is written after show, so every later success goes to the else
                    // branch.
                    appPreference.setReportDialogShown(true)
                } else {
                    showMessage(resources.getString(R.string.route_report_success), true)
                }
            }
            GarlaDexViewModel.ReportResult.TOO_MANY -> {
                showMessage(resources.getString(R.string.route_report_failed_too_many_request), false)
            }
            GarlaDexViewModel.ReportResult.OVER_TIME -> {
                showMessage(resources.getString(R.string.route_report_failed_over_time), false)
            }
            GarlaDexViewModel.ReportResult.FAILED -> {
                showMessage(resources.getString(R.string.route_report_failed), false)
            }
            else -> Unit
        }
    }

    /**
     * Returns the estimation data of the given path, or null when it is not available.
     */
    private fun getStopEstimationData(position: Int): LiveData<List<StopEstimation>>? {
        return try {
            ViewModelProvider(this)
                .get("StopsEstimationViewModel", StopsEstimationViewModel::class.java)
                .getEstimations()[position]
        } catch (e: java.lang.Exception) {
            null
        }
    }

    /**
     * Returns the repository's pending prompt, or null when none is waiting; callers use this to
     * decide whether to attach a prompt-showing snackbar callback.
     */
    private fun getSavedTrace(): AppPrompt? {
        return cache.getPendingPrompt()
    }

    /**
     * Called once at the end of onCreate. Each key matches a dialog built elsewhere in this
     * activity: the time-issue ConfirmDialog, AddFavoriteDialog, the app prompt dialog,
     * BusTraceDialog and the route-report dialog. Passing this as lifecycle owner ties each
     * listener to the activity lifecycle.
     */
    private fun registerDialogListeners() {
        val scheduleKey = "dialog_action_route_favorite"
        val manager = supportFragmentManager
        FragmentResults.listen(manager, "dialog_action_goto_info", this) {
            Tracker.logEvent("report_problem_action") {
                setSource(source)
                setAction(RouteActivityV2ReportProblem)
            }

            // Opens route info only when a route is loaded; the event is logged either way.
            route?.let { safeRoute ->
                openRouteInfo(safeRoute.routeKey)
            }
        }

        FragmentResults.listen(manager, "dialog_action_add_stop", this) {
            // Compared to true so that both a false and a null answer from isAdded are skipped.
            if (AddFavoriteDialog.isAdded(it) == true) {
                showSnackbar(getString(R.string.favorites_toast_added), true,
                    object : Snackbar.Callback() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            super.onDismissed(transientBottomBar, event)
                            getSavedTrace()?.let { appPromptConfig ->
                                showAppPrompt(appPromptConfig)
                                cache.markPromptShown()
                            }
                        }
                    })
            }
        }


        FragmentResults.listen(manager, "dialog_action_app_prompt", this) {
            // A tutorial gets a pixel value equal to the ads container height plus the counter
            // height plus the toast margin, e.g. 150 + 60 + 24 = 234. The trailing 1 matches the
            // requestCode that onActivityResult checks before refreshing after a migration.
            when (val result = AppPromptDialogResults.getAction(it)) {
                is AppPromptAction.Open -> result.open(this@RouteActivityV2)
                is AppPromptAction.Tutorial -> result.show(this@RouteActivityV2,
                    adsContainer.height + counterTextView.height + Dimens.getPixelSize(R.dimen.toast_bottom_margin, this@RouteActivityV2),
                    MigrationConfig(source, ScreenName.BusRouteV2, "bus_route_remote_tutorial", "bus_route_remote_data_error", "bus_route_remote_error"),
                    1
                )
                // A result with no recognisable action is ignored.
                null -> Unit
            }
        }
        // Saving routes to onTrackerSave, and cancelling routes to onTrackerCancel, which only
        // logs.
        FragmentResults.listenWithCancel(manager, "dialog_action_add_tracker", this, { onTrackerSave() }, { onTrackerCancel() })

        manager.setFragmentResultListener(scheduleKey, this, FragmentResultListener { _, result ->
            val key = result.getInt("routeKey")
            toggleFavorite(key)
        })
    }

    /**
     * Logs the action, then opens the route's info page from AppConfig in the in-app browser.
     */
    private fun openRouteInfo(routeKey: Int) {
        logAction(
            "bus_route_nearby_info_new",
            null,
            null
        )
        val url = AppConfig.getRouteInfoUrl(routeKey)
        BrowserActivity.start(this, url)
    }

    private fun showAppPrompt(promptAction: AppPrompt) {
        // Not cancelable, so the user must pick an action; the choice comes back through the
        // dialog_action_app_prompt listener.
        val appPrompt = AppPromptDialogBuilder("dialog_action_app_prompt")
            .setPrompt(promptAction)
            .setCancelable(false)
            .build()
        Dialogs.show(this, appPrompt, "app_prompt")
    }

    private fun logAction(screen: String?, key: String?, value: String?) {
        // TextUtils.isEmpty also returns true for null, so the !! on the next line is never
        // reached with a null screen.
        if (TextUtils.isEmpty(screen)) { return }
        Tracker.logEvent(screen!!, RouteActivityV2Action(this, key, value))
    }

    /**
     * Called from onResume and after a permission grant, so a new helper is built on each call;
     * the lifecycle owner lets the helper follow this activity, and onPause stops the direction
     * helper again.
     */
    private fun startLocationUpdates() {
        locationHelper = LocationHelperV2.builder(this, this, "route")
            .setAutoUpdate(true)
            .setLifecycleOwner(this)
            .build()
        directionHelper.start()
    }

    private fun onTrackerCancel() {
        logAction("bus_route_tracker", "action", "cancel")
    }

    /**
     * Attaches the prompt-showing callback only when a prompt is pending, so the snackbar is plain
     * otherwise; the save is logged in both cases.
     */
    private fun onTrackerSave() {
        if (getSavedTrace() != null) {
            showSnackbar(getString(R.string.bus_trace_success_text), true, snackbarCallback)
        } else {
            showSnackbar(getString(R.string.bus_trace_success_text), true, null)
        }
        logAction("bus_route_tracker", "action", "save")
    }

    /**
     * Sends nothing until the route is loaded with both key and name; note the argument order of
     * GarlaDexRating, with the route key between answer and stop, and the outcome goes to
     * handleReportResult.
     */
    private fun sendGarlaDex(questionId: Int, answerId: Int, pathId: Int, stopId: Int) {
        val routeKey = route?.routeKey
        val routeName = route?.routeName
        if (routeKey != null && routeName != null) {
            val rating = GarlaDexRating(questionId, answerId, routeKey, stopId, pathId)
            viewModel.submitRating(rating) { response ->
                handleReportResult(response)
            }
        }
    }

    /**
     * Finds the banner by tag; the first call puts a new one into the ads container, and later
     * calls from onResume and page changes reload the one already there.
     */
    private fun showAdsBanner() {
        val fragment = supportFragmentManager.findFragmentByTag("ads_banner_fragment") as? BannerFragment
        if (fragment == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    adsContainer.id,
                    BannerFragment.newInstance(false, placement = AdUnits.Placement.RouteInfo),
                    "ads_banner_fragment"
                )
                .commit()
        } else {
            fragment.reload()
        }
    }

    /**
     * Labels estimates loaded here with the new-estimation source.
     */
    override fun getEstimationSource(): EstimationSource {
        return EstimationSource.NewEstimation
    }

    /**
     * A stop tap opens the action dialog for that stop's path position and estimate.
     */
    override fun onStopClick(position: Int, estimation: StopEstimation) {
        showStopActionDialog(position, estimation)
    }

    /**
     * The dialog answers on dialog_action_add_stop, where a confirmed add shows the added
     * snackbar.
     */
    override fun showAddFavoriteDialog(stop: BusStop) {
        val dialog = AddFavoriteDialog.newInstance(stop, "dialog_action_add_stop")
        Dialogs.showIn(dialog, supportFragmentManager, "fragment_dialog_addfavorite")
    }

    fun logNearbyStop() {
        logAction(
            "bus_route_nearby_stop",
            null,
            null
        )
    }

    /**
     * Null until startLocationUpdates has run.
     */
    fun getLocationHelper(): LocationHelperV2? = locationHelper

    /**
     * Logs a save or cancel-save event, then reports the change. A pending prompt is tied to the
     * snackbar only when a favorite was added; removals and adds with no prompt use a plain
     * message.
     */
    fun onFavoriteChanged(added: Boolean) {
        val message = when {
            added -> {
                Tracker.logEvent("report_problem_action") {
                    setSource(source)
                    setAction(SaveActionConfigurer)
                }
                getString(R.string.route_toast_add_route_favorite_success)
            }
            else -> {
                Tracker.logEvent("report_problem_action") {
                    setSource(source)
                    setAction(CancelSaveActionConfigurer)
                }
                getString(R.string.route_toast_remove_route_favorite_success)
            }
        }
        if(added && getSavedTrace() != null) {
            showSnackbar(message, true, snackbarCallback)
        } else {
            showMessage(message, true)
        }
    }

    /**
     * Without a token the user is logged in first; the login callback refreshes the estimates and
     * then sends the rating, so the rating never goes out before the login step completes.
     */
    fun submitGarlaDex(questionId: Int, answerId: Int, pathId: Int, stopId: Int) {
        val account = AccountManager.getInstance(this)
        if (account.getToken(this) == null) {
            // Log in first, then send the report
            account.login(this) {
                stopsEstimationViewModel?.refresh()
                sendGarlaDex(questionId, answerId, pathId, stopId)
            }
        } else {
            sendGarlaDex(questionId, answerId, pathId, stopId)
        }
    }

    /**
     * Records the tapped stop and its path position before showing the dialog, whose options
     * buildStopActions produces for that stop.
     */
    override fun showStopActionDialog(schedulePosition: Int, estimation: StopEstimation) {
        selectedStop = estimation.stop
        selectedPosition = schedulePosition
        val dialog = StopActionDialog.newInstance(
            estimation.stop.stopName,
            buildStopActions(estimation.stop)
        )
        Dialogs.showIn(dialog, supportFragmentManager, "fragment_dialog_action")
    }

    /**
     * Only the chosen action item is logged here.
     */
    override fun onStopActionSelected(actionDialog: String, actionItem: String) {
        logAction(
            "bus_route_action",
            "action",
            actionItem
        )
    }

    /**
     * Builds one title per estimations entry from the path at the same index, or a blank title
     * when there is none. It also finds the tab whose pathId equals the launching stop's: for path
     * ids [10, 11] and stop.pathId 11 the index becomes 1 and the pager opens on the second tab;
     * with no stop it stays -1 and the first tab is kept.
     */
    @VisibleForTesting
    fun setupPager(vm: EstimationViewModel, r: BusRoute?) {
        tabLayout.visibility = View.VISIBLE
        val titles = mutableListOf<String>()
        var index = -1
        vm.getEstimations().forEachIndexed { i, _ ->
            val title = r?.pathList?.get(i)?.pathName
            titles.add(title ?: "")
            stop?.let {
                r?.pathList?.get(i)?.pathId.let { id ->
                    if (id == it.pathId) {
                        index = i
                    }
                }
            }
        }
        // The adapter gets the same stop, so the matching path's tab is built with
        // StopListFragment.forStop.
        viewPager.adapter = StopsViewPagerAdapter(
            supportFragmentManager,
            r?.pathList,
            stop,
            titles,
            this
        )
        viewPager.adapter?.notifyDataSetChanged()
        if (index != -1) {
            viewPager.currentItem = index
        }
        // Each call adds another listener; a page change reloads the banner and logs the new
        // position as text.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showAdsBanner()
                logAction(
                    "bus_route_path_select",
                    "action",
                    position.toString()
                )
            }
        })
    }

    /**
     * The trace dialog answers on dialog_action_add_tracker, which registerDialogListeners routes
     * to save or cancel handling.
     */
    override fun onTrackBus(name: String, busIdList: List<String>) {
        Dialogs.show(this, BusTraceDialog.newInstance(name, busIdList, "dialog_action_add_tracker"), "fragment_dialog_bus_trace")
        logAction(
            "bus_route_trackbus",
            null,
            null
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A forced refresh happens only for request 1 returning OK with data that
        // MigrationActivity reports as migrated.
        if (requestCode == 1 && resultCode == RESULT_OK && MigrationActivity.isMigrated(data)) {
            stopsEstimationViewModel?.refresh(true)
        }
    }

    override fun onLocationError(e: Exception) {}

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling; if a leave prompt is available, its fields open
        // the promotion screen.
        AppPromptRepository.getInstance().getLeavePrompt()?.let { promptLog ->
            PromoteActivity.start(this, promptLog.promptId, promptLog.title, promptLog.message, promptLog.imageUrl, promptLog.linkUrl)
        }
    }

    /**
     * Views are found before the route observer is attached, because that observer fills them in.
     * The route key comes from routeKey, or from the stop extra when routeKey is missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_v2)
        ActionBars.setTitle(this, R.string.route_title)
        val themeSet = AppSettings(this)
        supportActionBar?.let {
            Themes.applyToActionBar(it, this, themeSet)
        }

        tabLayout = findViewById(R.id.tabs)
        Themes.applyToTabs(tabLayout, themeSet)
        tabLayout.setTabsFillWidth(true)
        var rKey = intent.getIntExtra("routeKey", -1)
        // getRouteIntent sets routeKey, but getStopIntent sets only stop, so rKey is -1 and the
        // stop's routeKey is used; the !! needs that stop extra to be present.
        if (rKey == -1) {
            stop = intent.getParcelableExtra("stop")
            rKey = stop!!.routeKey
        }
        // find view by id
        viewPager = findViewById(R.id.view_pager)
        counterTextView = findViewById(R.id.text_counter)
        emptyView = findViewById(R.id.empty_view)
        progressBar = findViewById(R.id.progress_bar)
        adsContainer = findViewById(R.id.vg_ads_container)
        tabLayout.setupWithViewPager(viewPager)
        counterTextView.setBackgroundColor(themeSet.getThemeColor())
        lifecycle.addObserver(counterTextView)
        setActionOptions(false, true, false, true)

        progressBar.visibility = View.VISIBLE

        // RouteViewModel is keyed by rKey through its factory, and its route result drives the
        // rest of the screen setup.
        ViewModelProvider(this,
                RouteViewModelFactory(
                    rKey,
                    RouteRepository.getInstance(),
                    AppConfig.getCity()
                )
            )
            .get(RouteViewModel::class.java)
            .getRoute()
            .observe(this, Observer { busRouteResult ->
                route = busRouteResult.data
                supportActionBar?.title = busRouteResult.data?.routeName
                // A null or empty path list means there is nothing to page through:
                // FileNotFoundException is shown as route not found, and any other error as a
                // network failure. Both hide the progress bar and stop and hide the counter.
                if (busRouteResult.data?.pathList == null || busRouteResult.data?.pathList!!.isEmpty()) {
                    // show empty view
                    if (busRouteResult.error is FileNotFoundException) {
                        emptyView.newBuilder()
                            .setImage(R.drawable.dialog_mascot_no_network)
                            .setTitle(getString(R.string.error_route_not_found_tile))
                            .setDescription(getString(R.string.error_route_not_found_description))
                            .hideButton()
                            .show()
                        ActionBars.setTitle(this, R.string.error_route_not_found_tile)
                    } else {
                        emptyView.newBuilder()
                            .setImage(R.drawable.dialog_mascot_fail)
                            .setTitle(getString(R.string.error_no_internet_title))
                            .setDescription(getString(R.string.error_no_internet_description))
                            .hideButton()
                            .show()
                        ActionBars.setTitle(this, R.string.error_no_internet_actionbar_title)
                    }
                    progressBar.visibility = View.GONE
                    counterTextView.stop()
                    counterTextView.visibility = View.GONE
                } else {
                    // Uses the same key as getStopEstimationData, so the adapter's fragments bind
                    // to this instance; the factory only matters the first time the key is
                    // requested.
                    stopsEstimationViewModel = ViewModelProvider(
                        this,
                        StopsEstimationViewModelFactory(
                            busRouteResult.data,
                            AppSettings(this).getStopDisplayMode(),
                            EstimationRepository(),
                            directionHelper,
                            AppConfig.getCity()
                        )
                    ).get(
                        "StopsEstimationViewModel",
                        StopsEstimationViewModel::class.java
                    )
                    progressBar.visibility = View.GONE
                    // The counter timestamp is reset now and on every update event from the model.
                    counterTextView.setUpdatedTime(System.currentTimeMillis())
                    stopsEstimationViewModel?.let { model ->
                        setupPager(model, busRouteResult.data)
                        lifecycle.addObserver(model)
                        model.getUpdateEvent().observe(this, Observer {
                            counterTextView.setUpdatedTime(System.currentTimeMillis())
                        })
                        model.getDirectionResult().observe(this, Observer {
                            handleDirectionResult(it)
                        })
                        // The menu may still be null here; onPrepareOptionsMenu applies the
                        // current value once the menu exists.
                        model.isFavorite.observe(this, Observer {
                            updateFavoriteTitle(it, menu)
                        })
                        model.getError().observe(this, Observer {
                            Dialogs.showError(this, it)
                        })
                    }
                }
            })
        // A granted permission comes back through onPermissionRequestResult, which starts location
        // updates for request code 0.
        if (!LocationHelperV2.hasPermission(this))
            requestLocationPermission(true)

        showAdsBanner()
        // Must run in onCreate so result listeners exist before any dialog can answer.
        registerDialogListeners()
    }

    /**
     * The feature flag picks the plain menu or the one with report items. The direction item is
     * hidden in release builds. The tooltip is posted to run after this callback returns, when the
     * report item's view can be looked up.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        if (!FeatureConfig.isGarlaDexEnabled()) {
            inflater.inflate(R.menu.route_v2, menu)
        } else {
            inflater.inflate(R.menu.route_v2_route_report, menu)

            menu.findItem(R.id.menu_route_direction).isVisible = BuildInfo.getEnvironment() != BuildEnvironment.Release

            Handler().post {
                val anchorView = findViewById<View>(R.id.menu_route_report)
                Tooltips.show(
                    this,
                    anchor = anchorView,
                    type = Tooltips.Type.ROUTE_REPORT
                )
            }
        }

        // Stored so that later isFavorite changes can retitle the favorite item.
        this.menu = menu
        return super.onCreateOptionsMenu(menu)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        // Logs only when the support action bar's overflow menu opens.
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR) {
            Tracker.logEvent("report_problem_action") {
                setSource(source)
                setAction(ReportProblemActionConfigurer)
            }
        }
        return super.onMenuOpened(featureId, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // Every action is skipped until the route has loaded, and super is called either way.
        route?.let {
            when (itemId) {
                R.id.menu_route_direction -> {
                    when {
                        LocationHelperV2.hasPermission(this) -> {
                            // Needs a last known location; the current tab's pathId goes to
                            // detectDirection, and the answer comes back through the
                            // getDirectionResult observer into handleDirectionResult.
                            locationHelper?.getLastLocation()?.let { location ->
                                stopsEstimationViewModel?.detectDirection(LatLng(location.latitude, location.longitude),
                                    it.routeKey, it.pathList[viewPager.currentItem].pathId)
                            }
                        }
                        else -> Toasts.showText(this, "No Location Permission")
                    }
                }
                R.id.menu_route_favorite -> toggleFavorite(it.routeKey)
                R.id.menu_route_info -> openRouteInfo(it.routeKey)
                R.id.menu_route_map -> openRouteMap(it.routeKey)
                R.id.menu_route_report -> {
                    // Holds the pathId of the visible tab, or of the first path if that index is
                    // missing; with an empty path list it is null and no dialog opens.
                    val stopId =
                        (it.pathList.getOrNull(viewPager.currentItem) ?: it.pathList.getOrNull(0))?.pathId
                    if (stopId != null) {
                        showGarlaDexDialog(it.routeKey, stopId)
                    }
                }
                R.id.menu_route_report_issue -> {
                    Tracker.logEvent("report_problem_action") {
                        setSource(source)
                        setAction(ReportProblemActionConfigurer2)
                    }
                    // The confirm button answers on dialog_action_goto_info, whose listener opens
                    // the route info page.
                    Dialogs.showIn(ConfirmDialog
                        .Builder("dialog_action_goto_info")
                        .setTitle(getString(R.string.route_dialog_report_time_issue_title))
                        .setMessage(getString(R.string.route_dialog_report_time_issue_message))
                        .setPositiveButton(getString(R.string.route_dialog_report_time_issue_continue))
                        .setNegativeButton(getString(R.string.route_dialog_report_time_issue_understood))
                        .build(),
                        supportFragmentManager,
                        "timeIssue")
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Stopped before super so direction sensing ends whenever the screen leaves the
        // foreground; onResume restarts it through startLocationUpdates.
        directionHelper.stop()
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Reapplies the favorite title each time the menu is prepared, covering changes made while
        // the menu was null.
        stopsEstimationViewModel?.isFavorite?.value?.let {
            updateFavoriteTitle(it, menu)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so updates restart after returning from settings or another
        // screen.
        if (LocationHelperV2.hasPermission(this)) {
            startLocationUpdates()
        }
        Tracker.logScreen(ScreenName.BusRouteV2) {
            setSource(source)
        }
        showAdsBanner()
    }

    override fun onPermissionRequestResult(requestCode: Int) {
        super.onPermissionRequestResult(requestCode)
        // Only request code 0 starts location updates.
        if (requestCode == 0) {
            startLocationUpdates()
        }
    }

    override fun onLocationChanged(location: Location?) {
        // Null locations are ignored; the fix is pushed to every page fragment the adapter has
        // recorded, and positions with no recorded fragment are skipped.
        location ?: return
        val pagerAdapter = viewPager.adapter as? StopsViewPagerAdapter
        pagerAdapter?.let { adapter ->
            for (index in 0 until adapter.count) {
                (adapter.getFragment(index) as? StopListFragment)?.apply {
                    updateLocation(location)
                }
            }
        }
    }

    /**
     * Error results become toasts; every other result is passed on to be drawn as an image.
     */
    private fun handleDirectionResult(result: DirectionHelper.Result) {
        when (result) {
            DirectionHelper.Result.NO_SENSOR -> {
                Toasts.show(this, R.string.direction_helper_error_no_sensor)
            }
            DirectionHelper.Result.UNKNOWN_SIDE -> {
                Toasts.show(this, R.string.direction_helper_unknown_side)
            }
            DirectionHelper.Result.NO_STOP -> {
                Toasts.show(this, R.string.direction_helper_no_stop_around)
            }
            DirectionHelper.Result.EXCEPTION -> {
                Toasts.show(this, R.string.direction_helper_exception)
            }
            else -> {
                drawDirectionImage(result)
            }
        }
    }

    /**
     * Maps the result to an illustration, or returns for anything else. The bitmap is redrawn
     * through a BitmapShader as a rounded rectangle with 80px corner radii onto a new bitmap of
     * the same size. Path names are then written in black 30px text: for a 400×320 image, the
     * lower label starts at (210, 280) and the upper one at (60, about 106.7).
     */
    private fun drawDirectionImage(direction: DirectionHelper.Result) {
        val res = when (direction) {
            DirectionHelper.Result.ONE_STOP_STAY -> { R.drawable.direction_one_stop_stay }
            DirectionHelper.Result.ONE_STOP_CROSS -> { R.drawable.direction_one_stop_cross }
            DirectionHelper.Result.SAME_STOPS_STAY -> { R.drawable.direction_two_same_stops_stay }
            DirectionHelper.Result.SAME_STOPS_CROSS -> { R.drawable.direction_two_same_stops_cross }
            DirectionHelper.Result.DIFF_STOPS_STAY -> { R.drawable.direction_two_diff_stops_stay }
            DirectionHelper.Result.DIFF_STOPS_CROSS -> { R.drawable.direction_two_diff_stops_cross }
            else -> return
        }
        val routeInfo = route ?: return
        MaterialAlertDialogBuilder(this).apply {
            val layout = ImageView(this@RouteActivityV2)
            layout.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setView(layout)
            // The cast requires each direction drawable to be a bitmap drawable so its pixels can
            // feed the shader.
            val drawable = ContextCompat.getDrawable(this@RouteActivityV2, res) as BitmapDrawable
            val directionBitmap = drawable.bitmap
            val rBitmap = Bitmap.createBitmap(
                    directionBitmap.width, directionBitmap.height,
                    directionBitmap.config
            )
            val canvas = Canvas(rBitmap)
            val paint = Paint()
            paint.isAntiAlias = true
            paint.shader = BitmapShader(
                    directionBitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP
            )
            val rect = RectF(
                    0f, 0f, directionBitmap.width.toFloat(),
                    directionBitmap.height.toFloat()
            )
            // Only the rounded area is painted, so the corners of the new bitmap keep the blank
            // pixels it was created with.
            canvas.drawRoundRect(rect, 80f, 80f, paint)
            val font = Paint()
            font.color = Color.BLACK
            font.textSize = 30f
            val path = routeInfo.pathList
            // A one-stop result labels only the current tab, low for stay and high for cross.
            // Same-stops results put the current path low, and diff-stops results put it high,
            // with the other path in the remaining spot.
            when (direction) {
                DirectionHelper.Result.ONE_STOP_STAY -> {
                    canvas.drawText(
                            path[viewPager.currentItem].pathName,
                            (directionBitmap.width.toFloat() / 2) + 10,
                            directionBitmap.height.toFloat() * 7 / 8, font
                    )
                }
                DirectionHelper.Result.ONE_STOP_CROSS -> {
                    canvas.drawText(
                            path[viewPager.currentItem].pathName,
                            (directionBitmap.width.toFloat() / 8) + 10,
                            directionBitmap.height.toFloat() / 3, font
                    )
                }
                DirectionHelper.Result.SAME_STOPS_STAY, DirectionHelper.Result.SAME_STOPS_CROSS -> {
                    canvas.drawText(
                            path[viewPager.currentItem].pathName,
                            (directionBitmap.width.toFloat() / 2) + 10,
                            directionBitmap.height.toFloat() * 7 / 8, font
                    )
                    canvas.drawText(
                            path[1 - viewPager.currentItem].pathName,
                            (directionBitmap.width.toFloat() / 8) + 10,
                            directionBitmap.height.toFloat() / 3, font
                    )
                }
                DirectionHelper.Result.DIFF_STOPS_STAY, DirectionHelper.Result.DIFF_STOPS_CROSS -> {
                    canvas.drawText(
                            path[1 - viewPager.currentItem].pathName,
                            (directionBitmap.width.toFloat() / 2) + 10,
                            directionBitmap.height.toFloat() * 7 / 8, font
                    )
                    canvas.drawText(
                            path[viewPager.currentItem].pathName,
                            (directionBitmap.width.toFloat() / 8) + 10,
                            directionBitmap.height.toFloat() / 3, font
                    )
                }
                else -> return
            }
            layout.setImageBitmap(rBitmap)
            show()
        }
    }

    /**
     * Callers pass a route key. A Success result carries the new state as a Boolean for
     * onFavoriteChanged, and an Error opens the error dialog; nothing happens before the
     * estimation model exists.
     */
    private fun toggleFavorite(staticStopID: Int) {
        stopsEstimationViewModel?.toggleFavorite(staticStopID) { result ->
            when (result) {
                is ApiResult.Success -> { onFavoriteChanged(result.data as Boolean) }
                is ApiResult.Error -> { Dialogs.showError(this, result) }
            }
        }
    }

    /**
     * Does nothing when the menu or the favorite item is missing, as with the plain menu;
     * otherwise the title offers removal when added is true and adding when it is false.
     */
    private fun updateFavoriteTitle(added: Boolean, menu: Menu?) {
        menu?.let {
            when(val item = menu.findItem(R.id.menu_route_favorite)) {
                null -> {/*Doing nothing*/}
                else ->
                    item.title = when {
                        added -> getString(R.string.route_menu_favorite_remove)
                        else -> getString(R.string.route_menu_favorite_add)
                    }
            }
        }

    }

    companion object {
        private val TAG: String = RouteActivityV2::class.java.name

        /**
         * Also puts routeName, but onCreate reads only routeKey and takes the title from the
         * loaded route.
         */
        fun getRouteIntent(context: Context, routeKey: Int, routeName: String): Intent {
            val intent = Intent(context, RouteActivityV2::class.java)
            intent.putExtra("routeKey", routeKey)
            intent.putExtra("routeName", routeName)
            return intent
        }
        @JvmStatic
        fun getStopIntent(context: Context, stop: BusStop): Intent {
            val intent = Intent(context, RouteActivityV2::class.java)
            intent.putExtra("stop", stop)
            return intent
        }
        fun start(context: Context, routeKey: Int, routeName: String) {
            context.startActivity(getRouteIntent(context, routeKey, routeName))
        }
        fun startForRoute(context: Context, route: BusRoute) {
            start(context, route.routeKey, route.routeName)
        }
        @JvmStatic
        fun startForStop(context: Context, stop: BusStop) {
            context.startActivity(getStopIntent(context, stop))
        }
    }

    /**
     * Tracks the fragments it hands out by position so the activity can reach them for location
     * updates and the selected stop. It holds the activity through a weak reference to avoid
     * keeping it alive.
     */
    private class StopsViewPagerAdapter internal constructor(
        fm: FragmentManager,
        private val paths: List<BusPath>?,
        private val stop: BusStop?,
        titles: List<String>,
        ref: RouteActivityV2
    ) : TitledPagerAdapter(titles, fm) {

        private val fragments = SparseArray<Fragment>()
        private val activityRef = WeakReference(ref)

        /**
         * The path's pathId decides the fragment type; when paths is null the id is -1, so the
         * stop-focused variant is never picked.
         */
        override fun createFragment(position: Int): Fragment {
            val path = paths?.get(position)
            val pathId = path?.pathId ?: -1
            val fragment = if (stop != null && pathId == stop.pathId) {
                StopListFragment.forStop(stop)
            } else {
                StopListFragment.newInstance()
            }
            fragments.put(position, fragment)
            return fragment
        }

        /**
         * Tab bar height minus the status bar height, e.g. 144 - 72 = 72 pixels.
         */
        override fun getHeaderHeight(): Int {
            return ResourceHelper.getDimensionPixelSize(R.dimen.tab_bar_height) -
                Dimens.getStatusBarHeight(ContextHolder.getContext())
        }

        /**
         * Null for positions the adapter has not yet created or instantiated.
         */
        fun getFragment(position: Int): Fragment? {
            return fragments[position]
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Records the fragment super returns, replacing any entry createFragment stored for
            // this position, so getFragment refers to the page actually placed.
            val fragment = super.instantiateItem(container, position) as Fragment
            fragments.put(position, fragment)
            // Binding is skipped when the activity is gone or no estimation data exists for this
            // position; otherwise it runs each time the page is instantiated.
            activityRef.get()?.let { activity ->
                activity.getStopEstimationData(position)?.let { liveData ->
                    (fragment as? StopListFragment)?.apply {
                        bindEstimations(liveData)
                    }
                }
            }
            return fragment
        }
    }
}

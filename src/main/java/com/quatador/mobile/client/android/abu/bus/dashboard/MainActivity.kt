/*
 * Builds the dashboard in Compose from view-model flows and LiveData, and turns each click into a
 * tracking call followed by a navigator call. onCreate starts the news, promotion, region-check
 * and upload work. Intents go to DeepLinkRouter only on a fresh start and on each new intent. The
 * public open and show methods open favorites, settings, web pages and dialogs on request. Every
 * dialog is shown through the view model's showDialog and rendered from its dialogFlow.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import android.net.Uri
import android.os.Bundle
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import app.base.BaseActivity
import app.bus.dashboard.HomeItem
import app.bus.dashboard.MenuEntry
import app.bus.dashboard.MessageKind
import app.bus.dashboard.Prompt
import app.bus.dashboard.Section
import app.dashboard.DashboardViewModel
import app.dashboard.HomeTracker
import app.dashboard.Navigator
import app.dashboard.dialogs.DashboardDialogs
import app.dashboard2.DashboardUIController
import app.news.BreakingNewsItem
import app.settings.AppEnvironment
import app.settings.DeepLinkRouter
import app.settings.SettingsHelper
import app.upgrade.ForceUpgradeInfo
import ads.AdConfig
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.core.account.AccountReceiver
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramActivity
import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion
import dashboard.ui.DashboardScreen
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import org.koin.android.ext.android.inject
import org.koin.android.scope.AndroidScopeComponent
import org.koin.androidx.scope.activityScope
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope

/**
 * The dashboard: breaking news, the icon wall, promotions and the main panel. Incoming intents
 * (launcher, deep links, notifications) go through DeepLinkRouter once the screen is up.
 */
open class MainActivity : BaseActivity(), AndroidScopeComponent {

    /**
     * The Koin scope of this screen; the app module declares the navigator, tracker, account
     * manager and settings for SplashActivity's scope, and the view model module the view model.
     */
    override val scope: Scope by activityScope()

    /**
     * These are resolved lazily from the activity scope, so the first use resolves them, not
     * construction.
     */
    private val navigator: Navigator by inject()
    private val tracker: HomeTracker by inject()
    /**
     * Passing the application context as the parameter means the resolved objects get that context
     * rather than this activity.
     */
    private val accountManager: AccountManager2 by inject { parametersOf(applicationContext) }
    private val settingsHelper: SettingsHelper by inject { parametersOf(applicationContext) }

    /**
     * The parameters are used only when the view model is first created; if the ViewModelStore
     * already holds one, as after a rotation, they are ignored.
     */
    private val viewModel: DashboardViewModel by viewModel {
        parametersOf(
            NEWS_LIST_ID,
            HL_NEWS_LIST_ID,
            accountManager,
            DashboardUIController(settingsHelper, true, AppEnvironment.region),
        )
    }

    /**
     * Reading the banner config here goes through the view model, so this call also creates the
     * view model if it does not exist yet.
     */
    override fun createBannerConfig(): AdConfig? = viewModel.getBannerConfig()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(AccountReceiver(this))
        setContent { DashboardContent() }
        tracker.trackHomeScreenView()
        viewModel.fetchNews(NEWS_COUNT, NEWS_COUNT)
        viewModel.fetchPromotion()
        viewModel.checkIfRegionIsAllowed()
        viewModel.uploadLocalIfUserLogin(this)
        // After a configuration change or a process restore the saved state is non-null, so the
        // launching intent is not routed again and the promotion pop-up is not shown twice.
        if (savedInstanceState == null) {
            DeepLinkRouter.route(intent, this)
            showPromotion(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent. showPromotion is not called here, so
        // only the launching intent can bring up a promotion pop-up.
        setIntent(intent)
        DeepLinkRouter.route(intent, this)
    }

    override fun onDestroy() {
        // The same release also runs whenever a dashboard dialog asks to be dismissed.
        viewModel.releaseResources()
        super.onDestroy()
    }

    @androidx.compose.runtime.Composable
    private fun DashboardContent() {
        // Any new value from these sources recomposes DashboardContent. The flow names differ from
        // the parameters they feed: promotionCardFlow feeds toolbarItems, regionFlow feeds
        // menuState, and accountPromptFlow feeds icons.
        val toolbarItems by viewModel.promotionCardFlow.collectAsState()
        val menuState by viewModel.regionFlow.collectAsState()
        val icons by viewModel.accountPromptFlow.collectAsState()
        val promotions by viewModel.promotionFlow.collectAsState()
        // LiveData may hold no value yet. News defaults to an empty list so the breaking-news
        // strip renders empty, while account can still be null.
        val news by viewModel.newsData.observeAsState(emptyList())
        val account by viewModel.accountState.observeAsState()
        val prompt by viewModel.dialogFlow.collectAsState()
        // The main panel shows every Section constant in declaration order, and the banner config
        // is read again on every recomposition.
        DashboardScreen(
            busBannerConfig = viewModel.getBannerConfig(),
            showBusBanner = true,
            toolbarItems = toolbarItems,
            menuState = menuState,
            breakingItems = news.toImmutableList(),
            icons = icons,
            account = account,
            promotions = promotions,
            mainPanelItem = Section.values().toList().toImmutableList(),
            onToolbarItemClicked = ::onToolbarItemClicked,
            onMenuItemClicked = ::onMenuItemClicked,
            onBreakingNewsClicked = ::onBreakingNewsClicked,
            onIconWallActionClicked = ::onIconWallActionClicked,
            onPromotionItemClicked = ::onPromotionClicked,
            onPanelItemClicked = ::onPanelItemClicked,
        )
        // In the region-block dialog, the positive button closes the dashboard and the negative
        // one opens the info URL with an empty title. The notification and promotion callbacks do
        // nothing here.
        DashboardDialogs(
            prompt = prompt,
            onRegionBlockPositiveClicked = { finish() },
            onRegionBlockNegativeClicked = { infoUrl -> navigator.openBrowser(this, "", infoUrl, true) },
            onNotificationAppear = {},
            onNotificationPositiveClicked = {},
            onPromotionClicked = {},
            requestDismissDialog = { viewModel.releaseResources() },
        )
    }

    private fun onToolbarItemClicked(kind: MessageKind) {
        // The enum constant's name is the tracked label, for example "Message" or "Account", so
        // renaming a constant changes the reported value.
        tracker.trackHomeClick(kind.name)
        when (kind) {
            MessageKind.Message -> navigator.openBreakingNews(this)
            MessageKind.Account -> navigator.openSettings(this)
        }
    }

    /**
     * Menu items are passed to the same handlers as direct icon-wall and promotion clicks, so
     * tracking happens there once; NoPromotion does nothing.
     */
    private fun onMenuItemClicked(item: HomeItem) {
        when (item) {
            is HomeItem.IconWall -> onIconWallActionClicked(item.item)
            is HomeItem.Promotion -> onPromotionClicked(item.dashboardPromotion)
            HomeItem.NoPromotion -> Unit
        }
    }

    private fun onBreakingNewsClicked(item: BreakingNewsItem) {
        // The title is used both as the tracking label and as the browser title.
        tracker.trackEvent("breaking_news_click", item.title)
        navigator.openBrowser(this, item.title, item.url, true)
    }

    private fun onPromotionClicked(promotion: DashboardPromotion) {
        tracker.trackHomeClick("promotion")
        // Every promotion click is tracked, but only a Normal promotion with a non-empty URL opens
        // the browser; other kinds only record the click.
        if (promotion is DashboardPromotion.Normal && promotion.url.isNotEmpty()) {
            navigator.openBrowser(this, promotion.title, promotion.url, true)
        }
    }

    private fun onPanelItemClicked(section: Section) {
        // This tracks the section's key string, not its enum name as the toolbar handler does.
        // ObneNex is the section that opens favorites.
        tracker.trackHomeClick(section.key.key)
        when (section) {
            Section.RouteSearch -> navigator.openRouteSearch(this)
            Section.Nearby -> navigator.openNearby(this)
            Section.Direction -> navigator.openDirections(this)
            Section.ObneNex -> navigator.openFavorites(this)
        }
    }

    private fun onIconWallActionClicked(entry: MenuEntry) {
        // The label is the runtime class's simple name, not a key, so renaming or restructuring
        // MenuEntry changes the tracked values.
        tracker.trackHomeClick(entry.javaClass.simpleName)
        when (entry) {
            MenuEntry.FirstWidget -> navigator.openTrainSchedule(this)
            MenuEntry.SecondWidget -> navigator.openHighSpeedRail(this)
            MenuEntry.ThirdWidget -> navigator.openBike(this)
            MenuEntry.FourthWidget -> navigator.openTrip(this)
            MenuEntry.FifthWidget -> navigator.openTracker(this)
            MenuEntry.SixthWidget -> navigator.openMelmeNia(this)
            MenuEntry.SeventhWidget -> navigator.openSettings(this)
            MenuEntry.TaipeiWidget -> navigator.openMetro(this)
            MenuEntry.TaichungWidget -> navigator.openRouteSearch(this)
        }
    }

    fun openFavorites() {
        startActivity(FavoritesActivity.newIntent(this))
    }

    /**
     * The group id and page index reach FavoritesActivity only through its factory intents.
     */
    fun openFavoriteStop(groupId: Int) {
        startActivity(FavoritesActivity.newIntentForGroupId(this, groupId))
    }

    fun openFavoriteRoute(pageIndex: Int) {
        startActivity(FavoritesActivity.newIntentForPageIndex(this, pageIndex))
    }

    fun showFavoriteSelector() {
        openFavorites()
    }

    fun openSettingsOrPrompt() {
        navigator.openSettings(this)
    }

    fun openWebUrl(uri: Uri) {
        navigator.openBrowser(this, "", uri.toString(), true)
    }

    fun openPlantProgram(uri: Uri?) {
        startActivity(LoyaltyPlantProgramActivity.createIntent(this, uri))
    }

    fun onPushNotification(extras: Bundle) {
        // A missing "title" or "body" extra reaches the notification prompt as null.
        viewModel.showDialog(Prompt.Notification(extras.getString("title"), extras.getString("body")))
    }

    fun displayNotificationPage(extras: Bundle, url: String) {
        // A missing title becomes an empty string; the URL is opened as given.
        BrowserActivity.openCustomTitle(this, extras.getString("title") ?: "", url)
    }

    private fun showPromotion(intent: Intent) {
        // When the view model resolves no promotion from the intent, nothing is shown. Otherwise
        // markDashboardShown runs when the pop-up appears, not when it is queued.
        val promotion = viewModel.resolve(intent) ?: return
        viewModel.showDialog(
            Prompt.Action.OfPopUp(promotion.popUp, onAppear = { promotion.appPromotion.markDashboardShown() })
        )
    }

    fun showPromoDialog(info: ForceUpgradeInfo, onPositive: () -> Unit, onNegative: () -> Unit) {
        // Prompt.ForceUpgrade takes the negative callback before the positive one, the reverse of
        // this method's parameter order.
        viewModel.showDialog(Prompt.ForceUpgrade(info, onNegative, onPositive))
    }

    private companion object {
        /**
         * Both list ids go to the view model, and fetchNews receives NEWS_COUNT, 15, for both of
         * its arguments.
         */
        const val NEWS_LIST_ID = "bus_breaking_news"
        const val HL_NEWS_LIST_ID = "hl_breaking_news"
        const val NEWS_COUNT = 15
    }
}

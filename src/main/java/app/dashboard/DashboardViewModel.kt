package app.dashboard

import app.account.ReloginFlow
import app.account.ValidateAccountUseCase
import app.account.validateAccount
import ads.AdConfig
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.collections.ItemList
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.model.BreakingNews
import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion
import com.quatador.mobile.client.android.abu.bus.model.HLBreakingNews
import com.quatador.mobile.platform.phoenix.core.Account2
import app.dashboard2.DashboardUIController
import app.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.news.BreakingNewsItem
import app.bus.dashboard.MenuEntry
import app.bus.dashboard.MenuState
import app.bus.dashboard.MessageKind
import app.bus.dashboard.Prompt
import app.bus.api.BusPreferenceClient.UploadResult
import dashboard.AccountPromotionSource
import dashboard.DashboardFetchPromotionUseCase
import dashboard.PromotionSelector
import dashboard.PromotionSelector.CurrentPromotion
import app.util3.isAuthFailure
import app.util3.launchSafely as launchTask

/**
 * ViewModel responsible for dashboard UI state, news loading,
 * promotions, and account validation.
 */
class DashboardViewModel(
    private val listIdOfIntegratedBreakingNews: String,
    private val hlListIdOfIntegratedBreakingNews: String,
    accountHelper: AccountManager2,
    private val uiController: DashboardUIController,
    private val accountUseCase: AccountPromotionSource = AccountPromotionSource(accountHelper),
    private val validateAccountUseCase: ValidateAccountUseCase = ValidateAccountUseCase(),
    private val promotionUseCase: PromotionSelector = PromotionSelector(),
    private val fetchPromotionUseCase: DashboardFetchPromotionUseCase = DashboardFetchPromotionUseCase(),
    private val repo: DashboardRepository = DashboardRepository()
) : ViewModel(), ReloginFlow {

    /**
     * Internal dispatcher used for all background work.
     */
    private val dispatcher: CoroutineDispatcher = AppDispatchers.background()

    /**
     * LiveData that stores the latest breaking news list.
     */
    private val newsLiveData = MutableLiveData<List<BreakingNewsItem>>()

    /**
     * Public read-only LiveData for UI observation.
     */
    val newsData: LiveData<List<BreakingNewsItem>> = newsLiveData

    /**
     * LiveData holding the result of uploading local data.
     */
    private val regionLiveData = MutableLiveData<UploadResult>()
    val regionData: LiveData<UploadResult> = regionLiveData

    /**
     * Stream exposing message items for UI components.
     */
    val promotionCardFlow: StateFlow<ItemList<MessageKind>>

    /**
     * Stream exposing menu state.
     */
    val regionFlow: StateFlow<MenuState>

    /**
     * Stream exposing menu entries for UI components.
     */
    val accountPromptFlow: StateFlow<ItemList<MenuEntry>>

    /**
     * Stream exposing dashboard promotion items.
     */
    val promotionFlow: StateFlow<ItemList<DashboardPromotion>?>

    /**
     * LiveData exposing the currently logged in account.
     */
    val accountState: LiveData<Account2>

    /**
     * LiveData exposing account validation state.
     */
    fun getValidateAccountState(): LiveData<ValidateAccountUseCase.ValidationState?> {
        return validateAccountUseCase.state   // Expose validation state publicly.
    }

    /**
     * Returns banner configuration if the feature is enabled.
     */
    fun getBannerConfig(): AdConfig? =
        when {
            // With the feature off, callers get null and no banner configuration.
            uiController.isFeatureEnabled -> AdConfig(AdConfig.Theme.Default, false)
            else -> null
        }

    /**
     * Stream exposing dialog prompts emitted to the UI.
     */
    val dialogFlow: StateFlow<Prompt?>

    fun resolve(intent: Intent): CurrentPromotion? = promotionUseCase.resolve(intent)

    init {
        // Runs once per ViewModel instance, before the streams are built.
        uiController.registerListeners()

        val vmScope = viewModelScope

        // Each stream starts from the controller's initial value, so collectors get a value before
        // the upstream emits.
        promotionCardFlow = uiController.menuFlow.stateIn(
            vmScope,
            SharingStarted.WhileSubscribed(),
            uiController.currentMenuItems()
        )

        regionFlow = uiController.menuState.stateIn(
            vmScope,
            SharingStarted.WhileSubscribed(),
            uiController.currentMenuState()
        )

        accountPromptFlow = uiController.widgetsFlow.stateIn(
            vmScope,
            SharingStarted.WhileSubscribed(),
            uiController.currentWidgets()
        )

        // Promotions start from promotionItems(null), before any fetched promotions exist.
        promotionFlow = uiController.promotionsFlow.stateIn(
            vmScope,
            SharingStarted.WhileSubscribed(),
            uiController.currentPromotions(null)
        )

        accountState = accountUseCase.promotionLiveData
        dialogFlow = uiController.dialogFlow()
    }

    /**
     * Fetches breaking news data from repository and updates LiveData once complete.
     */
    fun fetchNews(first: Int, second: Int) {
        // Only the latest request may publish. Without this, a slower earlier fetch could
        // overwrite newer results.
        fetchJob?.cancel()

        // The handler and fetchJob are declared below the init block, so they are initialized only
        // after it runs. Calling fetchNews from init would see them still null. A cancelled
        // earlier fetch does not reach the handler, because CancellationException is ignored
        // there, so only real failures clear the list.
        fetchJob = viewModelScope.launch(exceptionHandler) {

            val result = withContext(dispatcher) {

                val res = repo.fetchIntegratedBreakingNews(
                    listIdOfIntegratedBreakingNews,
                    hlListIdOfIntegratedBreakingNews,
                    first,
                    second
                )

                val hlItems = mapHlBreakingNews(res?.data?.hlBreakingNews?.stream)
                    .take(HL_MAX)

                // HL items are capped first and normal items fill the rest of the 15 slots. For
                // example, 10 HL items leave 5 normal items, and 3 HL items leave up to 12.
                val remaining = TOTAL_MAX - hlItems.size

                val normalItems = if (remaining > 0) {
                    mapBreakingNews(res?.data?.busBreakingNews?.stream)
                        .take(remaining)
                } else {
                    emptyList()
                }

                // Normal items come before HL items in the published list, even though HL items
                // are counted first.
                normalItems + hlItems
            }

            // This runs back on the viewModelScope dispatcher (main), where LiveData.value may be
            // set.
            newsLiveData.value = result
        }
    }

    /**
     * Fetches promotions and publishes them to the UI.
     */
    fun fetchPromotion() {
        viewModelScope.launchTask {
            val result = fetchPromotionUseCase()
            uiController.updatePromotions(result)
        }
    }

    /**
     * Displays a dialog prompt in the UI.
     */
    fun showDialog(dialog: Prompt) {
        uiController.showDialog(dialog)
    }

    /**
     * Triggers region availability check.
     */
    fun checkIfRegionIsAllowed() {
        viewModelScope.launchTask {
            val result = withContext(dispatcher) { repo.checkRegionBlocked() }
            // A null result means the region is not blocked, and no dialog is shown.
            result?.let { showDialog(Prompt.BlockUser(it)) }
        }
    }

    /**
     * Uploads local preferences when a user is authenticated.
     */
    fun uploadLocalIfUserLogin(context: Context) {
        viewModelScope.launchTask {
            try {

                val result = withContext(dispatcher) {
                    // The application context is passed so the background upload holds no Activity
                    // reference.
                    repo.fetchUserRegion(context.applicationContext)
                }

                when (result) {
                    is UploadResult.Failure -> {
                        // Only auth failures start revalidation. Other failures are still
                        // published below without further handling.
                        if (isAuthFailure(result.exception)) {
                            // This ViewModel is passed as the ReloginFlow, so validation callbacks
                            // go to validateAccountUseCase.
                            this@DashboardViewModel.validateAccount()
                        }
                    }

                    is UploadResult.Skipped,
                    is UploadResult.Uploaded -> Unit
                }

                // Every result, including Failure, is published. If the upload throws, nothing is
                // published and the exception is swallowed.
                regionLiveData.value = result

            } catch (ignore: Exception) {
            }
        }
    }

    /**
     * Clears transient UI resources.
     */
    fun releaseResources() {
        uiController.dismissDialog()
    }

    override val validator: ValidateAccountUseCase
        get() = validateAccountUseCase.validator

    override fun onCompleted() =
        validateAccountUseCase.onCompleted()

    override fun onReloginRequested() =
        validateAccountUseCase.onReloginRequested()

    override fun onCleared() {
        super.onCleared()
        // Called once when the ViewModel is cleared.
        uiController.unregisterListeners()
    }

    /**
     * Resets the news list when fetching news fails.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, _ ->
        newsLiveData.value = emptyList()
    }

    /**
     * Job used to cancel previous fetch operation.
     */
    private var fetchJob: Job? = null

    /**
     * Converts raw breaking news stream objects into UI model objects.
     */
    private fun mapBreakingNews(
        items: List<BreakingNews.BreakingNewsData.BlendedStream.Stream>?
    ): List<BreakingNewsItem> =
        items?.filterNotNull()?.mapNotNull { stream ->

            val content = stream.content ?: return@mapNotNull null
            // Items with a missing or empty title are dropped, not shown blank.
            val title = content.title.takeIf { it.isNotEmpty() } ?: return@mapNotNull null

            // WEBPAGE content links only to providerContentUrl. Other types use clickThroughUrl,
            // or canonicalUrl if clickThroughUrl is null. An empty clickThroughUrl drops the item
            // and does not fall back.
            val link = if (KEY_WEBPAGE == stream.contentType) {
                content.providerContentUrl
            } else {
                content.clickThroughUrl?.url ?: content.canonicalUrl?.url
            }?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null

            BreakingNewsItem.BusBreakingItem(title, link)
        } ?: emptyList()

    /**
     * Converts HL breaking news stream objects into UI model objects.
     */
    private fun mapHlBreakingNews(
        items: List<HLBreakingNews.Stream?>?
    ): List<BreakingNewsItem> =
        items
            ?.mapNotNull { it?.content }
            ?.mapNotNull { content ->

                val title = content.title?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null

                // Unlike the bus mapping, an empty clickThroughUrl here falls back to
                // canonicalUrl. Items with no non-empty link are dropped.
                val link = content.clickThroughUrl?.url?.takeIf { it.isNotEmpty() }
                    ?: content.canonicalUrl?.url?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null

                BreakingNewsItem.HLBreakingItem(title, link)
            }
            ?: emptyList()

    private companion object {

        /**
         * Maximum number of HL articles displayed.
         */
        private const val HL_MAX = 10

        /**
         * Maximum total number of breaking items displayed.
         */
        private const val TOTAL_MAX = 15

        /**
         * Identifier used to check if content type is a webpage.
         */
        private const val KEY_WEBPAGE = "WEBPAGE"
    }

}

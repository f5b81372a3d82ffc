/*
 * Runs the screen for the tree-planting check-in program. It renders the tree, the account header,
 * the counters and one shared planting button from four view-model streams: account state, error
 * type, tree info and account validation. Account state decides the route: an agreed state fetches
 * the trees and may open the page named by the intent's NextPage extra once. Other states open the
 * agreement URL, a choice dialog, login or validation instead. Delayed UI steps run on one Handler
 * that is cleared in onPause, and the companion object turns NextPage values into deep links and
 * parses them back into intents.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.program

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.ViewModelProvider
import app.account.handleValidationResult
import app.account.validateAccount
import ads.AdUnitResolver.Scenario as AdScenario
import app.analytics2.EventParam
import loyalty.reminder.setNeedTreeReminder
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.base.BaseActivity
import app.bus.api.AppConfig
import app.bus.contract.BundleBooleanDelegate
import app.bus.dialog.ChoiceDialog
import ads.AdConfig
import app.estimation.AppPreferences
import app.config.RemoteConfig
import loyalty.reminder.ReminderScheduler
import app.material.MaterialIds
import app.resources2.ColorResources
import app.resources2.DimenIds
import app.resources2.DimenRes
import app.resources2.LayoutIds
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.resources3.dpToPxInt
import app.settings.AppEnvironment
import app.settings.GuideDialogs
import app.settings.ImageConfig
import app.settings.ImageEffect
import app.settings.RewardCenterLauncher.openRewardCenter
import app.transit.menu.NotificationPermission
import app.tree.Tree
import app.ui.applyToolbarInsets
import app.util3.applyAbsoluteSize
import app.util3.applyColorSpan
import app.util3.formatWithGrouping
import app.util3.loadResourceInto
import app.util3.loadUrlInto
import app.util3.resourceToPixelSize
import app.util3.sendScreenView
import app.util3.sendYi13nEvent
import app.util3.setFragmentResultListener
import app.util3.shareText
import app.util3.showDialogFragment
import app.util3.showToastByFlag
import app.view.reference.ActivityViewReferenceFactory
import app.view.reference.ViewReferenceDelegate
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.quatador.mobile.client.android.abu.bus.ads.BannerFragment
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.core.ui.BusToolbar
import com.quatador.mobile.client.android.abu.bus.loyalty.agreement.LoyaltyAgreementActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.collection.LoyaltyPlantIllustratedBookActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramViewModel.AccountState
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramViewModel.ErrorType
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramViewModel.TreeInfo
import com.quatador.mobile.client.android.abu.bus.loyalty.ui.BusTreeView
import com.quatador.mobile.platform.phoenix.core.Account2
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The home page of loyalty plant program, the tree, and user information
 */
class LoyaltyPlantProgramActivity: BaseActivity() {

    /**
     * Each view is looked up through findViewById when read, so these fields only return views
     * after setContentView has run in onCreate.
     */
    private val busTreeView by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<BusTreeView>(ViewIds.busTree) }
    private val redeemText by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<TextView>(ViewIds.redeemText) }
    private val plantingButton by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<Button>(ViewIds.plantingButton) }
    private val accountInfoTextView by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<TextView>(ViewIds.accountInfo) }
    private val accountAvatarImageView by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<ImageView>(ViewIds.accountAvatar) }
    private val accountEngagementTextView by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<TextView>(ViewIds.accountEngagement) }
    private val userPlantInfoTextView by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<TextView>(ViewIds.userPlantInfo) }
    private val userPlantCountTextView by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<TextView>(ViewIds.userPlantCount) }

    /**
     * The tree view and its update helpers receive this Lottie view for the intro and level-up
     * animations.
     */
    private val treeLevelUpLottieAnimationImageView by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<LottieAnimationView>(ViewIds.treeLevelUpAnimation) }
    private val toolBar by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<BusToolbar>(ViewIds.toolbar) }

    /**
     * When logging is enabled, NewInstanceFactory builds the view model; otherwise a null
     * factoryProducer makes viewModels fall back to the activity's default factory.
     */
    private val viewModel: LoyaltyPlantProgramViewModel by viewModels(
        factoryProducer = if (AppEnvironment.isLoggingEnabled) {
            { ViewModelProvider.NewInstanceFactory() }
        } else null
    )

    /**
     * The page to open once the account state first resolves. It travels in the intent extra
     * "bundle_key_next_page", which works because enum values are Serializable.
     */
    enum class NextPage {
        TreeProgram, TreeCert, TreeCollection, ShowInfo, RedeemCenter
    }

    /**
     * Created during construction, so it is bound to the looper of the thread that built the
     * activity. runDelayed posts to it, and onPause removes everything posted.
     */
    private val handler = Handler()
    private val spaceId: SpaceId = SpaceId.DailyCheckin
    /**
     * Read from the intent in onCreate. handleUiState resets it to TreeProgram after the first
     * non-Loading state, so later state updates do not repeat the navigation.
     */
    private var nextPage: NextPage = NextPage.TreeProgram

    /**
     * Whatever the agreement page returns, the callback re-resolves the account state so the page
     * reflects the outcome.
     */
    private val agreementLauncher = LoyaltyAgreementActivity.AtosResultLauncher(this) {
        loadTreeAgain()
    }

    /**
     * Returns no banner config; this page adds its own banner fragment in showAdsBanner.
     */
    override fun createBannerConfig(): AdConfig? {
        return null
    }

    /**
     * The single way to re-resolve state. The result arrives through the accountState observer and
     * handleUiState, not as a return value.
     */
    fun loadTreeAgain() {
        viewModel.updateState()
    }

    fun showAtosOtherDialog(atosOther: AccountState.ATOSOther) {
        // The request key must match the fragment result listener registered in onCreate. The
        // "more" URL rides in the extras under bundle_key_more_url, where handleAtosResult reads
        // it back.
        val dialog = ChoiceDialog.Builder("action_atos_other_dialog")
            .setTitleText(atosOther.title)
            .setDescriptionText(atosOther.text)
            .setPositiveText(atosOther.btnMoreText)
            .setNegativeText(atosOther.btnCloseText)
            .setExtras(Bundle().apply {
                putString("bundle_key_more_url", atosOther.btnMoreUrl)
            })
            .setCancelable(false)
            .build()

        showDialogFragment(dialog, "atosDialog")
    }

    /**
     * Starts login. Success reloads the state; the failure callback is empty, so the page is left
     * as it was.
     */
    fun openTreeSelection() {
        viewModel.startLogin(this, {
            loadTreeAgain()
        }, {})
    }

    /**
     * Goes through the result launcher so the state reloads on return, unlike openIntroLink, which
     * starts the agreement page without waiting for a result.
     */
    fun openUrl(url: String) {
        agreementLauncher.launch(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before any view field is read, because those fields resolve through
        // findViewById.
        setContentView(LayoutIds.activityLoyaltyPlantProgram)

        applyToolbarInsets(toolBar, findViewById<View>(ViewIds.rootLayout))

        // The key must match the one passed to showPermissionRequest in showNotificationRequest.
        // When the listener fires, grantPermissionState stops later prompts.
        NotificationPermission.registerPermissionListener(this, ::grantPermissionState, "action_notification_permission_request")

        // A missing extra or a value of another type falls back to TreeProgram through the safe
        // cast.
        nextPage = intent?.getSerializableExtra("bundle_key_next_page") as? NextPage ?: NextPage.TreeProgram

        // Observe UI state changes
        viewModel.accountState.observe(this) { state ->
            handleUiState(state)
        }

        // Observe error events
        viewModel.errorType.observe(this) { errorType ->
            showErrorType(errorType)
        }

        // Observe tree info updates
        viewModel.treeInfo.observe(this) { treeInfo ->
            showTreeInfo(treeInfo)
        }

        // Validation is started from the Forbidden state. The shared helper reports the result,
        // and its callback re-resolves the account state.
        viewModel.validationState().observe(this) { event ->
            handleValidationResult(this, event, viewModel) {
                viewModel.updateState()
            }
        }

        // A returning user who did not ask for the info sheet gets the tree shown and loaded 500
        // ms later. Otherwise the intro sheet opens as a first-time display and the seen flag is
        // set. The tree is then drawn from the cached account without fetching, and the real load
        // waits until the sheet is confirmed or cancelled (see sendLoyaltyIntroDismissed).
        if (AppPreferences.haveSeenLoyaltyPlantIntro && nextPage != NextPage.ShowInfo) {
            busTreeView.visibility = View.INVISIBLE
            runDelayed(Runnable { showTreeRoot() })
        } else {
            showIntroDialog(true)
            AppPreferences.haveSeenLoyaltyPlantIntro = true

            busTreeView.visibility = View.INVISIBLE
            runDelayed(Runnable { showLoadingTree() })
        }

        accountInfoTextView.isSelected = true
        // Header taps go through handleAccountState, so they only open the certificate or
        // collection when the terms are agreed. In other states they send the user to resolve the
        // account first.
        accountEngagementTextView.setOnClickListener {
            handleAccountState(viewModel.accountState.value) {
                sendYi13nEvent("cert_entry") {
                    setSpaceId(spaceId)
                }
                openTreeCert()
            }
        }
        userPlantInfoTextView.setOnClickListener {
            handleAccountState(viewModel.accountState.value) {
                openTreeCollectionPage()
            }
        }
        userPlantCountTextView.setOnClickListener {
            handleAccountState(viewModel.accountState.value) {
                openTreeCollectionPage()
            }
        }

        //setting the redeem entry in the tree page
        if (RemoteConfig.isRedeemEntryEnabled) {
            redeemText.visibility = View.VISIBLE
            redeemText.setOnClickListener { openRedeemCenter() }
        } else {
            redeemText.visibility = View.GONE
        }

        // Receives ChoiceDialog results from showAtosOtherDialog, which uses the same key.
        supportFragmentManager.setFragmentResultListener("action_atos_other_dialog", this) { data ->
            handleAtosResult(data)
        }

        // Also called from onResume. Only the first call adds the fragment; later calls refresh
        // the banner already present.
        showAdsBanner()
    }

    private fun handleAtosResult(data: Bundle) {
        // Nothing happens when the result bundle carries no URL.
        val url: String? = data.getString("bundle_key_more_url")
        if (url != null) {
            openIntroLink(url)
        }
    }

    fun openIntroLink(url: String) {
        LoyaltyAgreementActivity.start(this, url)
    }

    /**
     * Used on the intro path. It reads only the cached account and starts no fetch: with no
     * account it resets the page to the "start planting" state; otherwise it shows an empty tree
     * layout.
     */
    private fun showLoadingTree() {
        busTreeView.visibility = View.VISIBLE
        val account = viewModel.getCurrentAccount(this)
        if (account == null) {//no account
            resetTree()
        } else {
            busTreeView.resetLayout()
        }

        updateAccountHeader(account)
    }

    private fun showTreeRoot() {
        busTreeView.visibility = View.VISIBLE
        loadTreeAgain()
    }

    /**
     * Runs [onAgreed] when the terms are agreed, otherwise resolves the current account state first.
     */
    private fun handleAccountState(state: AccountState?, onAgreed: () -> Unit) {
        // A null state means the LiveData has not emitted yet, so taps are ignored, and taps
        // during Loading are ignored too. Each other state triggers the action that moves the
        // account toward agreement.
        when (state) {
            is AccountState.Loading -> { /* Loading state, do nothing */ }
            is AccountState.ATOSAgreed -> onAgreed()
            is AccountState.ATOSNeedUserAgree -> openUrl(state.url)
            is AccountState.ATOSOther -> showAtosOtherDialog(state)
            is AccountState.NoAccount -> openTreeSelection()
            is AccountState.Failed -> loadTreeAgain()
            is AccountState.Forbidden -> viewModel.validateAccount()
            null -> {}
        }
    }

    private fun openRedeemCenter() {
        sendYi13nEvent("reward_center") {
            setSpaceId(spaceId)
        }

        openRewardCenter(this)
    }

    private fun showAdsBanner() {
        // Looking up by tag keeps repeated calls, such as from onResume, from stacking duplicate
        // banner fragments.
        val fragment = supportFragmentManager.findFragmentByTag("ads_banner_fragment") as? BannerFragment
        if (fragment == null) {
            val container = findViewById<ViewGroup>(ViewIds.adsBannerContainer)
            supportFragmentManager.beginTransaction()
                .replace(container.id, BannerFragment.newInstance(true, scenario = AdScenario.LoyalPlant), "ads_banner_fragment")
                .commit()
        } else {
            fragment.refreshBanner()
        }
    }

    /**
     * Starts a tree fetch and shows the loading label on the button. The outcome returns through
     * the treeInfo or errorType observers.
     */
    private fun refreshTree() {
        viewModel.fetchTrees()
        setButtonLoading(plantingButton, false)
    }

    private fun openBook() {
        // Passes the view model's current tree list to the illustrated book page.
        LoyaltyPlantIllustratedBookActivity.start(this, viewModel.trees)
    }

    private fun openTreeCert() {
        BrowserActivity.openBannerAd(this, AppConfig.getTreeCertificateUrl())
    }

    private fun openTreeCollectionPage() {
        sendYi13nEvent("tree_collection") {
            setSpaceId(spaceId)
        }

        openBook()
    }

    /**
     * Puts the page into its no-account state: not-logged-in header, initial tree, "-" counters
     * and a start button that begins login.
     */
    private fun resetTree() {
        updateAccountHeader(null)

        busTreeView.showInitialState()

        setButton(getString(ResourceIds2.startPlanting), true) {
            openTreeSelection()
        }

        // setButton leaves the padding and drawables from any earlier loading state, so this
        // clears them.
        resetButtonStyle(plantingButton)

        userPlantCountTextView.text = buildEngagementText(null)
        accountEngagementTextView.text = getString(ResourceIds2.engagementFormat, "-")
    }

    private fun showErrorToast(msg: String) {
        showToastByFlag(
            msg,
            false,
            anchorView = findViewById<View>(ViewIds.plantingButton)
        )
    }

    /**
     * Runs when the notification permission listener registered in onCreate fires, and stops later
     * prompts from showNotificationRequest.
     */
    private fun grantPermissionState() {
        AppPreferences.isNeverCheckNotificationPermissionAgain = true
    }

    private fun clearTreeReminder() {
        AppPreferences.setNeedTreeReminder(false)
    }

    /**
     * Called when there is no current tree; clearTreeReminder undoes it once a tree exists.
     */
    private fun scheduleTreeReminder() {
        AppPreferences.setNeedTreeReminder(true)
        ReminderScheduler.reminderScheduler.scheduleReminders(this)
    }

    /**
     * Posts [runnable] on the page handler; pending callbacks are dropped in [onPause].
     */
    private fun runDelayed(runnable: Runnable, delay: Long = 500L) {
        // Defaults to 500 ms. showTreeInfo and updateTreeResult pass 150 ms for their guide
        // popups.
        handler.postDelayed(runnable, delay)
    }

    /**
     * A bottom-sheet introduction shown on first entry, from the menu and from the tree-complete
     * button. Its argument records whether this is the first-time display, which decides whether
     * dismissing it reloads the page.
     */
    class IntroFragment: BottomSheetDialogFragment() {

        /**
         * An extension property on Bundle declared inside the fragment, so it can only be used
         * with the fragment as receiver; that is why newInstance wraps the assignment in
         * with(fragment).
         */
        private var Bundle.firstTimeDisplay: Boolean by BundleBooleanDelegate("bundle_key_first_time_display", false)

        private val spaceId = SpaceId.LoyaltyIntro

        companion object {
            fun newInstance(firstTimeDisplay: Boolean): IntroFragment {
                val fragment = IntroFragment()
                val args = Bundle()
                with(fragment) {
                    args.firstTimeDisplay = firstTimeDisplay
                }
                fragment.arguments = args
                return fragment
            }
        }

        /**
         * Missing arguments count as not first time.
         */
        private fun isFirstTimeDisplay(): Boolean = arguments?.firstTimeDisplay ?: false

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val view = inflater.inflate(LayoutIds.dialogLoyaltyIntro, container, false)
            // Runs before the view is returned, so the adjusted ratio is in place for the first
            // layout.
            adjustLayoutParams(view)
            return view
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            //add delay to load image after view laid out to properly calculate effects
            view.postDelayed({ adjustImageEffects(view) }, 200)
            val buttonConfirm = view.findViewById<Button>(ViewIds.introConfirm)
            // Resolves to null when the sheet is hosted by another activity, and hasCachedTree is
            // then false.
            val activity = activity as? LoyaltyPlantProgramActivity
            // Taken once when the view is created; both the click handler and the button label use
            // this snapshot.
            val hasCachedTree = activity?.hasCachedTree() ?: false
            buttonConfirm.setOnClickListener {
                onConfirmDismiss(hasCachedTree)
            }

            buttonConfirm.setText(
                if (hasCachedTree) ResourceIds2.introContinue
                else ResourceIds2.introStart
            )

            // Forces the sheet fully expanded each time the dialog is shown.
            dialog?.setOnShowListener {
                adjustBottomSheet(it)
            }
        }

        /**
         * dismiss() does not call onCancel, so the dismissed event is sent here explicitly.
         * Without a cached account the user is sent to login first.
         */
        private fun onConfirmDismiss(hasCachedTree: Boolean) {
            sendLoyaltyJoinEvent()
            sendLoyaltyIntroDismissed()
            if (!hasCachedTree) {
                val activity = activity as? LoyaltyPlantProgramActivity
                activity?.openTreeSelection()
            }
            dismiss()
        }

        override fun onResume() {
            super.onResume()
            sendScreenView(Screen.LoyaltyIntro) {
                setSpaceId(spaceId)
            }
        }

        /**
         * Runs for back presses and outside taps, which bypass the confirm button.
         */
        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            sendLoyaltyIntroDismissed()
        }

        private fun sendLoyaltyJoinEvent() {
            sendYi13nEvent("loyalty_join") {
                setSpaceId(spaceId)
            }
        }

        private fun sendLoyaltyIntroDismissed() {
            // Only the first-time display reloads, because onCreate skipped the initial fetch on
            // that path. Menu and tree-complete openings happen on an already loaded page.
            if (isFirstTimeDisplay()) {
                val activity = activity as? LoyaltyPlantProgramActivity
                activity?.loadTreeAgain()
            }
        }

        private fun adjustImageEffects(view: View) {
            val container = view.findViewById<View>(ViewIds.introContent)
            val imageView = view.findViewById<ImageView>(ViewIds.introImage)
            // How far the image extends below the content container. For example, an image 400 px
            // tall ending at 900 px, with the container ending at 800 px, gives remains = 100 and
            // a blur height ratio of 0.25.
            val remains = imageView.bottom - container.bottom

            val effects = listOf(
                ImageEffect.Empty,
                ImageEffect.Blur(
                    blurHeightRatio = remains.toFloat() / imageView.height,
                    maskColor = 0xFF999999
                ),
                ImageEffect.RoundedCorner(dpToPxInt(8))
            )

            imageView.loadResourceInto(ResourceIds.introIllustration, ImageConfig(transformations = effects))
        }

        private fun adjustBottomSheet(it: DialogInterface) {
            (dialog as? BottomSheetDialog)?.let { bottomSheetDialog ->
                val bottomSheet = bottomSheetDialog.findViewById<View>(MaterialIds.designBottomSheet)
                if (bottomSheet is FrameLayout) {
                    BottomSheetBehavior.from(bottomSheet).apply {
                        state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }

        }

        private fun adjustLayoutParams(view: View) {
            val ivIllustration = view.findViewById<ImageView>(ViewIds.introImage)
            val layoutParams = ivIllustration.layoutParams as ConstraintLayout.LayoutParams

            // Larger fonts make the illustration taller. At fontScale 1.3, 188 × 1.3 = 244.4
            // rounds to 244, giving "355:244"; at any scale up to 1.0 the ratio stays "355:188".
            val fontScale = view.resources.configuration.fontScale
            if (fontScale <= 1.0f) {
                layoutParams.dimensionRatio = "355:188"
            } else {
                layoutParams.dimensionRatio = "355:${(188 * fontScale).roundToInt()}"
            }

            ivIllustration.layoutParams = layoutParams
        }
    }

    private fun showIntroDialog(isFirstTime: Boolean) {
        // Only onCreate passes true; the menu and the tree-complete button pass false, so
        // dismissing those openings does not reload.
        IntroFragment.newInstance(isFirstTime).show(supportFragmentManager, "introduction_tag")
    }

    private fun updateAccountHeader(account: Account2?) {
        if (account != null) {
            // Falls back to the email when there is no display name. A null avatar URL becomes an
            // empty string, and the image config names a placeholder.
            accountInfoTextView.text = account.getDisplayName() ?: account.getEmail()
            accountAvatarImageView.loadUrlInto(account.getAvatarUrl() ?: "", ImageConfig(ResourceIds.avatarPlaceholder, ImageEffect.Disabled), null)
        } else {
            accountInfoTextView.setText(ResourceIds2.notLoggedIn)
            accountAvatarImageView.setImageResource(ResourceIds.avatarDefault)
        }
    }

    /**
     * True whenever the view model reports a current account; the trees themselves are not
     * checked.
     */
    private fun hasCachedTree(): Boolean {
        val account = viewModel.getCurrentAccount(this)
        return account != null
    }

    /**
     * Renders the state, then handles the deep-link target once. Example: a link ending in
     * /treecert sets TreeCert, and the first ATOSAgreed state opens the certificate. If the first
     * resolved state is anything else, nextPage is still reset, so the certificate is not opened
     * after the account is later resolved.
     */
    private fun handleUiState(state: AccountState) {
        showAccountState(state)

        if (state !is AccountState.Loading) {
            if (state is AccountState.ATOSAgreed) {
                when (nextPage) {
                    NextPage.TreeProgram -> { /* Already here */ }
                    NextPage.TreeCert -> openTreeCert()
                    NextPage.TreeCollection -> openBook()
                    NextPage.ShowInfo -> { /* Already here */ }
                    NextPage.RedeemCenter -> openRewardCenter(this)
                }
            }
            nextPage = NextPage.TreeProgram
        }
    }

    private fun showErrorType(errorType: ErrorType) {
        // After either error the button becomes a retry action: a new tree fetch, or watering the
        // view model's current tree again.
        when (errorType) {
            ErrorType.FETCH_TREE_ERROR -> {
                showErrorToast(getString(ResourceIds2.fetchTreeError))
                resetButtonStyle(plantingButton)
                setButton(getString(ResourceIds2.retry), true) { refreshTree() }
            }
            ErrorType.WATER_ERROR -> {
                showErrorToast(getString(ResourceIds2.waterError))
                resetButtonStyle(plantingButton)
                setButton(getString(ResourceIds2.water), true) { plantSelectedTree() }
            }
        }
    }

    private fun showTreeInfo(treeInfo: TreeInfo) {
        // Update UI with tree information
        userPlantCountTextView.text = buildEngagementText(treeInfo.userPlantedTreeAmount)
        accountEngagementTextView.text = getString(ResourceIds2.engagementFormat, treeInfo.userEngageDayAmount.toString())

        // The completion guide fires only when the engaged-day count equals exactly 30.
        if (treeInfo.userEngageDayAmount == 30) {
            runDelayed(Runnable {
                showTreeComplete()
            }, 150)
        }

        val currentTree = treeInfo.currentTree
        // With no current tree the button is disabled with the no-tree label, and a reminder is
        // scheduled. Otherwise the tree view is updated and given a callback that sets the button
        // through updateTreeResult, and the reminder is cleared.
        if (currentTree == null) {
            busTreeView.resetLayout()

            resetButtonStyle(plantingButton)
            plantingButton.isEnabled = false
            setButton(getString(ResourceIds2.noTree), false, null)
            scheduleTreeReminder()
        } else {
            busTreeView.updateTree(currentTree, treeLevelUpLottieAnimationImageView) {
                updateTreeResult(treeInfo, currentTree)
            }

            clearTreeReminder()
        }
    }

    private fun showTreeComplete() {
        GuideDialogs.showGuideOnce(this, anchorView = accountEngagementTextView, type = GuideDialogs.GuideType.PLANT_TREE_COMPLETE)
    }

    private fun updateTreeResult(treeInfo: TreeInfo, currentTree: Tree) {
        // A previous tree being present is the trigger for the notification permission prompt.
        treeInfo.previousTree?.let {
            showNotificationRequest()
        }

        resetButtonStyle(plantingButton)

        // A maxed tree shows the guide-book hint after 150 ms and turns the button into a way to
        // reopen the intro sheet.
        if (currentTree.isMaxed) {
            runDelayed(Runnable {
                showDegreeGuide()
            }, 150)

            setButton(getString(ResourceIds2.treeComplete), true) {
                openDegreeGuide()
            }
        } else {
            // A null waterable flag counts as not waterable, so the button shows the watered label
            // and is disabled.
            val canPlant = currentTree.waterable == true
            GuideDialogs.showGuideOnce(this, anchorView = plantingButton, type = GuideDialogs.GuideType.PLANT_TREE_FIRST_TIME)
            setButton(if (canPlant) {
                getString(ResourceIds2.water)
            } else {
                getString(ResourceIds2.watered)
            }, canPlant) { plantTree(currentTree) }
        }
    }

    private fun showDegreeGuide() {
        GuideDialogs.showGuideOnce(this, anchorView = userPlantInfoTextView, type = GuideDialogs.GuideType.PLANT_TREE_VIEW_GUIDE_BOOK)
    }

    private fun openDegreeGuide() {
        showIntroDialog(false)
    }

    private fun showNotificationRequest() {
        // Prompts only while notifications are off and the user has not been marked as never to be
        // asked again.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled() &&
            !AppPreferences.isNeverCheckNotificationPermissionAgain
        ) {
            NotificationPermission.showPermissionRequest(this, "action_notification_permission_request")
        }
    }

    private fun showAccountState(state: AccountState) {
        // Updates the header, tree and button for each state. ATOSAgreed continues into a tree
        // fetch, while the agreement states open their URL or dialog at once and leave the button
        // able to reopen it.
        when (state) {
            is AccountState.Loading -> {
                showAccountInfo(state.currentAccount)
                if (state.currentAccount == null) {
                    busTreeView.showInitialState()
                } else {
                    busTreeView.resetLayout()
                }
                // The empty listener replaces any earlier button action, so taps during loading do
                // nothing.
                plantingButton.setOnClickListener { }
            }
            is AccountState.Failed -> {
                updateAccountHeader(state.currentAccount)

                showErrorToast(getString(ResourceIds2.fetchTreeError))
                setButton(getString(ResourceIds2.retry), true) { loadTreeAgain() }
                resetButtonStyle(plantingButton)
            }
            is AccountState.NoAccount -> {
                resetTree()
            }
            is AccountState.ATOSAgreed -> {
                updateAccountHeader(state.currentAccount)

                plantingButton.setOnClickListener { }
                refreshTree()
            }
            is AccountState.ATOSNeedUserAgree -> {
                updateAccountHeader(state.currentAccount)

                openUrl(state.url)
                setButton(getString(ResourceIds2.water), true) { openUrl(state.url) }
                resetButtonStyle(plantingButton)

                busTreeView.playIntro(treeLevelUpLottieAnimationImageView)
            }
            is AccountState.ATOSOther -> {
                updateAccountHeader(state.currentAccount)

                showAtosOtherDialog(state)
                setButton(getString(ResourceIds2.water), true) { showAtosOtherDialog(state) }
                resetButtonStyle(plantingButton)
            }
            is AccountState.Forbidden -> {
                viewModel.validateAccount()
            }
        }
    }

    private fun plantTree(currentTree: Tree) {
        // The button stays disabled with the watering spinner until a treeInfo or errorType update
        // resets it.
        plantingButton.isEnabled = false

        setButtonLoading(plantingButton, true)
        viewModel.watering(currentTree)

        ReminderScheduler.reminderScheduler.refreshCheckIn(this)
    }

    private fun plantSelectedTree() {
        // Does nothing when the view model holds no tree info or no current tree.
        viewModel.treeInfo.value?.currentTree?.let {
            plantTree(it)
        }
    }

    /**
     * Undoes setButtonLoading's side padding, drawable padding and spinner drawable; the enabled
     * state is left to setButton.
     */
    private fun resetButtonStyle(button: Button) {
        button.compoundDrawablePadding = 0
        button.setPadding(0, button.paddingTop, 0, button.paddingBottom)
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
    }

    /**
     * Every tap logs a daily_checkin event with the button's label as the action, even when
     * listener is null, and then runs the listener.
     */
    private fun setButton(text: String, active: Boolean, listener: View.OnClickListener?) {
        plantingButton.text = text
        plantingButton.setOnClickListener {
            sendYi13nEvent("daily_checkin") {
                setSpaceId(spaceId)

                extras {
                    putFromPathKey(EventParam.ACTION, text)
                }
            }
            listener?.onClick(it)
        }
        plantingButton.isEnabled = active
    }

    private fun showAccountInfo(account: Account2?) {
        val text = buildEngagementText(null)

        userPlantCountTextView.text = text
        updateAccountHeader(account)

        accountEngagementTextView.text = getString(ResourceIds2.engagementFormat, "-")

        setButtonLoading(plantingButton, false)
    }

    /**
     * Colors and resizes only the last character of the formatted string. This assumes the string
     * is not empty, since the span range is text.length - 1 to text.length.
     */
    private fun buildEngagementText(engagement: Int?): CharSequence {
        val text = getString(ResourceIds2.plantCountFormat, formatWithGrouping(engagement))

        //set color and size of the last character
        val buttonTextColor = ContextCompat.getColor(this, ColorResources.engagementHighlight)
        return SpannableString(text)
            .applyColorSpan(buttonTextColor, text.length - 1, text.length)
            .applyAbsoluteSize(12, text.length - 1, text.length)
    }

    /**
     * true shows the watering label and false the loading label. Either way the button is disabled
     * and an animated drawable is placed at the end.
     */
    private fun setButtonLoading(button: Button, wateringState: Boolean) {
        val buttonString = getString(if (wateringState) ResourceIds2.watering else ResourceIds2.loading)
        applyButtonText(button, buttonString)

        button.isEnabled = false
        button.compoundDrawablePadding = dpToPxInt(3)
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, ResourceIds.loadingAnimation, 0)

        // Set animation color
        button.compoundDrawables.forEach { drawable ->
            (drawable as? Animatable)?.let { animatable ->
                DrawableCompat.setTint(drawable.mutate(), button.resources.getColor(ColorResources.loadingTint))
                animatable.start()
            }
        }
    }

    /**
     * Side padding centers the label plus the 18 dp spinner and an 11 dp gap within the measured
     * width. Example at density 2: width 600 px, text 300 px → (600 − 300 − 36 − 22) / 2 = 121 px
     * per side.
     */
    private fun applyButtonText(button: Button, text: String) {
        button.text = text

        val textWidth = button.paint.measureText(button.text.toString()).toInt()
        val imageWidth = dpToPxInt(18)

        val padding = (button.measuredWidth - textWidth - imageWidth - dpToPxInt(11)) / 2
        button.setPadding(padding, button.paddingTop, padding, button.paddingBottom)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater: MenuInflater = menuInflater
        // The menu provides the intro item and the share item handled in onOptionsItemSelected.
        menuInflater.inflate(DimenIds.loyaltyPlantProgram, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both items log an event before acting. The superclass result is returned even for
        // handled items.
        when (item.itemId) {
            ViewIds.menuIntro -> {
                sendYi13nEvent("loyalty_intro") {
                    setSpaceId(spaceId)

                    extras {
                        putFromPathKey(EventParam.ACTION, "daily_checkin")
                    }
                }

                showIntroDialog(false)
            }
            ViewIds.menuShare -> {
                sendYi13nEvent("loyalty_share") {
                    setSpaceId(spaceId)

                    extras {
                        putFromPathKey(EventParam.ACTION, "daily_checkin")
                    }
                }

                val share = getString(ResourceIds2.shareTitle)
                val msg = getString(ResourceIds2.shareMessage)
                this.shareText(share, msg)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Drops every pending runDelayed callback, including the delayed tree display and guide
        // popups; onResume does not post them again.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()

        sendScreenView(Screen.DailyCheckin) {
            setSpaceId(spaceId)
        }

        // Refreshes the banner already added, or adds it if it is missing.
        showAdsBanner()
    }

    companion object {
        private fun newIntent(context: Context): Intent {
            return Intent(context, LoyaltyPlantProgramActivity::class.java)
        }

        /**
         * The inverse of createIntent. For example, TreeCert gives
         * "<scheme>://loyaltyPlant/treecert", ShowInfo appends "?showInfo=true", and null or
         * TreeProgram leaves the bare link.
         */
        fun getDeepLink(context: Context, nextPage: NextPage?): String {
            var link = context.getString(ResourceIds2.deepLinkScheme) + "://loyaltyPlant"
            when (nextPage) {
                null, NextPage.TreeProgram -> {}
                NextPage.TreeCert -> link += "/treecert"
                NextPage.TreeCollection -> link += "/treecollection"
                NextPage.ShowInfo -> link += "?showInfo=true"
                NextPage.RedeemCenter -> link += "/rewardCenter"
            }
            return link
        }

        fun createIntent(context: Context, uri: Uri?): Intent {
            if (uri == null) {
                return newIntent(context)
            }
            // "loyaltyPlant" is the URI host, so the first path segment is the page name,
            // lowercased with the default locale. toBoolean accepts only "true" in any case.
            val page = uri.pathSegments?.getOrNull(0)?.lowercase(Locale.getDefault())
            val showInfo = uri.getQueryParameter("showInfo")?.toBoolean()
            // Branch order matters: a treecert or treecollection path wins over a showInfo query
            // on the same link.
            return when {
                page == "treecert" -> newIntent(context).apply {
                    putExtra("bundle_key_next_page", NextPage.TreeCert)
                }
                page == "treecollection" -> newIntent(context).apply {
                    putExtra("bundle_key_next_page", NextPage.TreeCollection)
                }
                showInfo == true -> newIntent(context).apply {
                    putExtra("bundle_key_next_page", NextPage.ShowInfo)
                }
                "rewardCenter".equals(page, ignoreCase = true) -> newIntent(context).apply {
                    putExtra("bundle_key_next_page", NextPage.RedeemCenter)
                }
                else -> newIntent(context)
            }
        }
    }
}

/*
 * Shows the user's favorite stop groups as tabbed, swipeable pages, one page per group, and fills
 * each page with live estimations. FavoritesViewModel drives the screen. Its pages feed
 * renderGroups, which rebuilds the pager adapter and re-subscribes each page's estimation
 * LiveData. Its status and errors switch between the loader, the content and the empty view.
 * Options menu actions work on the group of the current pager page, opening the edit or manage
 * fragments or a rename dialog, and their results return through fragment result listeners
 * registered in onCreate. The current page index is saved to shared preferences on pause and
 * restored on the first render, unless the launching intent names a page or a group.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.ui.BusTabLayout
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import com.quatador.mobile.client.android.transit.bus.ui.view.showErrorState
import app.view.reference.ActivityViewReferenceFactory
import app.view.reference.ViewReferenceDelegate
import app.transit.menu.StopActions
import app.lorsalia.StopListDialog
import app.lorsalia.GroupRenameDialog
import app.analytics2.EventParam
import app.analytics2.ParamKey
import app.analytics2.Screen
import app.analytics2.ScreenView
import app.analytics2.SpaceId
import app.estimation2.EstimationUpdate
import app.model.Stop
import app.account.ValidateAccountUseCase
import app.account.handleValidationResult
import app.account.validateAccount
import obnenex.ObneNexView
import favorites.edit.AbstractFavoritesEditFragment
import favorites.edit.FavoritesRemoveFragment
import favorites.edit.GroupEditFragment
import app.settings.SettingsHelper
import app.bus.dialog.ActionSheetFragment
import app.util3.setActionBarTitleRes
import app.util3.keepScreenOn
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import app.util3.resourceToPixelSize
import app.util3.showOffsetToast
import app.util3.showToastWithType
import app.util3.isAuthFailure
import app.util3.getErrorFromBundle
import app.util3.showDialogFragment
import app.util3.showFragmentSafely
import app.util3.setFragmentResultListener

/**
 * Hosts the favorites pager and also receives item click callbacks from favorites list views
 * through OnItemActionListener.
 */
class FavoritesActivity : app.base.BaseActivity(), FavoritesListView.OnItemActionListener {
    /**
     * Views are looked up lazily through the delegate, so they must not be read before
     * setContentView in onCreate; the !! makes a missing id fail on first access.
     */
    private val content: RelativeLayout by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) {
        findViewById<RelativeLayout>(app.resources2.ViewIds.content)!!
    }
    private val tabLayout: BusTabLayout by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) {
        findViewById<BusTabLayout>(app.resources2.ViewIds.tabLayout)!!
    }
    private val viewPager: ViewPager by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) {
        findViewById<ViewPager>(app.resources2.ViewIds.viewPager)!!
    }
    private val loader: BusMangoLoader by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) {
        findViewById<BusMangoLoader>(app.resources2.ViewIds.loader)!!
    }
    private val emptyView: BusEmptyView by ViewReferenceDelegate(ActivityViewReferenceFactory(this)) {
        findViewById<BusEmptyView>(app.resources2.ViewIds.emptyView)!!
    }
    /**
     * Space id attached to every analytics event and screen view sent from this screen.
     */
    private val screen = SpaceId.MyStops
    /**
     * The factory receives the update frequency from settings in seconds; viewModels keeps one
     * instance across configuration changes.
     */
    private val viewModel by viewModels<FavoritesViewModel> {
        FavoritesViewModel.FavoritesViewModelFactory(SettingsHelper(this).updateFrequency.seconds)
    }
    /**
     * True until the first page list is rendered; it picks the intent or saved position over the
     * current tab and gates the one-time group dialog.
     */
    private var firstLoad = true
    /**
     * Estimation LiveData of the pages currently shown, kept so renderGroups can drop the old
     * subscriptions before binding new pages.
     */
    private val observers = mutableListOf<LiveData<List<EstimationUpdate>>>()

    /**
     * Requests a reload before observing, then wires each stream to its handler; adding the view
     * model as a lifecycle observer lets it follow this activity's lifecycle events.
     */
    private fun initViewModel() {
        viewModel.reloadData()
        viewModel.pages.observe(this) {
            renderGroups(it)
        }
        viewModel.status.observe(this) {
            updateStatus(it)
        }
        viewModel.errors.observe(this) {
            showError(it)
        }
        viewModel.accountValidation.observe(this) {
            it?.let { state -> handleRequestState(state) }
        }
        lifecycle.addObserver(viewModel)
    }

    /**
     * After validation the data is reloaded whatever the outcome; only a failed validation also
     * shows a toast, launched in lifecycleScope so it is tied to this activity's lifecycle.
     */
    private fun handleRequestState(state: ValidateAccountUseCase.ValidationState) {
        handleValidationResult(this, state, viewModel) { validated ->
            viewModel.reloadData()
            if (!validated) {
                lifecycleScope.launch {
                    val string = getString(app.resources2.ResourceIds2.accountValidationFailed)
                    this@FavoritesActivity.showToastWithType(string)
                }
            }
        }
    }

    /**
     * Rebuilds every page from scratch; old estimation observers are removed first, otherwise
     * pages from an earlier emission would keep receiving updates.
     */
    private fun renderGroups(pages: List<FavoritesViewModel.FavoritePage>) {
        observers.forEach { it.removeObservers(this) }
        observers.clear()
        // Each page view gets its stop list for the group id and subscribes to that page's
        // estimations; the LiveData is also recorded in observers for the next cleanup.
        val items = pages.map { page ->
            val view = ObneNexView(this).apply {
                addStopListView(page.group.id)
                page.estimationStops.observe(this@FavoritesActivity) {
                    updatePageItems(this, it)
                }
            }
            observers.add(page.estimationStops)
            ViewPagerItem(view, page.pageTitle, page.group)
        }
        // On first load the position comes from the intent or, when the intent gives none, from
        // the saved index; after that the tab the user is on is kept. Example: a saved index of 2
        // with no intent extras selects the third tab.
        val defaultPosition = if (firstLoad) {
            findGroupPosition(items) ?: getSavedPageIndex()
        } else {
            tabLayout.selectedTabPosition
        }
        // Cleared only after the position is computed, because the branch above also reads it.
        if (firstLoad) {
            FavoritesDialogHelper.showForGroups(supportFragmentManager, items)
            firstLoad = false
        }
        (viewPager.adapter as ViewPageAdapter).setItems(items)
        // An empty list shows the empty view and hides the pager and tabs; a non-empty list does
        // the reverse.
        if (items.isNotEmpty()) {
            emptyView.hide()
        } else {
            emptyView.bindEmptyView(this)
        }
        if (items.isNotEmpty()) {
            viewPager.visibility = View.VISIBLE
            tabLayout.visibility = View.VISIBLE
        } else {
            viewPager.visibility = View.GONE
            tabLayout.visibility = View.GONE
        }
        // Clamps to the last page when the number of groups shrank: a defaultPosition of 4 with 3
        // items selects index 2.
        val position = if (defaultPosition >= items.size) items.size - 1 else defaultPosition
        tabLayout.getTabAt(position)?.select()
        // The menu choice depends on isSingleGroup, so the menu is rebuilt whenever the pages
        // change.
        invalidateOptionsMenu()
    }

    private fun updatePageItems(
        pageView: ObneNexView,
        items: List<EstimationUpdate>,
    ) {
        pageView.setEstimations(items)
    }

    /**
     * Loading and not-yet-loaded both show the loader over hidden content; a null status changes
     * nothing.
     */
    private fun updateStatus(status: PreferenceStatus?) {
        when (status) {
            PreferenceStatus.Loading,
            PreferenceStatus.NotLoadYet,
            -> {
                loader.visibility = View.VISIBLE
                content.visibility = View.GONE
            }
            PreferenceStatus.Loaded -> {
                loader.visibility = View.GONE
                content.visibility = View.VISIBLE
            }
            null -> {}
        }
    }

    /**
     * Shows the error state with retryLoad as its retry action; an authentication failure also
     * starts account validation, whose result arrives through accountValidation and reloads the
     * data.
     */
    private fun showError(error: Throwable) {
        emptyView.showErrorState(error, ::retryLoad)
        if (isAuthFailure(error)) {
            viewModel.validateAccount()
        }
        loader.visibility = View.GONE
        viewPager.visibility = View.GONE
    }

    /**
     * A retry goes through account validation, and handleRequestState reloads the data once
     * validation finishes.
     */
    private fun retryLoad() {
        viewModel.validateAccount()
    }

    /**
     * Missing or empty data counts as single-group. Otherwise the result is true only when there
     * is exactly one group and it reports isEmpty. The result picks the reduced menu and blocks
     * option actions.
     */
    private fun isSingleGroup(): Boolean {
        val data = viewModel.groupsResult.value?.data
        if (data.isNullOrEmpty()) {
            return true
        }
        val current = data[viewPager.currentItem]
        return data.size == 1 && current.group.isEmpty()
    }

    /**
     * An empty key sends the event with only the space id and no extras.
     */
    private fun sendOptionsTracking(
        key: String,
        value: String,
    ) {
        yi13nSend("my_stops_options") {
            setSpaceId(screen)
            if (!TextUtils.isEmpty(key)) {
                extras {
                    put(key, value)
                }
            }
        }
    }

    /**
     * Empty action strings are ignored and send no tracking.
     */
    fun onActionItem(actionItem: String) {
        if (TextUtils.isEmpty(actionItem)) {
            return
        }
        sendActionTracking(actionItem)
    }

    private fun sendActionTracking(key: String) {
        yi13nSend("my_stops_action") {
            setSpaceId(screen)
            extras {
                putFromParamKey(ParamKey.SLK, key)
            }
        }
    }

    /**
     * Used as the configuration block for the screen view sent in onResume.
     */
    private fun sendScreenView(event: ScreenView) {
        event.setSpaceId(screen)
    }

    /**
     * Synchronized on this activity; the dialog's result comes back under the request key
     * dialog_action_rename, which registerResultListeners handles.
     */
    @Synchronized
    private fun showRenameDialog(group: app.transit.favorites.FavoriteGroup) {
        val dialog = GroupRenameDialog.create(
            "dialog_action_rename",
            group.name,
            group.id,
        )
        showDialogFragment(dialog, "fragment_dialog_group_rename")
    }

    /**
     * apply writes asynchronously; the file and key match getSavedPageIndex.
     */
    private fun savePageIndex(pageIndex: Int) {
        getSharedPreferences("favorites", Context.MODE_PRIVATE)
            .edit()
            .putInt("favorites_page_index", pageIndex)
            .apply()
    }

    /**
     * The toast is offset by the toastOffset dimension and anchored to the fragment container.
     */
    private fun showToast(messageRes: Int) {
        val string = getString(messageRes)
        showOffsetToast(
            string,
            false,
            offsetPx = resourceToPixelSize(app.resources2.DimenRes.toastOffset, this),
            anchorView = findFragmentContainer(),
        )
    }

    /**
     * Preference failures get their own message; every other error maps to the general one.
     */
    private fun showErrorToast(error: Throwable) {
        if (error is PreferenceException) {
            showToast(app.resources2.ResourceIds2.preferenceError)
        } else {
            showToast(app.resources2.ResourceIds2.generalError)
        }
    }

    /**
     * Returns page 0 when nothing was saved.
     */
    private fun getSavedPageIndex(): Int {
        return getSharedPreferences("favorites", Context.MODE_PRIVATE)
            .getInt("favorites_page_index", 0)
    }

    /**
     * An explicit page index wins, then a group id matched against the items; -1 marks either
     * extra as absent. Returns -1 when a group id is given but matches no page, and null when
     * neither extra is set, so the caller falls back to the saved index only in that last case.
     * Example: group id 7 on the second item returns 1.
     */
    private fun findGroupPosition(items: List<ViewPagerItem>): Int? {
        val pageIndex = intent?.getIntExtra(EXTRA_PAGE_INDEX, -1)
        if (pageIndex != null && pageIndex != -1) {
            return pageIndex
        }
        val groupId = intent?.getIntExtra(EXTRA_GROUP_ID, -1)
        if (groupId != null && groupId != -1) {
            items.forEachIndexed { index, item ->
                if (item.group.id == groupId) {
                    return index
                }
            }
            return -1
        }
        return null
    }

    private fun findEditFragment(): Fragment? {
        return supportFragmentManager.findFragmentByTag(FRAGMENT_FAVORITE_EDIT)
    }

    /**
     * The listeners are bound to this activity's lifecycle, and their keys must match the request
     * keys given to the dialogs and edit fragments. The StopActions call receives callbacks for
     * the alarm permission path, stop removal and action tracking.
     */
    private fun registerResultListeners() {
        supportFragmentManager.setFragmentResultListener("favorite_edit_fragment", this) { _, _ ->
            onEditFragmentResult()
        }
        supportFragmentManager.setFragmentResultListener("dialog_action_rename", this) {
            handleRenameResult(it)
        }
        supportFragmentManager.setFragmentResultListener("dialog_action_remove", this) {
            handleStopResult(it)
        }
        app.transit.menu.StopActions.showStopActions(
            this,
            onAllowed = { requestAlarmPermission() },
            onStopAction = { id, stop -> onStopRemoveRequested(id, stop) },
            actionListener = actionListener,
        )
    }

    /**
     * Finishing an edit fragment hands over to the account prompt.
     */
    private fun onEditFragmentResult() {
        FavoritesDialogHelper.showForAccountPrompt(this, supportFragmentManager)
    }

    /**
     * A successful rename leads to the account prompt; a failure only shows an error toast.
     */
    private fun handleRenameResult(it: Bundle) {
        val error = it.getErrorFromBundle("bundle_rename_group_result")
        if (error != null) {
            showErrorToast(error)
        } else {
            FavoritesDialogHelper.showForAccountPrompt(this, supportFragmentManager)
        }
    }

    /**
     * Only failures are reported; success needs nothing here.
     */
    private fun handleStopResult(it: Bundle) {
        val error = it.getErrorFromBundle("bundle_stop_result")
        if (error != null) {
            showErrorToast(error)
        }
    }

    /**
     * Runs only on API level S and newer; on older versions nothing happens.
     */
    private fun requestAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            StopActions.showAddFavoriteAction(this, resourceToPixelSize(app.resources2.DimenRes.toastOffset, this), findFragmentContainer())
        }
    }

    private fun onStopRemoveRequested(
        favoriteId: Int,
        stop: Stop,
    ) {
        showRemoveDialog(favoriteId, stop)
    }

    /**
     * Forwards action sheet clicks to onActionItem for tracking; as a property it exists before
     * registerResultListeners passes it on in onCreate.
     */
    private val actionListener =
        object : ActionSheetFragment.ActionClickListener {
            override fun onActionClick(action: String) {
                onActionItem(action)
            }
        }

    /**
     * A long press behaves the same as a click.
     */
    override fun onItemLongClick(
        params: Int,
        estimation: EstimationUpdate,
    ) {
        onItemClick(params, estimation)
    }

    /**
     * Builds action items for the tapped estimation, limited by params, and shows them for its
     * stop.
     */
    override fun onItemClick(
        params: Int,
        estimation: EstimationUpdate,
    ) {
        val stop = estimation.estimation.stop
        val estimationData =
            estimation.estimation
        val actionItems =
            app.transit.menu.ActionItemBuilder(this, estimationData)
                .itemsWithTimeLimit(params)
        app.transit.menu.StopActions.showActionsFor(stop, actionItems, this)
    }

    /**
     * A null stop shows nothing; otherwise a one-stop dialog opens, and its result comes back
     * under dialog_action_remove.
     */
    private fun showRemoveDialog(
        favoriteId: Int,
        stop: Stop?,
    ) {
        if (stop == null) return
        val dialog = StopListDialog.create(
            "dialog_action_remove",
            listOf(stop),
            favoriteId,
        )
        dialog.showFragmentSafely(supportFragmentManager, "fragment_dialog_stop_remove")
    }

    /**
     * The pager and tabs start hidden with the loader visible until renderGroups or updateStatus
     * change them. The adapter is set before setupWithViewPager and before initViewModel, because
     * renderGroups casts it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(app.resources2.LayoutIds.activityFavorites)
        setActionBarTitleRes(app.resources2.ResourceIds2.favoritesTitle)
        keepScreenOn()
        viewPager.visibility = View.GONE
        viewPager.adapter = ViewPageAdapter()
        tabLayout.visibility = View.GONE
        tabLayout.setupWithViewPager(viewPager)
        loader.visibility = View.VISIBLE
        initViewModel()
        viewPager.addOnPageChangeListener(
            object : ViewPager.SimpleOnPageChangeListener() {
                // A page change changes the current group, so the menu is rebuilt for it.
                override fun onPageSelected(position: Int) {
                    updateBanner()
                    invalidateOptionsMenu()
                    super.onPageSelected(position)
                }
            },
        )
        registerResultListeners()
    }

    /**
     * Inflates the reduced menu resource when isSingleGroup holds, and the full one otherwise.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        if (isSingleGroup()) {
            inflater.inflate(app.resources2.DimenIds.favoritesSingle, menu)
        } else {
            inflater.inflate(app.resources2.DimenIds.favorites, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * In the single-group state every item except Up only shows a hint; otherwise each action
     * targets the group on the current pager page.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (isSingleGroup() && id != android.R.id.home) {
            showToast(app.resources2.ResourceIds2.emptyGroupHint)
            return super.onOptionsItemSelected(item)
        }
        val data = viewModel.groupsResult.value?.data
        if (data.isNullOrEmpty()) {
            return super.onOptionsItemSelected(item)
        }
        val group = data[viewPager.currentItem].group
        return when {
            id == app.resources2.ViewIds.editGroup -> {
                if (group.isEmpty()) {
                    showToast(app.resources2.ResourceIds2.emptyGroupHint)
                } else {
                    sendOptionsTracking(EventParam.OPTIONS.key, "edit")
                    openEditFragment(group.id)
                }
                true
            }
            id == app.resources2.ViewIds.manageStops -> {
                sendOptionsTracking(EventParam.OPTIONS.key, "manage")
                openManageFragment()
                true
            }
            id == app.resources2.ViewIds.renameGroup -> {
                sendOptionsTracking(EventParam.OPTIONS.key, "rename")
                showRenameDialog(group)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun openManageFragment() {
        // Adds the fragment only when no edit fragment is already under the shared tag, so
        // repeated taps don't stack copies; it goes on the back stack so back removes it.
        if (findEditFragment() !is AbstractFavoritesEditFragment<*>) {
            val fragment = FavoritesRemoveFragment()
            supportFragmentManager.beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(app.resources2.AnimIds.fragmentEnter, 0, 0, app.resources2.AnimIds.fragmentPopExit)
                .add(app.resources2.ViewIds.fragmentContainer, fragment, FRAGMENT_FAVORITE_EDIT)
                .commit()
        }
    }

    private fun openEditFragment(groupId: Int) {
        // Same guard and transaction as openManageFragment, using a group edit fragment for
        // groupId.
        if (findEditFragment() !is AbstractFavoritesEditFragment<*>) {
            val fragment = GroupEditFragment(groupId)
            supportFragmentManager.beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(app.resources2.AnimIds.fragmentEnter, 0, 0, app.resources2.AnimIds.fragmentPopExit)
                .add(app.resources2.ViewIds.fragmentContainer, fragment, FRAGMENT_FAVORITE_EDIT)
                .commit()
        }
    }

    /**
     * Serves prebuilt page views, which ViewPagerItem holds; here they are only attached to and
     * detached from the container.
     */
    private class ViewPageAdapter : PagerAdapter() {
        private val items = mutableListOf<ViewPagerItem>()

        override fun destroyItem(
            container: ViewGroup,
            position: Int,
            `object`: Any,
        ) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int = items.size

        /**
         * -2 is POSITION_NONE, so after notifyDataSetChanged every page is destroyed and
         * re-instantiated from the new items.
         */
        override fun getItemPosition(`object`: Any): Int = -2

        override fun getPageTitle(position: Int): CharSequence {
            return items[position].pageTitle
        }

        override fun instantiateItem(
            container: ViewGroup,
            position: Int,
        ): Any {
            // Throws if the item's view has been set to null.
            val view = items[position].view
            container.addView(view)
            return view!!
        }

        override fun isViewFromObject(
            view: View,
            `object`: Any,
        ): Boolean = view === `object`

        fun setItems(items: List<ViewPagerItem>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }
    }

    /**
     * Saved on every pause so that a later first render can reopen this page.
     */
    override fun onPause() {
        super.onPause()
        savePageIndex(viewPager.currentItem)
    }

    /**
     * The edit item is disabled while the current group reports isEmpty.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val data = viewModel.groupsResult.value?.data
        if (data.isNullOrEmpty()) {
            return super.onPrepareOptionsMenu(menu)
        }
        val group = data[viewPager.currentItem].group
        val editItem = menu?.findItem(app.resources2.ViewIds.editGroup)
        editItem?.isEnabled = !group.isEmpty()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The screen view is sent on every resume, not only on creation.
     */
    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(Screen.MyStops) { sendScreenView(this) }
        updateBanner()
    }

    /**
     * view is nullable and mutable, while the title and group are fixed.
     */
    data class ViewPagerItem(
        var view: ObneNexView?,
        val pageTitle: String,
        val group: app.transit.favorites.FavoriteGroup,
    )

    /**
     * One favorite group as the favorites service hands it out; [key] is set only for entries
     * that a list screen builds for itself.
     */
    data class FavoriteEntry(
        val key: String?,
        val name: String,
        val group: app.transit.favorites.FavoriteGroup,
    )

    companion object {
        /**
         * One tag is shared by the edit and manage fragments, so findEditFragment finds either
         * one.
         */
        private const val FRAGMENT_FAVORITE_EDIT = "tag_favorite_edit_fragment"
        /**
         * Intent extras read in findGroupPosition, where -1 means unset.
         */
        private const val EXTRA_GROUP_ID = "extra.group_id"
        private const val EXTRA_PAGE_INDEX = "extra.page_index"

        fun newIntent(context: Context): Intent {
            return Intent(context, FavoritesActivity::class.java)
        }

        /**
         * The page whose group matches groupId is selected on the first render.
         */
        fun newIntentForGroupId(
            context: Context,
            groupId: Int,
        ): Intent {
            val intent = Intent(context, FavoritesActivity::class.java)
            intent.putExtra(EXTRA_GROUP_ID, groupId)
            return intent
        }

        /**
         * Selects this page index directly on the first render; it takes precedence over a group
         * id.
         */
        fun newIntentForPageIndex(
            context: Context,
            pageIndex: Int,
        ): Intent {
            val intent = Intent(context, FavoritesActivity::class.java)
            intent.putExtra(EXTRA_PAGE_INDEX, pageIndex)
            return intent
        }
    }
}

/*
 * Shows the discover page: a vertical list of sections with a toolbar, an optional search button,
 * a loading indicator, pull-to-refresh and an empty/error view. Views are created in onCreateView,
 * and the view model's LiveData observers are attached in onActivityCreated; episodes fill the
 * adapter and uiState errors show the empty view. The fragment itself handles every click from the
 * adapter's view holders. Inside a PCTActivity it navigates with showPage, and in any other host
 * it calls PctSdk. Reaching the list end logs a module swipe once and then blocks further logs
 * until a one-second delayed callback clears a flag.
 */
package discover

import page.BasePageFragment
import app.episode.ui2.EpisodeViewHolder
import app.common.DensityUtil
import app.discover.MyFollowingCarouselAdapter
import app.discover.SectionListAdapter
import app.discover2.DiscoverPlayRecordUIModel
import app.discover2.DiscoverPodcastUIModel
import app.discover2.DiscoverSectionHeaderUIModel
import app.discover3.DiscoverPageFragmentViewModel as DiscoverViewModel
import app.episode.ui.EpisodeUIModel
import app.episode.ui.ListItemModel
import app.episode.ui.MyFollowingUIModel
import app.following.FollowableType
import app.pageconfig.PctSdk
import app.podcast.model.PodcastError
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valsatec.android.podcast.core.utils.view.ErrorFrameLayout
import com.valsatec.android.podcast.follow.myfollow.MyFollowActivity
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import com.yahoo.mobile.client.android.libs.mango.Loader
import feedback.SnackbarUtils
import discover.viewholder.PlayRecordViewHolder
import discover.viewholder.PodcastCardViewHolder
import discover.viewholder.PodcastViewHolder
import discover.viewholder.ChannelListViewHolder
import discover.viewholder.TextItemViewHolder
import app.uistate.DefaultPodcastUiState as PageState
import playback.MediaPlaybackController
import podcast.R.id as IdRes
import podcast.R.layout as LayoutIds
import podcast.R.string as Strings
import podcast.R.color as Colors
import podcast.tracking.DiscoveryPage
import app.submodule.PCTUi

/**
 * Implements every view-holder and carousel callback interface, so a single instance serves as all
 * seven handler arguments given to SectionListAdapter.
 */
class DiscoverFragment : BasePageFragment(), EpisodeViewHolder.EpisodeEventListener,
    PodcastViewHolder.PodcastClickHandler, PodcastCardViewHolder.PodcastCardClickHandler,
    PlayRecordViewHolder.PlayRecordClickHandler, ChannelListViewHolder.ChannelsScrollListener,
    TextItemViewHolder.TextItemClickHandler, MyFollowingCarouselAdapter.CarouselEventHandler {

    private lateinit var discoverAdapter: SectionListAdapter
    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: ErrorFrameLayout
    private lateinit var searchButton: ImageView
    private lateinit var loadingView: Loader
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Bound to the main looper, so the delayed callback runs on the UI thread, where onEndReached
     * also reads and writes isScrolledToBottom.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val countDownTimeMillis: Long = 1000
    /**
     * Set when the end is first reached and cleared only by the delayed callback, so
     * logModuleSwipe runs at most once per countDownTimeMillis window.
     */
    private var isScrolledToBottom = false
    private val analytics = DiscoveryPage()

    /**
     * The factory calls requireContext, so the view model must not be touched before the fragment
     * is attached; viewModels creates it lazily on first access.
     */
    private val viewModel by viewModels<DiscoverViewModel> {
        DiscoverViewModel.ViewModelFactory(
            requireContext().applicationContext as Application,
            MediaPlaybackController.getInstance(requireContext())
        )
    }

    /**
     * Returns postDelayed's result, which is true when the callback was queued; the one caller
     * ignores it.
     */
    private fun scheduleRefresh(): Boolean {
        return handler.postDelayed({
            analytics.logModuleSwipe()
            isScrolledToBottom = false
        }, countDownTimeMillis)
    }

    /**
     * An empty list is ignored, so the spinner and any previously shown items stay as they are.
     */
    private fun onEpisodesLoaded(data: List<ListItemModel>) {
        if (data.isNotEmpty()) {
            swipeRefreshLayout.isRefreshing = false
            loadingView.visibility = View.GONE
            emptyView.visibility = View.GONE
            discoverAdapter.submitItems(data)
            recyclerView.invalidateItemDecorations()
        }
    }

    private fun onError(error: PodcastError) {
        with(swipeRefreshLayout) { isRefreshing = false }
        loadingView.visibility = View.GONE
        // The error view appears only when nothing is listed; if items are already shown, an error
        // just stops the refresh and loading indicators and keeps the old list.
        if (discoverAdapter.items.size == 0) {
            with(emptyView) {
                this.error = error
                visibility = View.VISIBLE
            }
        }
    }

    private fun onBackClicked(v: View) {
        activity?.onBackPressed()
    }

    private fun onSearchClicked(v: View) {
        with(PctSdk.config.pages.discover) {
            eventHandler?.onSearchClick()
            PctSdk.openLibrary(requireContext())
        }
    }

    private fun onRefreshRequested() {
        // Each pull-to-refresh counts as a new screen view before the data is reloaded.
        logScreen()
        viewModel.reload()
    }

    override fun createState(): PageState {
        return PageState()
    }

    override fun logScreen() {
        analytics.logScreenView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observers are registered here, after onCreateView has set the lateinit views, and are
        // tied to viewLifecycleOwner so they stop when the view is destroyed.
        with(viewModel) {
            episodes.observe(viewLifecycleOwner) {
                onEpisodesLoaded(it)
            }
            uiState.observe(viewLifecycleOwner) {
                onError(it)
            }
            // Observed with the view lifecycle as owner; the null check guards against a
            // missing view.
            playerError.observe(viewLifecycleOwner) {
                val rootView = view ?: return@observe
                context?.run { SnackbarUtils.showError(this, rootView) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(LayoutIds.discover, container, false)
        recyclerView = root.findViewById(IdRes.recyclerView)
        // With no item animator, RecyclerView applies adapter changes without animating them.
        recyclerView.itemAnimator = null
        with(recyclerView) {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(SpacingItemDecoration())
            discoverAdapter =
                SectionListAdapter(context, this@DiscoverFragment, this@DiscoverFragment, this@DiscoverFragment, this@DiscoverFragment, this@DiscoverFragment, this@DiscoverFragment, this@DiscoverFragment)
            adapter = discoverAdapter
        }

        toolbar = root.findViewById(IdRes.toolbar)
        with(toolbar) {
            navigationIcon?.mutate()?.colorFilter =
                PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            setNavigationOnClickListener { onBackClicked(it) }
            title = getString(Strings.discoverTitle)
            // Bundle.getBoolean returns false for a missing key, so the toolbar is hidden when
            // arguments exist without the key. It is shown when there are no arguments at all or
            // the value is true. newInstance always sets the key.
            visibility = if (arguments?.getBoolean("key_enable_header") != false) View.VISIBLE else View.GONE
        }

        searchButton = root.findViewById(IdRes.searchButton)
        with(searchButton) {
            visibility =
                if (PctSdk.config.pages.discover.enableHeaderSearchButton) View.VISIBLE else View.GONE
            setOnClickListener { onSearchClicked(it) }
        }

        loadingView = root.findViewById(IdRes.loadingView)
        val themeColor = PctSdk.config.theme.color
        // Tints the loader with the SDK theme color, the same color the refresh spinner uses
        // below.
        loadingView.colorFilter = PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP)
        loadingView.visibility = View.VISIBLE

        swipeRefreshLayout = root.findViewById(IdRes.swipeRefreshLayout)
        with(swipeRefreshLayout) {
            setColorSchemeColors(PctSdk.config.theme.color)
            setProgressBackgroundColorSchemeColor(
                ResourcesCompat.getColor(
                    resources,
                    Colors.progressBackground, null
                )
            )
            setOnRefreshListener { onRefreshRequested() }
        }

        val container = root.findViewById<ViewGroup>(IdRes.container)
        // The provider supplies the empty view, which is added to fill the container. It starts
        // hidden, and its handler is an empty object that uses only the interface's default
        // methods.
        emptyView = PctSdk.config.emptyViewProvider.createEmptyView(requireContext())
        container.addView(
            emptyView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        emptyView.visibility = View.GONE
        emptyView.eventHandler = object : ErrorFrameLayout.EventHandler {}

        // Outside a PCTActivity the root view does not pad itself for system windows.
        if (activity !is PCTActivity) root.fitsSystemWindows = false

        return root
    }

    override fun onResume() {
        super.onResume()
        // Asks the view model to update the following data on every resume, passing 800 as its
        // argument.
        viewModel.updateMyFollowing(800)
    }

    override fun onPodcastClicked(podcast: DiscoverPodcastUIModel) {
        analytics.logPodcastClick(podcast.title)
        openPodcast(podcast.id)
    }

    private fun openPodcast(podcastId: String) {
        // In a PCTActivity this opens the podcast page; in any other host it hands the id to
        // PctSdk.subscribe with false.
        if (activity is PCTActivity) {
            (activity as? PCTActivity)?.showPage(PCTUi.PageType.PODCAST, podcastId = podcastId)
        } else {
            context?.let { PctSdk.subscribe(it, podcastId, false) }
        }
    }

    override fun openItem(context: Context, podcastId: String, title: String) {
        analytics.logFollowClick(title)
        openPodcast(podcastId)
    }

    override fun onMoreClicked(context: Context) {
        openFollowList(context)
    }

    override fun onItemClick(episode: EpisodeUIModel) {
        (view?.parent as? ViewGroup)?.id?.let {
            analytics.logEpisodeClick(episode.title)
            if (activity is PCTActivity) {
                (activity as? PCTActivity)?.showPage(
                    PCTUi.PageType.AUDIO,
                    episode.id,
                    episode.podcastId,
                    false
                )
            } else {
                context?.let { PctSdk.playEpisode(it, episode.podcastId, episode.id, false) }
            }
        }
    }

    override fun onEndReached() {
        // Only the first end-of-list event in a window schedules the callback; later calls do
        // nothing until the callback resets the flag.
        if (!isScrolledToBottom) {
            isScrolledToBottom = true
            scheduleRefresh()
        }
    }

    override fun onMoreClick(episode: EpisodeUIModel) {
        // The log and playback happen only when the subscription check reports a logged-in user;
        // otherwise the click has no effect.
        PctSdk.config.subscription.check { loggedIn ->
            if (loggedIn) {
                analytics.logPlayerClick(episode.title, episode.isNowPlaying, episode.isPlaying)
                viewModel.playEpisode(episode)
            }
        }
    }

    override fun onActionClicked(context: Context, data: DiscoverSectionHeaderUIModel) {
        // Only the My Following section header reacts to its action, by opening the follow list;
        // every other module is ignored.
        when (data.module) {
            is MyFollowingUIModel -> openFollowList(context)
            else -> {
            }
        }
    }

    override fun onPlayRecordClicked(data: DiscoverPlayRecordUIModel) {
        if (activity is PCTActivity) {
            (activity as? PCTActivity)?.showPage(
                PCTUi.PageType.AUDIO,
                data.episodeId,
                data.podcastId
            )
        } else {
            context?.let { PctSdk.playEpisode(it, data.podcastId, data.episodeId, false) }
        }

        // The play-history click is logged after navigation has been started, whichever host
        // branch ran.
        analytics.logPlayHistoryClick(data.title)
    }

    private fun openFollowList(context: Context) {
        // The follow list is always opened filtered to podcasts.
        startActivity(MyFollowActivity.newIntent(context, listOf(FollowableType.PODCAST)))
    }

    /**
     * lastPosition persists across calls, so the spacing of type 2 depends on the most recent type
     * 1 item measured before it. For example, with type 1 at position 3, type 2 at position 4 gets
     * 16dp on top and type 2 at position 5 gets 20dp.
     */
    class SpacingItemDecoration : RecyclerView.ItemDecoration() {
        private var lastPosition = 0

        // Offsets depend on the adapter's view type of the item
        override fun getItemOffsets(outRect: Rect,
                                    view: View,
                                    parent: RecyclerView,
                                    state: RecyclerView.State) {
            // Adapter position of the child, which can be negative for a view no longer in the
            // adapter; the bottom-padding check below requires it to be at least 0.
            val position = parent.getChildAdapterPosition(view)
            // Each case adds to the rect instead of assigning, so offsets already set in outRect
            // are kept; unlisted view types get no top or side spacing.
            when (parent.adapter?.getItemViewType(position)) {
                1 -> {
                    lastPosition = position
                    outRect.top += DensityUtil.dpToPx(view.context, 12f)
                    outRect.left += DensityUtil.dpToPx(view.context, 20f)
                    outRect.right += DensityUtil.dpToPx(view.context, 20f)
                }
                2 -> {
                    outRect.top += DensityUtil.dpToPx(
                        view.context,
                        if (position != lastPosition + 1) 20f else 16f
                    )
                    outRect.left += DensityUtil.dpToPx(view.context, 20f)
                    outRect.right += DensityUtil.dpToPx(view.context, 20f)
                }
                7 -> outRect.top += DensityUtil.dpToPx(view.context, 20f)
                3,
                5 -> outRect.top += DensityUtil.dpToPx(view.context, 16f)
                4 -> {
                    outRect.top += DensityUtil.dpToPx(view.context, 16f)
                    outRect.left += DensityUtil.dpToPx(view.context, 20f)
                    outRect.right += DensityUtil.dpToPx(view.context, 20f)
                }
                6 -> outRect.top += DensityUtil.dpToPx(view.context, 16f)
                8 -> {
                    outRect.top += DensityUtil.dpToPx(view.context, 20f)
                }
            }

            // Only the last adapter item gets 20dp extra at the bottom; with itemCount 10, that is
            // position 9.
            if (position >= 0 && position + 1 == parent.adapter?.itemCount) {
                outRect.bottom += DensityUtil.dpToPx(view.context, 20f)
            }
        }
    }

    companion object Factory {
        /**
         * Stores the header flag under the same key that onCreateView reads; the default of true
         * shows the toolbar.
         */
        fun newInstance(enableHeader: Boolean = true): DiscoverFragment {
            return DiscoverFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("key_enable_header", enableHeader)
                }
            }
        }
    }
}

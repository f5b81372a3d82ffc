/*
 * Shows one podcast's episode list with a toolbar, a loading indicator, swipe-to-refresh and an
 * error view, and lazily builds a playback view model from the podcast id argument. onCreateView
 * inflates and wires the views, then calls setupObservers, which adds the layout manager and a
 * paging scroll listener and observes the view model's episodes, errors and keyboard events.
 * Clicks from list items and the follow button come back through the listener interfaces. Those
 * handlers log through the tracker, then open a page on the hosting PCTActivity, ask the view
 * model to play, or update the follow state.
 */
package app.podcast.detail

import page.BasePageFragment
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.common.DensityUtil
import app.episode.ui.EpisodeUIModel
import app.episode.ui2.EpisodeViewHolder
import app.follow.FollowState
import app.following.FollowableType
import app.pageconfig.PctSdk
import app.podcast.list.ImageClickViewHolder
import com.valsatec.android.podcast.core.utils.view.ErrorFrameLayout
import com.valsatec.android.podcast.follow.view.FollowButton
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import com.yahoo.mobile.client.android.libs.mango.Loader
import util.ViewUtils
import podcast.R.color as Colors
import podcast.R.id as IdRes
import podcast.R.layout as LayoutIds
import playback.MediaPlaybackController
import podcast.playback.PodcastPlaybackViewModel
import podcast.tracking.PodcastPage
import app.submodule.PCTUi
import app.uistate.PodcastRequestState
import app.uistate.PodcastUiState
import ui.podcast.adapter.PodcastDetailAdapter

/**
 * The podcast id and the showFollowButton flag travel in the arguments bundle, so an instance
 * rebuilt from its arguments keeps both.
 */
internal class PodcastDetailFragment :
    BasePageFragment(),
    ImageClickViewHolder.PodcastSelectListener,
    EpisodeViewHolder.EpisodeEventListener,
    FollowButton.ClickListener {

    /**
     * These lateinit views are assigned only in onCreateView, and the scroll listeners and
     * observers read them, so touching them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var podcastRl: RecyclerView
    private lateinit var emptyView: ErrorFrameLayout
    private lateinit var loadingView: Loader
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var toolbar: Toolbar

    private val tracker = PodcastPage()
    /**
     * Created with the fragment, not the view, and given this fragment for all three constructor
     * arguments; it keeps its items if the view is rebuilt.
     */
    private val adapter = PodcastDetailAdapter(this, this, this)

    /**
     * Read from the arguments on every access; missing arguments or a missing key give false.
     */
    private val showFollowButton: Boolean
        get() = arguments?.getBoolean("SHOW_FOLLOW_BUTTON") ?: false

    companion object {
        /**
         * The keys written here must match the reads in showFollowButton, the view model factory
         * and getPodcastRequest.
         */
        fun newInstance(podcastId: String, showFollowButton: Boolean) = PodcastDetailFragment().apply {
            arguments = Bundle().apply {
                putString("PODCAST_ID", podcastId)
                putBoolean("SHOW_FOLLOW_BUTTON", showFollowButton)
            }
        }
    }

    /**
     * The factory runs only on first access, so the fragment must be attached by then; a missing
     * id becomes an empty string.
     */
    private val viewModel: PodcastPlaybackViewModel by viewModels {
        PodcastPlaybackViewModel.ViewModelFactory(
            requireContext().applicationContext as Application,
            MediaPlaybackController.getInstance(requireContext()),
            arguments?.getString("PODCAST_ID") ?: ""
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val rootView = inflater.inflate(LayoutIds.podcastDetail, container, false)
        podcastRl = rootView.findViewById(IdRes.podcastRecyclerView) as RecyclerView
        // With no item animator, setItems redraws rows without change animations.
        podcastRl.itemAnimator = null
        podcastRl.run {
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Each row gets 8dp above and below, so two neighbouring rows sit 16dp apart.
                    outRect.top = DensityUtil.dpToPx(requireContext(), 8f)
                    outRect.bottom = DensityUtil.dpToPx(requireContext(), 8f)
                }

            })
            // The qualifier is needed because inside run a bare adapter would name the
            // RecyclerView's own property.
            adapter = this@PodcastDetailFragment.adapter
        }
        // Shows the podcast title on a solid toolbar unless the list rests at its top
        podcastRl.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A null palette gives an empty title; fromHtml turns HTML in the title into
                // styled text.
                val name = viewModel.podcastPalette?.title ?: ""
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // canScrollVertically(-1) is true when the list is not at its top; while
                    // dragging or settling, the title is shown whatever the position.
                    if (recyclerView.canScrollVertically(-1)) {
                        toolbar.title = HtmlCompat.fromHtml(name, 0)
                        rootView.setBackgroundResource(Colors.toolbarBackground)
                    } else {
                        toolbar.title = ""
                        rootView.setBackgroundResource(Colors.transparent)
                    }
                } else {
                    toolbar.title = HtmlCompat.fromHtml(name, 0)
                    rootView.setBackgroundResource(Colors.toolbarBackground)
                }
            }
        })

        // The provider's view fills emptyContainer, and let returns that view, not the container,
        // so emptyView holds the view the provider created.
        emptyView = rootView.findViewById<ViewGroup>(IdRes.emptyContainer).let {
            val v = PctSdk.config.emptyViewProvider.createEmptyView(requireContext())
            it.addView(
                v,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            v
        }
        emptyView.let {
            it.visibility = View.GONE
            // The handler object overrides nothing.
            it.eventHandler = object : ErrorFrameLayout.EventHandler {}
        }
        loadingView = rootView.findViewById(IdRes.loadingView) as Loader
        // SRC_ATOP tints only the loader's drawn pixels with the accent colour and keeps their
        // alpha.
        loadingView.colorFilter = PorterDuffColorFilter(
            PctSdk.config.theme.accentColor,
            PorterDuff.Mode.SRC_ATOP
        )
        // The loader stays visible until the first episodes or error emission hides it.
        loadingView.visibility = View.VISIBLE
        swipeRefreshLayout = rootView.findViewById(IdRes.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshLayout.setColorSchemeColors(PctSdk.config.theme.accentColor)
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
            ResourcesCompat.getColor(
                swipeRefreshLayout.resources,
                Colors.refreshBackground,
                null
            )
        )
        // The spinner keeps turning until an episodes or error emission resets isRefreshing.
        swipeRefreshLayout.setOnRefreshListener {
            onRefresh()
        }
        toolbar = rootView.findViewById(IdRes.toolbar)
        // mutate() keeps the white tint off other users of the same drawable; with no navigation
        // icon nothing is tinted.
        toolbar.navigationIcon?.mutate()?.colorFilter =
            PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)

        // The same flag is passed as fromDeeplink when an episode is opened.
        if (showFollowButton) {
            val discoverView = toolbar.findViewById<TextView>(IdRes.discoverButton)
            discoverView.visibility = View.VISIBLE
            discoverView.setOnClickListener { onDiscoverClicked(it) }
        }

        if (PctSdk.config.features.playerFeatures.isPlayButtonEnabled) {
            toolbar.findViewById<ImageView>(IdRes.playButton).apply {
                visibility = View.VISIBLE
                setOnClickListener { onPlayClicked(it) }
            }
        }

        toolbar.setNavigationOnClickListener { onBackClicked(it) }
        // Must come after the views above are assigned, since the observers and listeners use
        // them.
        setupObservers()
        return rootView
    }

    private fun setupObservers() {
        val layoutManager = LinearLayoutManager(requireContext())
        podcastRl.layoutManager = layoutManager
        // Requests more episodes once the last item comes into view
        podcastRl.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // This check runs on every onScrolled callback while it holds, not once. With 20
                // items it passes whenever position 19 is visible. With an empty adapter it
                // compares against -1, the value findLastVisibleItemPosition gives when nothing is
                // laid out.
                if (layoutManager.findLastVisibleItemPosition() == (podcastRl.adapter?.itemCount
                        ?: 0) - 1
                ) {
                    viewModel.subscribeToChildren()
                }
            }
        })
        // Observers are bound to this fragment's view, so they stop when the view is destroyed and a
        // new view adds its own.
        viewModel.episodes.observe(viewLifecycleOwner, { episodes ->
            emptyView.visibility = View.GONE
            loadingView.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = false
            adapter.setItems(episodes)
        })

        viewModel.errorData.observe(viewLifecycleOwner, {
            swipeRefreshLayout.isRefreshing = false

            loadingView.visibility = View.GONE

            // When rows already exist the error leaves the list in place and shows nothing; only
            // an empty list shows the error view.
            if (adapter.itemCount == 0) {
                emptyView.error = it
                emptyView.visibility = View.VISIBLE
            }
        })
        viewModel.hideKeyboardEvents.observe(viewLifecycleOwner, {
            // Either the view or the context being null ends the callback silently.
            val rootView = view ?: return@observe
            val context = context ?: return@observe
            ViewUtils.hideKeyboard(context, rootView)
        })
    }

    /**
     * Logs a screen view through onRetry before asking the view model to release the podcast.
     */
    private fun onRefresh() {
        onRetry()
        viewModel.releasePodcast()
    }

    private fun onDiscoverClicked(view: View) {
        tracker.logExploreClick()
        (activity as? PCTActivity)?.showPage(PCTUi.PageType.DISCOVER)
    }

    private fun onPlayClicked(view: View) {
        // Before the palette has loaded, the click is ignored.
        val podcast = viewModel.podcastPalette ?: return
        tracker.logShare(podcast.title)
        PctSdk.config.delegate.playPodcast(podcast.id, podcast.title)
    }

    private fun onBackClicked(view: View) {
        // Back handling is left to the activity; with no activity nothing happens.
        activity?.onBackPressed()
    }

    /**
     * A retry only logs a screen view here.
     */
    override fun onRetry() {
        tracker.logScreenView()
    }

    /**
     * Opens the audio page for this episode through the hosting PCTActivity; if the host is some
     * other activity, only the log runs.
     */
    override fun onItemClick(episode: EpisodeUIModel) {
        tracker.logEpisodeClick()
        (activity as? PCTActivity)?.showPage(
            PCTUi.PageType.AUDIO,
            episodeId = episode.id,
            podcastId = episode.podcastId,
            fromDeeplink = showFollowButton
        )
    }

    override fun onFollowChanged(
        context: Context,
        id: String,
        type: FollowableType,
        latestState: FollowState,
        animationNeeded: Boolean
    ) {
        // Without a loaded palette, neither the log nor the follow UI update runs.
        val podcast = viewModel.podcastPalette ?: return
        // Only FollowState.TRUE counts as following; any other state is logged as not following.
        val isFollowing = latestState == FollowState.TRUE
        tracker.logFollowButtonClick(podcast.title, isFollowing)
        // Passes the fragment's root view, which is null if the view has been destroyed.
        ViewUtils.updateFollowState(context, view, latestState, animationNeeded)
    }

    override fun onMoreClick(episode: EpisodeUIModel) {
        // Logging and playback run only when the login callback reports success.
        PctSdk.config.delegate.requireLogin { success ->
            if (success) {
                tracker.logPlayerClick(episode.title, episode.isNowPlaying, episode.isPlaying)
                viewModel.playEpisode(episode)
            }
        }
    }

    /**
     * Selecting a podcast does nothing on this page.
     */
    override fun onPodcastSelected(podcastId: String) {}

    /**
     * Uses the same empty-string fallback for a missing id as the view model factory.
     */
    override fun getPodcastRequest(): PodcastUiState {
        return PodcastRequestState(arguments?.getString("PODCAST_ID") ?: "")
    }
}

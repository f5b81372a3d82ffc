/*
 * Shows the audio player screen for one podcast episode, reading the episode id, podcast id and
 * discover-button flag from the arguments that newInstance puts in. The view model supplies the
 * list items and errors, and the list adapter shows them. Player and info callbacks are sent back
 * to the view model for playback and to the tracker for analytics. onCreateView must assign every
 * lateinit view before initRecyclerView runs, because the observers and listeners registered there
 * read those views.
 */
package app.episodes

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.viewModels
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import ui.episodes.EpisodeListAdapter as EpisodeAudioAdapter
import app.uistate.EpisodeUiState as ScreenParams
import page.BaseTrackingFragment
import playback.MediaPlaybackController
import app.holders.EpisodeInfoViewHolder
import app.holders.PlayerViewHolder
import app.model.AudioTrack
import app.submodule.PCTUi
import sdk.PodcastSdk
import app.tracking.EpisodeAudioTracker
import feedback.SnackbarUtils as ErrorMessages
import app.common.DensityUtil as DisplayUtils
import ui.audio.viewmodel.AudioViewModel as EpisodeAudioViewModel
import com.valsatec.android.podcast.core.utils.view.ErrorFrameLayout as ErrorStateView
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import com.yahoo.mobile.client.android.libs.mango.Loader

/**
 * The fragment fills three listener roles, and initRecyclerView passes this same instance to the
 * adapter for all of them.
 */
class EpisodeAudioFragment :
    BaseTrackingFragment(),
    PlayerViewHolder.Listener,
    EpisodeInfoViewHolder.Listener,
    PlayerViewHolder.ArtworkListener {

    private lateinit var audioRl: RecyclerView
    private lateinit var backgroundCl: ConstraintLayout
    private lateinit var emptyView: ErrorStateView
    private lateinit var toolbar: Toolbar
    private lateinit var audioAdapter: EpisodeAudioAdapter
    private lateinit var loadingView: Loader

    private val tracker = EpisodeAudioTracker()

    /**
     * This is false when there are no arguments. It is also passed as fromDeeplink when the
     * podcast page is opened.
     */
    private val showDiscoverButton: Boolean
        get() = arguments?.getBoolean(SHOW_DISCOVER_BUTTON) ?: false

    /**
     * The factory block runs only on first access and calls requireContext, so the view model must
     * not be touched before the fragment is attached. A missing id reaches the factory as an empty
     * string.
     */
    private val viewModel: EpisodeAudioViewModel by viewModels {
        val podcastId = arguments?.getString(PODCAST_ID)
        val episodeId = arguments?.getString(EPISODE_ID)
        val application = requireContext().applicationContext as Application
        val repository = MediaPlaybackController.getInstance(requireContext())
        EpisodeAudioViewModel.Factory(application, repository, podcastId ?: "", episodeId ?: "")
    }

    private fun initRecyclerView() {
        audioAdapter = EpisodeAudioAdapter(this, this, this)
        // This adds a 20dp inset on the left and right of every item and none on the top or
        // bottom. The dp value is converted to pixels again on every call.
        audioRl.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                outRect.left = DisplayUtils.dpToPx(requireContext(), 20f)
                outRect.right = DisplayUtils.dpToPx(requireContext(), 20f)
            }
        })
        audioRl.layoutManager = LinearLayoutManager(requireContext())
        // With no item animator, items that change are redrawn in place without a change
        // animation.
        audioRl.itemAnimator = null
        audioRl.adapter = audioAdapter
        audioRl.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The title is hidden only while idle at the very top of the list
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // canScrollVertically(-1) is true when the list can still move up, which means
                    // it is not at the top. In that case the current track title is shown. At the
                    // very top it returns false and the title is cleared.
                    if (recyclerView.canScrollVertically(-1)) {
                        toolbar.title = HtmlCompat.fromHtml(viewModel.currentTrack?.title ?: "", 0)
                    } else {
                        toolbar.title = ""
                    }
                } else {
                    // While the list is being dragged or is settling, the title is always shown,
                    // even if the gesture started at the top.
                    toolbar.title = HtmlCompat.fromHtml(viewModel.currentTrack?.title ?: "", 0)
                }
            }
        })
        // The first list of items ends the loading state and hides any earlier error view, so a
        // reload that succeeds clears a load error.
        viewModel.items.observe(viewLifecycleOwner) { list ->
            loadingView.visibility = View.GONE
            emptyView.visibility = View.GONE
            audioAdapter.submitItems(list)
        }
        // A load error leaves the adapter's current items as they are. It hides the loader and
        // shows the error view in its container.
        viewModel.loadError.observe(viewLifecycleOwner) { error ->
            loadingView.visibility = View.GONE
            emptyView.error = error!!
            emptyView.visibility = View.VISIBLE
        }
        // Action errors show a generic message only while the fragment has both a context and a
        // view. Otherwise the error is dropped without any feedback.
        viewModel.actionError.observe(viewLifecycleOwner) {
            val context = context
            if (context != null) {
                val view = view
                if (view != null) {
                    ErrorMessages.showGenericError(context, view)
                }
            }
        }
    }

    override fun trackScreenView() {
        tracker.trackScreenView()
    }

    /**
     * This builds the screen parameters in the order episode id, then podcast id. A missing
     * argument becomes an empty string, as in the view model factory.
     */
    override fun getScreenParams(): ScreenParams {
        val arguments = arguments
        val episodeId = arguments?.getString(EPISODE_ID) ?: ""
        val podcastId = arguments?.getString(PODCAST_ID) ?: ""
        return ScreenParams(episodeId, podcastId)
    }

    override fun onPlayPauseClick(track: AudioTrack) {
        viewModel.togglePlayPause()
        tracker.trackPlayPauseClick()
    }

    override fun onSeek(track: AudioTrack, position: Long) {
        viewModel.seekTo(position)
        tracker.trackSeek()
    }

    override fun onReplay(track: AudioTrack) {
        viewModel.replay()
    }

    override fun onSkipBackClick() {
        viewModel.skipBack()
        tracker.trackSkipBack()
    }

    override fun onSaveClick(track: AudioTrack) {
        // The save is tracked and toggled only after the host reports that the user is signed in.
        // If sign-in is refused, nothing happens.
        PodcastSdk.config.hostActions.requireSignIn { signedIn ->
            if (signedIn) {
                tracker.trackSave(track.title, track.episodeId, track.audioUrl)
                viewModel.toggleSaved()
            }
        }
    }

    override fun onPodcastClick(track: AudioTrack) {
        // The podcast title falls back to an empty string for tracking. If the activity is not a
        // PCTActivity, the click only records the event.
        tracker.trackPodcastClick(track.podcastTitle ?: "")
        (activity as? PCTActivity)?.showPage(
            PCTUi.PageType.PODCAST,
            podcastId = track.podcastId,
            fromDeeplink = showDiscoverButton
        )
    }

    override fun onShareClick(track: AudioTrack) {
        tracker.trackShare(track.title)
        val hostActions = PodcastSdk.config.hostActions
        hostActions.shareEpisode(track.podcastId, track.podcastTitle ?: "", track.shareUrl, track.title)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_episode_audio, container, false)
        audioRl = view.findViewById(R.id.audio_rl)
        backgroundCl = view.findViewById(R.id.background_cl)
        val emptyViewContainer = view.findViewById<ViewGroup>(R.id.empty_view_container)
        // The error view comes from the SDK factory rather than the layout. It is added to fill
        // its container (-1 is MATCH_PARENT) and stays hidden until loadError sets an error.
        emptyView = PodcastSdk.config.emptyViewFactory.create(requireContext())
        emptyViewContainer.addView(emptyView, ViewGroup.LayoutParams(-1, -1))
        emptyView.visibility = View.GONE
        // This handler overrides nothing, so it keeps the interface's default behaviour.
        emptyView.eventHandler = object : ErrorStateView.EventHandler {}
        toolbar = view.findViewById(R.id.toolbar)
        // mutate gives this toolbar its own copy of the navigation icon, so the white tint does
        // not change other places that share the same drawable.
        toolbar.navigationIcon?.mutate()?.setColorFilter(
            PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        )
        // The discover button stays hidden unless the newInstance flag was true. Its click records
        // the current track title, or an empty one if there is no track yet.
        if (showDiscoverButton) {
            val discoverButton = toolbar.findViewById<TextView>(R.id.discover_button)
            discoverButton.visibility = View.VISIBLE
            discoverButton.setOnClickListener {
                tracker.trackDiscoverClick(viewModel.currentTrack?.title ?: "")
                (activity as? PCTActivity)?.showPage(PCTUi.PageType.DISCOVER)
            }
        }
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        loadingView = view.findViewById(R.id.loading_view)
        loadingView.setColorFilter(
            PorterDuffColorFilter(PodcastSdk.config.theme.primaryColor, PorterDuff.Mode.SRC_ATOP)
        )
        // The loader stays visible until the first items or a load error arrive.
        loadingView.visibility = View.VISIBLE
        // This must run last, because its observers and the scroll listener use loadingView,
        // emptyView and toolbar, which are all assigned above.
        initRecyclerView()
        return view
    }

    override fun onSkipForwardClick(track: AudioTrack) {
        viewModel.skipForward()
        tracker.trackSkipForward()
    }

    override fun onSpeedChange(track: AudioTrack, speed: Float) {
        viewModel.setPlaybackSpeed(speed)
        tracker.trackSpeedChange(speed)
    }

    /**
     * Palette works out the colours in the background, so the callback can run after the fragment
     * has detached. The context check skips the background change in that case. A null bitmap
     * leaves the current background unchanged.
     */
    override fun onArtworkLoaded(bitmap: Bitmap?) {
        if (bitmap != null) {
            // Tints the background with a gradient taken from the artwork
            Palette.from(bitmap).generate { palette ->
                val context = context
                if (context != null) {
                    val baseColor = ResourcesCompat.getColor(
                        context.resources,
                        R.color.episode_audio_background,
                        null
                    )
                    // The four colour stops are spread evenly from top to bottom, at 0, 1/3, 2/3
                    // and 1. The dominant artwork colour therefore fades into the base colour
                    // within the top third, and the rest stays solid base. If the palette is null
                    // or has no dominant colour, the whole background uses the base colour.
                    val colors = intArrayOf(
                        palette?.getDominantColor(baseColor) ?: baseColor,
                        baseColor,
                        baseColor,
                        baseColor
                    )
                    backgroundCl.background =
                        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
                }
            }
        }
    }

    companion object {
        private const val EPISODE_ID = "EPISODE_ID"
        private const val PODCAST_ID = "PODCAST_ID"
        private const val SHOW_DISCOVER_BUTTON = "SHOW_DISCOVER_BUTTON"

        /**
         * Use this factory to create the fragment, because the view model factory, getScreenParams
         * and showDiscoverButton all read these three argument keys.
         */
        fun newInstance(
            episodeId: String,
            podcastId: String,
            showDiscoverButton: Boolean
        ): EpisodeAudioFragment {
            val fragment = EpisodeAudioFragment()
            val bundle = Bundle()
            bundle.putString(EPISODE_ID, episodeId)
            bundle.putString(PODCAST_ID, podcastId)
            bundle.putBoolean(SHOW_DISCOVER_BUTTON, showDiscoverButton)
            fragment.arguments = bundle
            return fragment
        }
    }
}

/*
 * Shows search results for a keyword as a two-column grid of podcasts, backed by
 * SearchResultViewModel, and opens a podcast when an item is tapped. The fragment starts a search
 * from its "keyword" argument or from updateKeyword, then watches the view model's item list and
 * loading state to switch between the list, a loader and an error view. Scrolling near the end of
 * the list asks the view model for more items. ScreenTracker, driven by the fragment lifecycle,
 * decides when a screen view is logged.
 */
package search2

import android.app.Application
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.DensityUtil
import app.pageconfig.PctSdk
import app.podcast.model.PodcastError
import app.podcast.model.PodcastErrorCode
import app.podcast2.PodcastSearchAdapter
import com.valsatec.android.podcast.core.utils.view.ErrorFrameLayout
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import com.yahoo.mobile.client.android.libs.mango.Loader
import app.podcast2.SearchPodcastUIModel
import app.podcast2.SearchHeaderUIModel
import playback.MediaPlaybackController
import podcast.R.id as IdRes
import podcast.R.layout as LayoutIds
import podcast.tracking.SearchResultPage
import app.submodule.PCTUi

class SearchFragment : Fragment() {

    private var host: SearchHost? = null
    /**
     * Created lazily on first access, which happens in onCreate, so requireContext is valid here.
     * The view model survives recreation, which is why onCreate searches only on a fresh start.
     */
    private val viewModel: SearchResultViewModel by viewModels {
        val appContext = requireContext().applicationContext as Application
        SearchResultViewModel.SearchResultViewModelFactory(
            appContext,
            MediaPlaybackController.getInstance(requireContext()),
        )
    }
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: ErrorFrameLayout
    private lateinit var loader: Loader
    private val tracker = SearchResultPage()
    private val screenTracker = ScreenTracker(tracker)

    companion object {

        // The keyword is stored in the arguments bundle so it survives recreation and is read back
        // in onCreate.
        fun newInstance(keyword: String) = SearchFragment().apply {
            arguments = bundleOf(
                "keyword" to keyword,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onResume so a restored fragment does not log a second screen view.
        screenTracker.restore(savedInstanceState)
        if (savedInstanceState == null) {
            val keyword = requireArguments().getString("keyword")
            // A missing keyword argument is passed as an empty string instead of throwing.
            viewModel.search(keyword.orEmpty())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout =
            inflater.inflate(LayoutIds.fragment_search_result, container, false)
        recyclerView = layout.findViewById(IdRes.search_result_list)
        // This view is not part of the inflated layout. It is added to the container further down
        // and shown by visibility only.
        emptyView = PctSdk.config.getErrorViewProvider().createErrorView(inflater.context)
        loader = layout.findViewById(IdRes.search_result_loader)

        recyclerView.adapter = PodcastSearchAdapter(::onPodcastItemClicked)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The cast holds because the grid manager is assigned below, before any scroll
                    // can happen.
                    val layoutManager = recyclerView.layoutManager as GridLayoutManager
                    val position = layoutManager.findLastVisibleItemPosition()
                    val itemCount = recyclerView.adapter!!.itemCount
                    // notify view model earlier to load more
                    if (itemCount - position <= 6) {
                        viewModel.loadMore()
                    }
                }
            }
        })
        val layoutManager = GridLayoutManager(inflater.context, 2)
        // Both the span lookup and the decoration read view types from the adapter, so the adapter
        // must be set first, as it is above.
        layoutManager.spanSizeLookup = SearchSpanSizeLookup(recyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(SearchItemDecoration())
        recyclerView.itemAnimator = null

        val container: ViewGroup = layout.findViewById(IdRes.search_result_container)
        container.addView(
            emptyView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        emptyView.eventHandler = object : ErrorFrameLayout.EventHandler {
        }
        loader.colorFilter = PorterDuffColorFilter(
            PctSdk.config.getThemeConfig()
                .getLoaderColor(), PorterDuff.Mode.SRC_ATOP
        )
        return layout
    }

    override fun onPause() {
        super.onPause()
        screenTracker.stop()
    }

    override fun onResume() {
        super.onResume()
        screenTracker.resume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        host = parentFragment as? SearchHost
        // Observing with viewLifecycleOwner ties both observers to the view, so they stop when the
        // view is destroyed and are added again if it is recreated.
        viewModel.episodes.observe(viewLifecycleOwner) { list ->
            (recyclerView.adapter as PodcastSearchAdapter).submitList(list)
            // Decoration offsets depend on adapter position. After a list change, positions shift,
            // so the offsets of items already laid out must be recomputed.
            recyclerView.invalidateItemDecorations()
        }
        viewModel.loadingStateLive.observe(viewLifecycleOwner) { state ->
            when (state) {
                SearchResultViewModel.LoadingState.FIRST_LOADING -> {
                    recyclerView.visibility = View.GONE
                    emptyView.visibility = View.GONE
                    loader.visibility = View.VISIBLE
                }
                SearchResultViewModel.LoadingState.FIRST_LOAD_ERROR -> {
                    recyclerView.visibility = View.GONE
                    // The error is set before the view is made visible, so the previous message is
                    // not shown for a frame.
                    applyApiError(emptyView)
                    emptyView.visibility = View.VISIBLE
                    loader.visibility = View.GONE
                }
                SearchResultViewModel.LoadingState.LOADED -> {
                    // The count is only read from a SearchHeaderUIModel. Any other item, or
                    // no list, counts as 0 and shows the no-match state.
                    val lastItemModel = viewModel.episodes.value?.firstOrNull()
                    val resultCount = (lastItemModel as? SearchHeaderUIModel)?.getResultCount() ?: 0
                    if (resultCount > 0) {
                        recyclerView.visibility = View.VISIBLE
                        emptyView.visibility = View.GONE
                    } else {
                        recyclerView.visibility = View.GONE
                        applyNoMatchState(emptyView)
                        emptyView.visibility = View.VISIBLE
                    }
                    loader.visibility = View.GONE
                }
                else -> {
                }
            }
        }
    }

    private fun launchPodcast(podcastId: String) {
        // Returns silently if the fragment is no longer attached. Otherwise it opens an in-app
        // page when hosted by PCTActivity, and calls subscribe for any other activity.
        val activity = activity ?: return
        if (activity is PCTActivity) {
            activity.showPage(PCTUi.PageType.PODCAST, "", podcastId, false)
        } else {
            PctSdk.subscribe(activity, podcastId, false)
        }
    }

    fun updateKeyword(newKey: String) {
        // Before the fragment is attached, reading the view model would need a context, so keyword
        // updates at that point are dropped.
        if (!isAdded) {
            return
        }
        viewModel.search(newKey)
        // Every keyword update logs a screen view, even while the screen is already marked active.
        screenTracker.start()
    }

    private fun applyApiError(view: ErrorFrameLayout) {
        // Falls back to a generic API request error when the view model holds no error.
        val error = viewModel.error.value ?: PodcastError(PodcastErrorCode.API_REQUEST_ERROR)
        view.error = error
    }

    private fun applyNoMatchState(emptyView: ErrorFrameLayout) { emptyView.error = PodcastError(PodcastErrorCode.SEARCH_NO_MATCHED_ITEMS) }

    private fun onPodcastItemClicked(item: SearchPodcastUIModel) {
        tracker.logPodcastClick(item.getTrackingInfo())
        launchPodcast(item.getPodcastId())
    }

    interface SearchHost

    private class SearchSpanSizeLookup(private val recyclerView: RecyclerView) :
        GridLayoutManager.SpanSizeLookup() {

        /**
         * In the two-span grid, view type 0 fills the full row and view type 1 fills one column.
         * Any other type also gets one column.
         */
        override fun getSpanSize(position: Int): Int {
            val adapter =
                requireNotNull(recyclerView.adapter)
            return when (adapter.getItemViewType(position)) {
                0 -> 2
                1 -> 1
                else -> {
                    1
                }
            }
        }
    }

    private class SearchItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // NO_POSITION occurs for views that are being removed. No offsets are added for them.
            val position: Int = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            val adapter = parent.adapter ?: return
            val type = adapter.getItemViewType(position)
            val context: Context = view.context
            when (type) {
                0 -> {
                    outRect.left += DensityUtil.dpToPx(context, 20f)
                    outRect.top += DensityUtil.dpToPx(context, 16f)
                    outRect.right += DensityUtil.dpToPx(context, 20f)
                    outRect.bottom += DensityUtil.dpToPx(context, 12f)
                }
                1 -> {
                    // Parity is taken from the adapter position. Position 1 is treated as the
                    // right column and position 2 as the left column.
                    val isRightColumn = position % 2 == 1
                    // Positions 0 to 2 get no top gap. Position 3 and later get 12 dp, for example
                    // position 3 in the right column gets left 20, top 12, right 10 and bottom 15
                    // dp.
                    val isFirstTwoRows = position <= 2
                    outRect.left += DensityUtil.dpToPx(context, if (isRightColumn) 20f else 10f)
                    outRect.top += DensityUtil.dpToPx(context, if (isFirstTwoRows) 0f else 12f)
                    outRect.right += DensityUtil.dpToPx(context, if (isRightColumn) 10f else 20f)
                    outRect.bottom += DensityUtil.dpToPx(context, 15f)
                }
            }
        }
    }

    /**
     * Logs one screen view per visible period. Pausing clears the active flag, so the next resume
     * logs again. A restored instance starts active, so a recreation does not log on its first
     * resume.
     */
    class ScreenTracker(private val tracker: SearchResultPage) {
        private var isActive = false

        fun restore(savedInstanceState: Bundle?) {
            if (savedInstanceState != null) {
                isActive = true
            }
        }

        fun start() {
            tracker.logScreenView()
            isActive = true
        }

        fun stop() {
            isActive = false
        }

        /**
         * Only logs when not already active. On a fresh fragment, the first resume logs once, and
         * a later updateKeyword logs again through start.
         */
        fun resume() {
            if (!isActive) {
                tracker.logScreenView()
                isActive = true
            }
        }
    }
}

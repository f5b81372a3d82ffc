/*
 * Shows a pull-to-refresh, paged list of followed items whose kinds come from the fragment
 * arguments, with a full-screen loader and an error or empty panel. The view model is built lazily
 * from the types stored in the arguments, so arguments from newArguments must be set, through
 * newInstance, before anything touches viewModel. onViewCreated wires the views, registers
 * observers for items and loading state, and then starts the first load. The loading-state
 * observer picks between loader, list and panel depending on whether the adapter already holds
 * rows, while scrolling near the end asks the view model for more.
 */
package com.valsatec.android.podcast.follow.myfollow

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valsatec.android.podcast.core.utils.view.ErrorFrameLayout
import app.follow.FollowState
import follow.list.FollowAdapter as MyFollowAdapter
import follow.list.MyFollowAdapterItem
import com.yahoo.mobile.client.android.libs.mango.Loader
import myfollow.factory.MyFollowViewModelFactory
import app.following.FollowableType
import app.podcast.model.PodcastError
import app.podcast.model.PodcastErrorCode
import resources.R
import app.pageconfig.PctSdk
import podcast.tracking.MyFollowPage
import utils.FollowNotifier

class MyFollowFragment : Fragment() {

    /**
     * This factory runs on the first access of viewModel, which is onViewCreated; it throws if
     * there are no arguments, if the types list is missing, or if a stored name is not a
     * FollowableType constant.
     */
    private val viewModel: MyFollowViewModel by viewModels {
        val types = requireArguments().getStringArrayList(KEY_TYPES)!!
        MyFollowViewModelFactory(types.map { FollowableType.valueOf(it) })
    }

    private lateinit var refresher: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: ErrorFrameLayout
    private lateinit var loader: Loader

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_follow, container, false)
    }

    /**
     * The screen view is logged on every resume and again on each pull-to-refresh.
     */
    override fun onResume() {
        super.onResume()
        followHelper.logScreenView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view.findViewById(R.id.toolbar))

        refresher = view.findViewById(R.id.refresher)
        recyclerView = view.findViewById(R.id.recycler_view)
        loader = view.findViewById(R.id.loader)

        val context = requireContext()

        refresher.setOnRefreshListener {
            followHelper.logScreenView()
            viewModel.loadFirstPage()
        }
        refresher.setColorSchemeColors(PctSdk.config.theme.primaryColor)
        refresher.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(context, R.color.refresher_background)
        )

        recyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter calls back into this fragment through these function references for row taps
        // and follow-button taps.
        recyclerView.adapter = MyFollowAdapter(::onItemClicked, ::onFollowButtonClicked)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The distance to the end is checked only when scrolling settles, so each idle
                // stop near the end can call requestLoadMore again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastVisiblePosition =
                        (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    val itemCount = recyclerView.adapter!!.itemCount
                    // With 30 items and the last visible position 22, the gap is 8, so more is
                    // requested; on an empty list the last visible position is -1, giving 0 - (-1)
                    // = 1, which also requests.
                    if (itemCount - lastVisiblePosition <= 8) {
                        viewModel.requestLoadMore()
                    }
                }
            }
        })

        val container = view.findViewById<ViewGroup>(R.id.empty_view_container)
        emptyView = PctSdk.config.emptyViewFactory.create(context)
        // Both -1 values are MATCH_PARENT, so the panel fills its container.
        container.addView(emptyView, ViewGroup.LayoutParams(-1, -1))
        // The anonymous handler overrides nothing, so it compiles only if every EventHandler
        // member has a default body.
        emptyView.eventHandler = object : ErrorFrameLayout.EventHandler {}

        loader.colorFilter = PorterDuffColorFilter(
            PctSdk.config.theme.primaryColor,
            PorterDuff.Mode.SRC_ATOP
        )

        // Observing with viewLifecycleOwner stops delivery when the view is destroyed, so no
        // callback touches the lateinit views after that.
        viewModel.itemsLiveData.observe(viewLifecycleOwner, Observer { items ->
            (recyclerView.adapter as MyFollowAdapter).submitList(items)
        })

        viewModel.loadingStateLiveData.observe(viewLifecycleOwner, Observer { state ->
            when (state) {
                MyFollowViewModel.LoadingState.FIRST_LOADING -> {
                    // A first load with no rows gets the full-screen loader and disabled swipe; a
                    // refresh over existing rows keeps the list and shows the swipe spinner
                    // instead.
                    if (isListEmpty(recyclerView)) {
                        refresher.isEnabled = false
                        refresher.isRefreshing = false
                        recyclerView.visibility = View.GONE
                        emptyView.visibility = View.GONE
                        loader.visibility = View.VISIBLE
                    } else {
                        refresher.isEnabled = true
                        refresher.isRefreshing = true
                        recyclerView.visibility = View.VISIBLE
                        emptyView.visibility = View.GONE
                        loader.visibility = View.GONE
                    }
                }
                MyFollowViewModel.LoadingState.FIRST_LOAD_ERROR -> {
                    refresher.isRefreshing = false
                    // On error, existing rows stay visible as they were; only an empty list is
                    // swapped for the error panel, and a load-error notice is shown in both cases.
                    if (isListEmpty(recyclerView)) {
                        refresher.isEnabled = false
                        recyclerView.visibility = View.GONE
                        showErrorState(emptyView)
                        emptyView.visibility = View.VISIBLE
                    } else {
                        refresher.isEnabled = true
                        recyclerView.visibility = View.VISIBLE
                        emptyView.visibility = View.GONE
                    }
                    loader.visibility = View.GONE
                    FollowNotifier.showLoadError(context, view)
                }
                MyFollowViewModel.LoadingState.LOADED -> {
                    refresher.isRefreshing = false
                    // Emptiness here comes from the view model's current items rather than the
                    // adapter; a null value counts as empty and shows the no-followed-items panel.
                    if (viewModel.itemsLiveData.value?.isNotEmpty() == true) {
                        refresher.isEnabled = true
                        recyclerView.visibility = View.VISIBLE
                        emptyView.visibility = View.GONE
                    } else {
                        refresher.isEnabled = false
                        recyclerView.visibility = View.GONE
                        showNoFollowedItemsState(emptyView)
                        emptyView.visibility = View.VISIBLE
                    }
                    loader.visibility = View.GONE
                }
                else -> {
                    // ignore
                }
            }
        })

        // The first load is started after the observers are attached, and runs again whenever the
        // view is recreated.
        viewModel.loadFirstPage()
    }

    private fun isListEmpty(recyclerView: RecyclerView): Boolean {
        // A missing adapter counts as empty.
        return (recyclerView.adapter?.itemCount ?: 0) == 0
    }

    private fun showErrorState(emptyView: ErrorFrameLayout) {
        // The error code depends on connectivity when the error is shown, not on why the request
        // failed.
        if (FollowNotifier.isNetworkAvailable()) {
            emptyView.error = PodcastError(PodcastErrorCode.API_REQUEST_ERROR)
        } else {
            emptyView.error = PodcastError(PodcastErrorCode.NO_INTERNET)
        }
    }

    private fun showNoFollowedItemsState(emptyView: ErrorFrameLayout) {
        emptyView.error = PodcastError(PodcastErrorCode.NO_FOLLOWED_ITEMS)
    }

    private fun onFollowButtonClicked(
        context: Context,
        position: Int,
        item: MyFollowAdapterItem,
        followState: FollowState,
        isAllTab: Boolean
    ) {
        // Only FollowState.TRUE is logged as followed; every other state is logged as not
        // followed.
        val isFollowed = followState == FollowState.TRUE
        followHelper.logFollowButtonClick(item.name, isFollowed)
        FollowNotifier.showFollowResult(context, view, followState, isAllTab, false)
    }

    private fun onItemClicked(context: Context, position: Int, item: MyFollowAdapterItem) {
        // Taps on rows of any type other than PODCAST do nothing.
        if (item.type == FollowableType.PODCAST) {
            PctSdk.subscribe(context, item.id)
            followHelper.logPodcastClick(item.name)
        }
    }

    /**
     * This is set when the fragment is constructed, so it is ready before onResume and the click
     * callbacks use it.
     */
    private val followHelper = MyFollowPage()

    private fun setupToolbar(toolbar: Toolbar) {
        // A missing KEY_SHOW_TOOLBAR value reads as false, which hides the toolbar.
        if (requireArguments().getBoolean(KEY_SHOW_TOOLBAR)) {
            toolbar.visibility = View.VISIBLE
            // mutate gives this toolbar its own copy of the icon, so the tint does not spread to
            // other users of the same drawable.
            toolbar
                .navigationIcon
                ?.mutate()
                ?.setColorFilter(
                    PorterDuffColorFilter(
                        ContextCompat.getColor(requireContext(), R.color.toolbar_icon),
                        PorterDuff.Mode.SRC_ATOP
                    )
                )
            // If the fragment is detached, activity is null and the tap does nothing.
            toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        } else {
            toolbar.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Types are stored by enum name and read back with valueOf in the view model factory; an
         * empty list is refused here because the factory needs at least one type.
         */
        fun newArguments(types: List<FollowableType>, showToolbar: Boolean): Bundle {
            return Bundle().apply {
                if (types.isEmpty()) {
                    throw IllegalArgumentException("types is empty")
                }
                putStringArrayList(KEY_TYPES, ArrayList(types.map { it.name }))
                putBoolean(KEY_SHOW_TOOLBAR, showToolbar)
            }
        }

        /**
         * The bundle is expected to come from newArguments, since the fragment reads KEY_TYPES and
         * KEY_SHOW_TOOLBAR from it.
         */
        fun newInstance(args: Bundle): MyFollowFragment {
            return MyFollowFragment().apply {
                arguments = args
            }
        }

        private const val KEY_SHOW_TOOLBAR = "show_toolbar"
        private const val KEY_TYPES = "types"
    }
}

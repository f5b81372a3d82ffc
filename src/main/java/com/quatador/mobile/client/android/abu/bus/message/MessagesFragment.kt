/*
 * Shows a news list as a Compose screen backed by a BreakingNewsViewModel, whose factory reads the
 * list id from the arguments that newInstance sets. Refresh, load-more and retry all call
 * loadNews, and only refresh passes refresh = true. Message clicks reach the host activity only
 * when it implements MessageListener and are dropped otherwise. The first load starts in
 * onViewCreated.
 */
package com.quatador.mobile.client.android.abu.bus.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.breakingnews.BreakingNewsViewModel
import app.breakingnews.BreakingNewsViewModelFactory
import app.breakingnews.showBreakingNewsScreen
import bus.news.BusNewsApiHolder
import bus.theme.BusTheme
import com.quatador.mobile.client.android.abu.bus.model.Message

/** The news list [listId] names; a click goes to the host activity's [MessageListener]. */
class MessagesFragment : Fragment() {

    interface MessageListener {
        fun onMessageClicked(message: Message)
    }

    companion object {
        private const val ARG_LIST_ID = "list_id"

        fun newInstance(listId: String) = MessagesFragment().apply {
            arguments = bundleOf(ARG_LIST_ID to listId)
        }
    }

    private val viewModel: BreakingNewsViewModel by viewModels {
        // A missing list id becomes an empty string, but requireArguments throws if the fragment
        // was built without arguments, so create it through newInstance.
        BreakingNewsViewModelFactory(BusNewsApiHolder.getService(), requireArguments().getString(ARG_LIST_ID).orEmpty())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            setContent {
                BusTheme {
                    showBreakingNewsScreen(
                        modifier = Modifier.fillMaxSize(),
                        uiState = viewModel.getUiState().observeAsState(),
                        onMessageClick = { (activity as? MessageListener)?.onMessageClicked(it) },
                        onRefresh = { viewModel.loadNews(refresh = true) },
                        onLoadMore = { viewModel.loadNews() },
                        onRetry = { viewModel.loadNews() }
                    )
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // No load starts here when there is saved state, so the list then relies on what the view
        // model already holds.
        if (savedInstanceState == null) viewModel.loadNews()
    }
}

/*
 * Shows a breaking-news list in a Compose screen and opens a tapped item in the in-app browser. A
 * view model supplies the UI state and loads pages on request. The activity logs a screen view
 * each time it resumes and a click event for each tapped message. Both are tagged with the same
 * space id.
 */
package com.quatador.mobile.client.android.abu.bus.breakingnews

import app.ui2.BusBannerAd
import app.analytics2.ParamKey
import app.analytics2.Screen
import app.analytics2.ScreenView
import app.analytics2.SpaceId
import app.analytics2.ViewEvent
import android.annotation.SuppressLint
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import app.base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.model.Message
import app.config.RemoteConfig
import app.breakingnews.BreakingNewsComposables
import app.breakingnews.BreakingNewsViewModel
import app.breakingnews.BreakingNewsViewModelFactory
import app.breakingnews.showBreakingNewsScreen
import bus.news.BusNewsApiHolder
import app.params.QueryParams
import bus.theme.BusTheme
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView

class BreakingNewsActivity : BaseActivity() {

    /**
     * The `viewModels` delegate builds the view model lazily, on first access, through this
     * factory. The factory gets the news service and the list id read from remote config at that
     * moment.
     */
    private val viewModel: BreakingNewsViewModel by viewModels {
        BreakingNewsViewModelFactory(
            breakingNewsAPIService = BusNewsApiHolder.getService(),
            listId = RemoteConfig.newsList.breakingNewsListId
        )
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BusTheme {
                Scaffold(topBar = BreakingNewsComposables.topBar) { innerPadding ->
                    Column(
                        modifier = Modifier.padding(innerPadding)
                    ) {
                        // The weight makes the news list take the space left in the column, so the
                        // banner ad stays below it. Refresh passes `refresh = true`, while
                        // load-more and retry both call `loadNews()` without it.
                        showBreakingNewsScreen(
                            modifier = Modifier.fillMaxWidth().weight(1f, fill = true),
                            uiState = viewModel.getUiState().observeAsState(),
                            onMessageClick = ::onMessageClicked,
                            onRefresh = { viewModel.loadNews(refresh = true) },
                            onLoadMore = { viewModel.loadNews() },
                            onRetry = { viewModel.loadNews() }
                        )

                        BusBannerAd()
                    }
                }
            }
        }
        // The first load starts in every `onCreate` call, so it also runs again when the activity
        // is recreated.
        viewModel.loadNews()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back from the browser logs another screen view.
        yi13nSendScreenView(Screen.TopNews) { sendTopNewsScreenView(this) }
    }

    private fun onMessageClicked(message: Message) {
        // The click event is sent before the browser opens. It carries the message title under the
        // SLK key.
        yi13nSend("topnews_news") { sendTopNewsEvent(message, this) }
        BrowserActivity.openCustomTitle(this, url = message.url)
    }

    private fun sendTopNewsEvent(message: Message, event: ViewEvent) {
        event.setSpaceId(SpaceId.TopNews)
        event.extras { addTitleExtra(message, this) }
    }

    private fun addTitleExtra(message: Message, params: QueryParams) {
        params.putFromParamKey(ParamKey.SLK, message.title)
    }

    private fun sendTopNewsScreenView(screenView: ScreenView) {
        screenView.setSpaceId(SpaceId.TopNews)
    }
}

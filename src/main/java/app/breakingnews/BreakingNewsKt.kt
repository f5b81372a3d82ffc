/*
 * Renders a paged list of breaking-news messages from a StreamState held in a Compose State,
 * switching between a shimmer placeholder list, the message list with pull-to-refresh and
 * load-more, and error or empty views. showBreakingNewsScreen forwards to BreakingNewsScreen,
 * which reads the view state, data and hasMoreData and picks the branch. BreakingNewsList provides
 * one SimpleDateFormat through LocalTimeFormat, and each item reads it to format its timestamp, so
 * items must be composed inside that provider. The next page is requested by watching whether the
 * last visible row is the "LoadMore" row, which exists only while hasMoreData is true.
 */
package app.breakingnews

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.resources2.R
import app.shimmer.BusShimmerLoadingView
import app.ui2.BusLoadingIndicator
import app.ui2.StreamState
import app.ui2.ViewState
import app.util3.showToast
import app.util3.toPx
import bus.theme.LocalBusColors
import bus.theme.LocalBusTypography
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.quatador.mobile.client.android.abu.bus.model.Message
import com.quatador.mobile.client.android.transit.bus.ui.view.BusEmptyViewContent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.filter

/**
 * The default throws, so reading LocalTimeFormat outside the provider in BreakingNewsList fails
 * during composition; the Message overload of BreakingNewsItem may only be used inside that list.
 */
private val LocalTimeFormat = compositionLocalOf<SimpleDateFormat> { error("No TimeFormatter provided") }

@Composable
private fun BreakingNewsScreen(
  modifier: Modifier = Modifier,
  state: State<StreamState<Message>?>,
  onItemClick: (Message) -> Unit,
  onRefresh: () -> Unit,
  onLoadMore: () -> Unit,
  onRetry: () -> Unit
) {
  val viewState = state.value?.viewState
  val messages = state.value?.data
  // A null state gives no more data, so no load-more row can appear.
  val hasMoreData = state.value?.hasMoreData ?: false

  when (viewState) {
    // A null view state, including a null state, draws nothing at all.
    null -> {}
    ViewState.InitLoading -> {
      BreakingNewsLoadingScreen(modifier)
    }
    // Loaded messages take precedence over the state. For example, Error with five messages shows
    // a toast and the list, Error with no messages shows the retry view, and PullRefresh or
    // LoadingSuccess with no messages shows the no-news view.
    ViewState.PullRefresh, ViewState.LoadingSuccess, ViewState.Error -> {
      if (!messages.isNullOrEmpty()) {
        // Keep showing the loaded messages and only report the failure
        if (viewState == ViewState.Error) {
          val context = LocalContext.current
          // Keyed on the view state, the toast is shown once on entering Error while this branch
          // is composed, not on every recomposition; leaving Error and entering it again shows it
          // again.
          LaunchedEffect(viewState) {
            showToast(context, R.string.no_internet_title)
          }
        }
        BreakingNewsList(
          modifier,
          messages,
          hasMoreData,
          viewState == ViewState.PullRefresh,
          onRefresh,
          onLoadMore,
          onItemClick
        )
      } else if (viewState == ViewState.Error) {
        val title = stringResource(R.string.no_internet_title)
        val message = stringResource(R.string.no_internet_body)
        val buttonText = stringResource(R.string.retry)
        // Only this error-without-data view offers a button, and it calls onRetry.
        BusEmptyViewContent(
          modifier,
          R.drawable.ic_error_sms_not_found,
          title,
          message,
          buttonText,
          onRetry
        )
      } else {
        val title = stringResource(R.string.noBreakingNewsRetry)
        // The no-news view has no button, so leaving it depends on a later state change.
        BusEmptyViewContent(
          modifier,
          R.drawable.ic_no_breaking_news,
          title
        )
      }
    }
  }
}

@Composable
private fun BreakingNewsLoadingScreen(modifier: Modifier = Modifier) {
  LazyColumn(
    modifier = modifier.testTag("BreakingNewsLoadingScreen")
  ) {
    // Six placeholder rows are drawn whatever the number of messages expected.
    items(6) {
      BreakingNewsLoadingItem()
    }
  }
}

/**
 * The Float defaults are pixel values, because they are used as coordinates in the draw block,
 * where size is also in pixels.
 */
@Composable
private fun BreakingNewsLoadingItem(
  itemHeight: Dp = 104.dp,
  shimmerWidth: Dp = 120.dp,
  placeholderColor: Color = colorResource(R.color.shimmer_base),
  highlightColor: Color = colorResource(R.color.shimmer_highlight),
  horizontalPadding: Float = 16.dp.toPx(),
  thumbnailSize: Float = 88.dp.toPx(),
  verticalPadding: Float = 8.dp.toPx(),
  cornerRadius: Float = 5.dp.toPx(),
  lineHeight: Float = 10.dp.toPx(),
  lineSpacing: Float = 14.dp.toPx(),
  textTopPadding: Float = 8.dp.toPx(),
  lastLineWidth: Float = 80.dp.toPx()
) {
  BusShimmerLoadingView(
    Modifier
      .fillMaxWidth()
      .height(itemHeight),
    shimmerWidth,
    persistentListOf(
      placeholderColor.copy(alpha = 0f),
      highlightColor.copy(alpha = 0.9f),
      placeholderColor.copy(alpha = 0f)
    )
  ) {
    // Thumbnail placeholder on the right, three text lines on the left
    val thumbnailLeft = size.width - horizontalPadding - thumbnailSize
    val thumbnail = RoundRect(
      thumbnailLeft,
      verticalPadding,
      size.width - horizontalPadding,
      verticalPadding + thumbnailSize,
      cornerRadius,
      cornerRadius
    )
    val firstLineTop = verticalPadding + textTopPadding
    val firstLineBottom = firstLineTop + lineHeight
    val lineRight = thumbnailLeft - horizontalPadding
    val firstLine = RoundRect(horizontalPadding, firstLineTop, lineRight, firstLineBottom, cornerRadius, cornerRadius)
    val secondLineTop = firstLineBottom + lineSpacing
    val secondLineBottom = secondLineTop + lineHeight
    val secondLine = RoundRect(horizontalPadding, secondLineTop, lineRight, secondLineBottom, cornerRadius, cornerRadius)
    val thirdLineTop = secondLineBottom + lineSpacing
    val thirdLine = RoundRect(
      horizontalPadding,
      thirdLineTop,
      horizontalPadding + lastLineWidth,
      thirdLineTop + lineHeight,
      cornerRadius,
      cornerRadius
    )
    // The four shapes are combined into one path, filled with the base color, and returned as the
    // block's result for BusShimmerLoadingView to use.
    val path = Path()
    path.addRoundRect(thumbnail)
    path.addRoundRect(firstLine)
    path.addRoundRect(secondLine)
    path.addRoundRect(thirdLine)
    drawPath(path, placeholderColor)
    path
  }
}

@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class)
@Composable
private fun BreakingNewsList(
  modifier: Modifier = Modifier,
  messages: ImmutableList<Message>,
  hasMoreData: Boolean,
  isRefreshing: Boolean,
  onRefresh: () -> Unit,
  onLoadMore: () -> Unit,
  onItemClick: (Message) -> Unit
) {
  CompositionLocalProvider(
    LocalTimeFormat provides SimpleDateFormat(stringResource(R.string.newsTimeFormat), Locale.getDefault()),
    LocalOverscrollConfiguration provides null
  ) {
    // onRefresh is called when the user pulls past the threshold; the indicator then follows
    // isRefreshing, so it stays until the state leaves PullRefresh.
    val refreshState = rememberPullRefreshState(isRefreshing, onRefresh)
    Box(
      modifier = modifier.pullRefresh(refreshState)
    ) {
      val listState = rememberLazyListState()
      LazyColumn(
        modifier = Modifier.testTag("BreakingNewsList.LazyColumn"),
        state = listState
      ) {
        // Rows are addressed by index and have no explicit keys, so none of them can match the
        // "LoadMore" key.
        items(messages.size) { index ->
          BreakingNewsItem(messages[index], onItemClick)
          Divider(
            modifier = Modifier
              .fillMaxWidth()
              .padding(
                start = 16.dp,
                end = 16.dp + if (messages[index].thumbnailUrl.isNotEmpty()) 88.dp + 16.dp else 0.dp
              ),
            thickness = 1.dp,
            color = LocalBusColors.current.divider
          )
        }
        if (hasMoreData) {
          // This key is the value the effect below filters on, so it must stay equal to that
          // string.
          item(key = "LoadMore") {
            BreakingNewsLoadMoreItem()
          }
        }
      }
      PullRefreshIndicator(
        isRefreshing,
        refreshState,
        Modifier
          .testTag("BreakingNewsList.PullRefreshIndicator")
          .align(Alignment.TopCenter)
      )
      // Load the next page once the load-more item becomes visible
      LaunchedEffect(listState) {
        // snapshotFlow emits only when the last visible key changes, so onLoadMore fires each time
        // the load-more row becomes the last visible row, not repeatedly while it stays on screen.
        // Keyed on listState, the collector lives as long as the list.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.key }
          .filter { it == "LoadMore" }
          .collect { onLoadMore() }
      }
    }
  }
}

@Composable
private fun BreakingNewsLoadMoreItem() {
  Box(
    modifier = Modifier
      .testTag("BreakingNewsLoadMoreItem")
      .fillMaxWidth()
      .wrapContentHeight()
      .padding(vertical = 16.dp)
  ) {
    BusLoadingIndicator(
      Modifier
        .size(24.dp)
        .align(Alignment.Center)
    )
  }
}

@Composable
private fun BreakingNewsItem(message: Message, onItemClick: (Message) -> Unit) {
  BreakingNewsItem(
    title = message.title,
    time = LocalTimeFormat.current.format(Date(message.time)),
    thumbnailUrl = message.thumbnailUrl,
    thumbnailTestTag = message.thumbnailTestTag(),
    onClick = { onItemClick(message) }
  )
}

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun BreakingNewsItem(
  title: String,
  time: String,
  thumbnailUrl: String,
  thumbnailTestTag: String,
  onClick: () -> Unit
) {
  Row(
    modifier = Modifier
      .height(IntrinsicSize.Min)
      .clickable { onClick() }
      .padding(horizontal = 16.dp, vertical = 8.dp)
  ) {
    Column(
      modifier = Modifier.weight(1f)
    ) {
      Text(
        text = title,
        modifier = Modifier
          .fillMaxWidth()
          .wrapContentHeight()
          .defaultMinSize(minWidth = 8.dp),
        color = Color(0xFF26282A),
        fontSize = LocalBusTypography.current.title.fontSize,
        lineHeight = LocalBusTypography.current.title.lineHeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
      )
      Text(
        text = time,
        modifier = Modifier
          .fillMaxWidth()
          .wrapContentHeight()
          .padding(vertical = 8.dp),
        color = Color(0xFF979BA7),
        fontSize = LocalBusTypography.current.caption.fontSize,
        lineHeight = LocalBusTypography.current.caption.lineHeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
      )
    }
    // An empty URL drops both the spacer and the image, so the text takes the full width, as the
    // shorter divider inset above assumes.
    if (thumbnailUrl.isNotEmpty()) {
      Spacer(modifier = Modifier.width(16.dp))
      // In inspection mode, as in previews, a local drawable replaces the Glide request.
      if (LocalInspectionMode.current) {
        Image(
          painterResource(R.drawable.ic_news_thumbnail_placeholder),
          contentDescription = title
        )
      } else {
        GlideImage(
          model = thumbnailUrl,
          contentDescription = title,
          modifier = Modifier
            .testTag(thumbnailTestTag)
            .size(88.dp)
            .clip(RoundedCornerShape(8.dp)),
          loading = placeholder(R.drawable.ic_news_thumbnail_placeholder),
          failure = placeholder(R.drawable.ic_news_thumbnail_placeholder)
        )
      }
    }
  }
}

/**
 * The tag combines the title and the URL, so two messages with the same title and URL share one
 * tag.
 */
fun Message.thumbnailTestTag(): String = "BreakingNewsItem.Thumbnail[$title:$thumbnailUrl]"

/**
 * Public entry point of the breaking news list, with its loading, error and empty states.
 */
@Composable
fun showBreakingNewsScreen(
  modifier: Modifier,
  uiState: State<StreamState<Message>?>,
  onMessageClick: (Message) -> Unit,
  onRefresh: () -> Unit,
  onLoadMore: () -> Unit,
  onRetry: () -> Unit
) {
  // uiState becomes the screen's state and onMessageClick its item click handler; the other
  // arguments pass through in order.
  BreakingNewsScreen(modifier, uiState, onMessageClick, onRefresh, onLoadMore, onRetry)
}

/*
 * Pages breaking news for one list into a growing message list and exposes it as a paged-list
 * state. Each fetch writes its response to newsLiveData or signals errorLiveData. A mediator turns
 * responses into messages appended to the shared list, and turns errors into an Error state that
 * keeps the items already shown. loadNews chooses between a refresh, which cancels any running
 * fetch and replaces the list, and loading the next page, which is skipped while a fetch is still
 * running.
 */
package app.breakingnews

import app.collections.toItemList
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.logging.AppLogger
import bus.news.BreakingNewsApi
import com.quatador.mobile.client.android.abu.bus.model.BreakingNews
import com.quatador.mobile.client.android.abu.bus.model.Message
import com.quatador.mobile.client.android.abu.bus.model.toBreakingPagination
import java.util.ArrayList
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.ui2.ViewState as LoadStatus
import app.ui2.StreamState as PagedListState

class BreakingNewsViewModel(
        private val service: BreakingNewsApi,
        private val listId: String,
): ViewModel() {

    companion object {
        private val TAG = BreakingNewsViewModel::class.java.simpleName
    }

    private var fetchJob: Job? = null

    /**
     * Catches exceptions that escape the fetch coroutine, logs them and posts them to
     * errorLiveData, so the UI still gets an Error state.
     */
    private val errorHandler = ErrorHandler(this)

    private val newsLiveData = MutableLiveData<BreakingNews>()

    private val errorLiveData = MutableLiveData<Throwable>()

    /**
     * Holds every page loaded so far. It is cleared only by a refresh, and only once that
     * refresh's fetch has finished.
     */
    private val messages = ArrayList<Message>()

    private class ErrorHandler(private val viewModel: BreakingNewsViewModel) :
            AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.errorThrowable(TAG, exception)
            viewModel.errorLiveData.postValue(exception)
        }
    }

    private val uiState: LiveData<PagedListState<Message>>

    fun getUiState(): LiveData<PagedListState<Message>> {
        return uiState
    }

    init {
        val mediator = MediatorLiveData<PagedListState<Message>>()
        mediator.addSource(newsLiveData) { newsData ->
            val newMessageList = BreakingNewsMapper.toMessages(newsData)
            messages.addAll(newMessageList)
            // An empty page sets hasMore to false, which marks the end of the list.
            mediator.value = PagedListState(LoadStatus.LoadingSuccess, messages.toItemList(), newMessageList.isNotEmpty())
        }
        mediator.addSource(errorLiveData) {
            // The error payload is ignored here, so the null posted on a failed fetch still yields
            // Error.
            mediator.value = PagedListState(LoadStatus.Error, messages.toItemList(), false) }
        uiState = mediator
    }

    fun loadNews(offset: Int = 200, count: Int = 10, refresh: Boolean = false) {
        if (refresh) {
            fetchJob?.cancel()
            emitLoadingState(true)
            startNewFetchNewsJob(true, offset, count)
        } else {
            // This stops repeated load-more calls from requesting the same page twice while a
            // fetch is in progress.
            if (fetchJob?.isActive == true) return
            emitLoadingState(false)
            startNewFetchNewsJob(false, offset, count)
        }
    }

    private fun startNewFetchNewsJob(isRefresh: Boolean, offset: Int, count: Int) {
        fetchJob = viewModelScope.launch(errorHandler) {

            // The pagination token comes from the last response. With the defaults, a first load
            // has no token and calls fetchEditorialList(listId, 200, 10). Later loads call
            // loadNextPage(listId, 10, token).
            val nextPaginationToken = newsLiveData.value?.data?.blendedStream?.pagination

            val breakingNewsResponse = try {
                if (isRefresh || nextPaginationToken == null) {
                    service.fetchEditorialList(listId, offset, count)!!.getOrNull()
                } else {
                    service.loadNextPage(listId, count, nextPaginationToken.toBreakingPagination())!!.getOrNull()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a refresh cancelling this job stops it instead
                // of treating it as a failed fetch.
                throw e
            } catch (e: Exception) {
                null
            }
            if (isRefresh) {
                // Clearing after the fetch keeps the old items visible during a pull refresh. The
                // response set next is then appended to the empty list.
                messages.clear()
            }
            if (breakingNewsResponse != null) newsLiveData.value = breakingNewsResponse
            else {
                AppLogger.error(TAG, "Get news api failed")
                errorLiveData.postValue(null)
            }
        }
    }

    private fun emitLoadingState(refresh: Boolean) {
        val isListEmpty = messages.isEmpty()

        // The cast succeeds because uiState is a MediatorLiveData. A load-more call with items
        // already present emits no loading state.
        if (isListEmpty) {
            (uiState as? MutableLiveData<PagedListState<Message>>)?.value =
                    PagedListState<Message>(LoadStatus.InitLoading, null, false)
        } else if (refresh) {
            (uiState as? MutableLiveData<PagedListState<Message>>)?.value =
                    PagedListState(LoadStatus.PullRefresh, messages.toItemList(), true)
        }
    }
}

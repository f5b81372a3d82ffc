/*
 * Loads the user's followed items in pages of 20 from FollowRepository and exposes them, plus a
 * loading state, as LiveData. Construction starts the first page. loadFirstPage restarts from
 * offset 0 and replaces the list, while requestLoadMore continues from the offset the last page
 * returned and appends to it. Both launch in viewModelScope, keep their job in loadJob and report
 * exceptions through a handler that posts the matching error state. nextOffset and endReached,
 * written by updateFromPage after each successful load, gate whether more pages may be requested.
 */
package com.valsatec.android.podcast.follow.myfollow

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.follow.repository.FollowRepository
import app.following.FollowableType
import app.following.MyFollowedItem
import app.following.MyFollowing
import follow.list.MyFollowAdapterItem
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class MyFollowViewModel(
    private val types: List<FollowableType>
) : ViewModel() {

    companion object {
    }

    private val items = MutableLiveData<List<MyFollowAdapterItem>>()
    val itemsLiveData: LiveData<List<MyFollowAdapterItem>> get() = items

    /**
     * -1 means no first page has loaded yet; a failed first load leaves it at -1, blocking
     * load-more until a retry succeeds.
     */
    private var nextOffset: Int = -1
    private var endReached: Boolean = false

    private val loadingState = MutableLiveData<LoadingState>()
    val loadingStateLiveData: LiveData<LoadingState> get() = loadingState

    enum class LoadingState {
        FIRST_LOADING,
        FIRST_LOAD_ERROR,
        LOADING_MORE,
        LOAD_MORE_ERROR,
        LOADED
    }

    private var loadJob: Job? = null

    init {
        loadFirstPage()
    }

    private inner class FirstPageErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Skips posting once the ViewModel has been cleared and its scope cancelled.
            if (viewModelScope.isActive) {
                val error = LoadingState.FIRST_LOAD_ERROR
                Log.e("MyFollowViewModel", error.toString(), exception)
                loadingState.postValue(error)
            }
        }
    }

    private inner class LoadMorePageErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (viewModelScope.isActive) {
                val error = LoadingState.LOAD_MORE_ERROR
                Log.e("MyFollowViewModel", error.toString(), exception)
                loadingState.postValue(error)
            }
        }
    }


    private fun MyFollowedItem.toAdapterItem(): MyFollowAdapterItem {
        return MyFollowAdapterItem(
            id,
            type,
            displayName,
            imageUrl,
            alias,
            followingCount
        )
    }


    private fun updateFromPage(page: MyFollowing, replace: Boolean) {
        nextOffset = page.nextOffset
        // Only an empty page ends paging; a short but non-empty page still allows one more
        // request. For example, a page with nextOffset 20 and 20 items lets the next call ask for
        // offset 20.
        endReached = page.items.isEmpty()
        val newItems = page.items.map { it.toAdapterItem() }
        items.value = if (replace) {
            newItems
        } else {
            (items.value ?: emptyList()) + newItems
        }
        loadingState.value = LoadingState.LOADED
    }


    fun loadFirstPage() {
        // Repeated calls during a first load are ignored; from any other state, including
        // LOADING_MORE, the running job is cancelled and paging restarts.
        if (loadingState.value == LoadingState.FIRST_LOADING) {
            return
        }
        loadJob?.cancel()
        nextOffset = -1
        endReached = false

        viewModelScope.launch(FirstPageErrorHandler()) {
            loadingState.value = LoadingState.FIRST_LOADING
            val page = FollowRepository
                .getMyFollowing(
                    offset = 0,
                    limit = 20,
                    types = types
                )
            updateFromPage(page, true)

        }.also {
            loadJob = it
        }
    }

    fun requestLoadMore() {
        if (nextOffset == -1) {
            //first page load is not completed
            return
        }
        if (endReached) {
            return
        }
        // Any active job blocks this, including a first-page load; a failed load-more leaves
        // nextOffset unchanged, so a retry asks for the same offset.
        val loadJob = loadJob
        if (loadJob != null && loadJob.isActive) { // already loading
            return
        }
        viewModelScope.launch(LoadMorePageErrorHandler()) {
            loadingState.value = LoadingState.LOADING_MORE
            val page = FollowRepository
                .getMyFollowing(
                    offset = nextOffset,
                    limit = 20,
                    types = types
                )
            updateFromPage(page, false)

        }.also {
            this.loadJob = it
        }
    }
}

/*
 * Ties the follow state of one item to a view's attached lifetime and reports it to a listener.
 * attach stores the view, registers an attach-state listener and starts observing at once.
 * Attaching to a window also observes the repository's user profile, and detaching stops both and
 * unregisters the listener. Observation runs as coroutine jobs. Starting launches in the view's
 * lifecycle scope, loads a LiveData from the repository and observes it forever on the main
 * thread. Stopping launches on GlobalScope to remove that observer, and each new action cancels
 * the pending opposite job.
 */
package com.valsatec.android.podcast.follow.view

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.follow.FollowDbItem
import app.follow.repository.FollowRepository
import app.following.FollowableType
import app.podcast.model.UserProfile
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helper class to manage follow state observation when attached/detached from the view.
 */
class FollowUiHelper(val item: FollowUiHelper.Item, val listener: Listener? = null) {
    class Item(val itemId: String, val followType: FollowableType) {
        var title: String? = null
        var subtitle: String? = null
        var source: String? = null

        /**
         * Only itemId and followType decide equality, so title, subtitle and source are ignored
         * and two Items that differ only in those texts are equal.
         */
        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other !is Item -> false
                itemId != other.itemId -> false
                followType != other.followType -> false
                else -> true
            }
        }

        /**
         * Uses the same two fields as equals, so equal Items hash alike.
         */
        override fun hashCode() = itemId.hashCode() * 31 + followType.hashCode()
        override fun toString() = "Item(itemId=$itemId, followType=$followType)"
    }

    interface Listener {
        fun onResult(item: FollowDbItem?)
        fun onError(item: Item, e: Throwable)
    }

    /**
     * Must be set by attach before anything reads lifecycleScope, or the lateinit access throws.
     */
    private lateinit var attachView: View
    private val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // Listening in on user state, on this item
            FollowRepository.userProfile.observeForever(itemState)
            updateObservation(ObserveAction.OBSERVE)
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Ignoring user state and any follow changes on this item
            FollowRepository.userProfile.removeObserver(itemState)
            updateObservation(ObserveAction.UNOBSERVE)
            // The listener removes itself, so a later re-attach of the same view does nothing
            // unless attach is called again.
            attachView.removeOnAttachStateChangeListener(this)
        }
    }

    enum class ObserveAction { OBSERVE, UNOBSERVE }
    private var observeJob: Job? = null
    private var unobserveJob: Job? = null
    private var observedLive: LiveData<FollowDbItem?>? = null

    private val itemState = Observer<UserProfile> { user ->
        onItemChanged(user)
    }

    private val followResult = Observer<FollowDbItem?> { followItem ->
        onFollowResult(followItem)
    }

    private fun onItemChanged(user: UserProfile) {
        // A null or empty guid, or the NONE profile's guid, counts as no user: observation stops
        // and the listener gets null.
        if (user.guid.isNullOrEmpty() || user.guid == UserProfile.NONE.guid) {
            updateObservation(ObserveAction.UNOBSERVE)
            listener?.onResult(null)
        } else {
            // listen in on changes to this item
            updateObservation(ObserveAction.OBSERVE)
        }
    }

    private val lifecycleScope: CoroutineScope
        get() {
            // Scope is chosen in order: the view tree's owner, then the view itself if it is a
            // LifecycleOwner, then GlobalScope.
            return when (val it = attachView.findViewTreeLifecycleOwner()) {
                null -> (attachView as? LifecycleOwner)?.lifecycleScope ?: GlobalScope
                else -> it.lifecycleScope
            }
        }

    private fun onFollowResult(followItem: FollowDbItem?) {
        // itemId is non-null, so a null followItem never matches, and results for other ids are
        // dropped; only onItemChanged reports null.
        if (followItem?.id == item.itemId) {
            listener?.onResult(followItem)
        }
    }

    fun attach(view: View) {
        attachView = view
        view.addOnAttachStateChangeListener(attachStateListener)
        // Starts even before the view is attached; the later attach callback starts again and
        // cancels this job.
        updateObservation(ObserveAction.OBSERVE)
    }

    /**
     * The opposite job is cancelled first so that a slow start cannot re-add the observer after a
     * stop, or the reverse.
     */
    private fun updateObservation(action: ObserveAction) {
        when (action) {
            ObserveAction.OBSERVE -> {
                unobserveJob?.cancel()
                unobserveJob = null
                observeJob?.cancel()
                observeJob = startObserveItem()
            }

            ObserveAction.UNOBSERVE -> {
                observeJob?.cancel()
                observeJob = null
                unobserveJob?.cancel()
                unobserveJob = removeObserveItem()
            }
        }
    }

    private fun removeObserveItem(): Job {
        val handler: CoroutineContext = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                listener?.onError(item, exception)
            }
        }
        // Removal must still run after the view's lifecycle is destroyed, so it is not tied to it.
        val scope = GlobalScope
        // LiveData observers must be added and removed on the main thread, hence Dispatchers.Main
        // here and below.
        return scope.launch(Dispatchers.Main + handler) {
            // getFollowItem builds a new LiveData on each call, so the observed one is kept.
            observedLive?.removeObserver(followResult)
        }
    }

    private fun startObserveItem(): Job {
        val handler: CoroutineContext = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                listener?.onError(item, exception)
            }
        }
        val scope = lifecycleScope
        return scope.launch(handler) {
            val live: LiveData<FollowDbItem?> = FollowRepository.getFollowItem(item.itemId, item.followType, item.title, item.subtitle, item.source)
            withContext(Dispatchers.Main) {
                // Dropping the previous LiveData's observer before the swap keeps results from
                // coming in from two sources at once.
                observedLive?.removeObserver(followResult)
                observedLive = live
                live.observeForever(followResult)
            }
        }
    }
}

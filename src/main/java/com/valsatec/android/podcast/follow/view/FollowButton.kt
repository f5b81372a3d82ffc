/*
 * Follow toggle that shows either the followed child or the unfollowed child, depending on the
 * bound record. When a logged-in user clicks, it deletes or creates the follow through
 * FollowRepository on the view's coroutine scope. It then reports the resulting state to the click
 * listener. XML attributes read before inflation choose the layout and set the gravity of both
 * children. Clicks from a logged-out user go to the sign-in navigator instead.
 */
package com.valsatec.android.podcast.follow.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import app.follow.FollowDbItem
import app.follow.FollowState
import app.follow.repository.FollowRepository
import app.following.FollowItem
import app.following.FollowableType
import app.pageconfig.PctSdk
import podcast.R.id as IdResIds
import podcast.R.layout as LayoutResIds
import podcast.R.styleable as StyleableIds
import com.valsatec.android.podcast.core.utils.view.coroutineScope as viewCoroutineScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class FollowButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FollowBaseView(context, attrs, defStyleAttr, defStyleRes) {
    private var compact: Boolean = false
    private var gravity: Int = Gravity.START
    private lateinit var trueView: View
    private lateinit var falseView: View
    private var item: FollowDbItem? = null

    init {
        // This must run before inflate, because compact picks the layout and gravity is applied to
        // both children below.
        readAttributes(attrs)

        inflate(context, if (compact) LayoutResIds.followButtonCompact else LayoutResIds.followButton, this)

        trueView = findViewById(IdResIds.followTrue)
        falseView = findViewById(IdResIds.followFalse)
        (trueView.layoutParams as LayoutParams).gravity = gravity
        (falseView.layoutParams as LayoutParams).gravity = gravity

        setOnClickListener { view ->
            if (PctSdk.isLoggedIn()) {
                // Clicks before any result has been bound do nothing, because item is still null.
                item?.let {
                    // An exception thrown by a repository call is logged by this handler, and in
                    // that case the listener is not called.
                    viewCoroutineScope.launch(
                        CoroutineExceptionHandler { _, e ->
                            Log.e(LOG_TAG, "error from onClick for $it", e)
                        }
                    ) {
                        // States other than TRUE and FALSE end the click with no request and no
                        // callback.
                        when (it.isFollowed) {
                            FollowState.TRUE -> {
                                val isRequestSuccessful = FollowRepository.deleteFollowedItem(it.id, it.type)
                                // On success the reported state is the new one, and on failure it
                                // is the unchanged one; for example, a failed delete reports TRUE
                                // with false.
                                clickedListener?.onFollowChanged(
                                    view.context,
                                    it.id,
                                    it.type,
                                    if (isRequestSuccessful) FollowState.FALSE else FollowState.TRUE,
                                    isRequestSuccessful
                                )
                            }
                            FollowState.FALSE -> {
                                val item = FollowItem.fromDbItem(it)
                                val isRequestSuccessful = FollowRepository.createFollowedItem(item)
                                clickedListener?.onFollowChanged(
                                    view.context,
                                    it.id,
                                    it.type,
                                    if (isRequestSuccessful) FollowState.TRUE else FollowState.FALSE,
                                    isRequestSuccessful
                                )
                            }
                            else -> return@launch
                        }
                    }
                }
            } else {
                PctSdk.config.signInNavigator.getSignInIntent(view.context)
            }
        }
    }

    private fun readAttributes(attrs: AttributeSet?) {
        if (attrs == null) {
            return
        }

        // The constructor's defStyleAttr and defStyleRes are not passed here, so only attributes
        // set in the XML tag or its style apply.
        val arr = context.obtainStyledAttributes(attrs, StyleableIds.FollowButton, 0, 0)

        compact = arr.getBoolean(StyleableIds.FollowButton_compact, compact)
        gravity = arr.getInt(StyleableIds.FollowButton_gravity, gravity)

        arr.recycle()
    }

    override fun bindItem(item: FollowDbItem?) {
        this.item = item
        // A null item counts as not followed, so the unfollowed child is shown.
        when (item?.isFollowed == FollowState.TRUE) {
            true -> {
                trueView.visibility = View.VISIBLE
                // INVISIBLE rather than GONE keeps the hidden child measured, so the button's size
                // does not change between states.
                falseView.visibility = View.INVISIBLE
            }
            false -> {
                trueView.visibility = View.INVISIBLE
                falseView.visibility = View.VISIBLE
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Both ids must exist in either layout. init also sets these fields, so bindItem works
        // for a button built in code.
        trueView = findViewById(IdResIds.followTrue)
        falseView = findViewById(IdResIds.followFalse)

        (trueView.layoutParams as LayoutParams).gravity = gravity
        (falseView.layoutParams as LayoutParams).gravity = gravity
    }

    /**
     * Only one listener is held, and each call to setClickedListener replaces the previous one.
     */
    private var clickedListener: ClickListener? = null

    fun setClickedListener(listener: ClickListener) {
        clickedListener = listener
    }

    @Suppress("UnusedPrivateMember")
    fun setStateChangedListener(listener: StateChangedListener?) {
    }
    /**
     * Called after a click's repository call returns. followState is the state after the call, and
     * isRequestSuccessful tells whether the call succeeded.
     */
    interface ClickListener {
        fun onFollowChanged(context: Context, id: String, type: FollowableType, followState: FollowState, isRequestSuccessful: Boolean)
    }
    interface StateChangedListener

    companion object {
        private const val LOG_TAG = "FollowButton"
    }
}

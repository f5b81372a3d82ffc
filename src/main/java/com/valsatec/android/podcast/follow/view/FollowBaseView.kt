/*
 * Base for views that display one followable item's follow record. bind builds a FollowUiHelper
 * request for an id and type and attaches it to this view. Each result goes to the subclass's
 * bindItem, and each error goes to onError.
 */
package com.valsatec.android.podcast.follow.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.follow.FollowDbItem
import app.following.FollowableType

abstract class FollowBaseView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var request: FollowUiHelper.Item? = null
    private var subscription: FollowUiHelper? = null

    fun bind(itemId: String, type: FollowableType, title: String? = null, subtitle: String? = null, source: String? = null) {
        // Binding again with the same id and type keeps the current request, so new title,
        // subtitle or source values are ignored in that case.
        if (request?.itemId != itemId || request?.followType != type) {
            request = FollowUiHelper.Item(itemId, type).apply {
                this.title = title
                this.subtitle = subtitle
                this.source = source
            }

            subscription = FollowUiHelper(request!!, object : FollowUiHelper.Listener {
                override fun onResult(item: FollowDbItem?) {
                    bindItem(item)
                }
                override fun onError(item: FollowUiHelper.Item, e: Throwable) {
                    // Errors are passed on only while the view is attached, but results reach
                    // bindItem either way.
                    if (isAttachedToWindow) {
                        this@FollowBaseView.onError(item, e)
                    }
                }
            })
                .also {
                    it.attach(this)
                }
        }
    }

    protected abstract fun bindItem(item: FollowDbItem?)

    protected open fun onError(item: FollowUiHelper.Item, e: Throwable) {}
}

/*
 * Gives each view a lazily created coroutine scope, cached in a view tag while attached.
 */
package com.valsatec.android.podcast.core.utils.view

import android.view.View
import podcast.R.id as TagKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

val View.coroutineScope: CoroutineScope
    get() {
        var scope: CoroutineScope? = getTag(TagKeys.viewCoroutineScope) as? CoroutineScope
        if (scope == null) {
            scope = ViewCoroutineScope()
            if (isAttachedToWindow) {
                addOnAttachStateChangeListener(scope)
                setTag(TagKeys.viewCoroutineScope, scope)
            } else {
                scope.cancel()
            }
        }
        return scope
    }

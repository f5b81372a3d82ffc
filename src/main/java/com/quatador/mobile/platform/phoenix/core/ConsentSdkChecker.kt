@file:JvmName("ConsentSdkChecker")

package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import o2.D_2

/**
 * Returns whether the scheduler instance can be obtained for the given context.
 */
fun isConsentSdkReady(context: Context): Boolean {
    // Only IllegalStateException means not ready; other exceptions still propagate.
    return try {
        D_2.h(context)
        true
    } catch (exception: java.lang.IllegalStateException) {
        false
    }
}

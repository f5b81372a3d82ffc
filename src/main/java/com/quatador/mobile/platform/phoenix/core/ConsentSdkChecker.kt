@file:JvmName("ConsentSdkChecker")

package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import androidx.work.WorkManager

/**
 * Returns whether the scheduler instance can be obtained for the given context.
 */
fun isConsentSdkReady(context: Context): Boolean {
    // Only IllegalStateException means not ready; other exceptions still propagate.
    return try {
        WorkManager.getInstance(context)
        true
    } catch (exception: java.lang.IllegalStateException) {
        false
    }
}

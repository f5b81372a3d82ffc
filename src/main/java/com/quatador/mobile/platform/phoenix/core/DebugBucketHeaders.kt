package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.preference.PreferenceManager
import okhttp3.Headers

internal class DebugBucketHeaders {
    companion object {
        // Appends the "bucket" header when a debugging bucket has been stored in shared preferences.
        // If the value is missing or empty the headers are built unchanged.
        @JvmStatic
        fun addDebugBucketHeader(context: Context, builder: Headers.Builder): Headers {
            val bucketKey = context.getString(StringResourceIds.KEY_DEBUG_BUCKET_OVERRIDE)
            val bucket = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(bucketKey, "")

            // The "" default makes a missing key behave like an empty value.
            if (!bucket.isNullOrEmpty()) {
                builder.add("bucket", bucket)
            }

            // The builder passed in is changed in place as well as built.
            return builder.build()
        }
    }
}

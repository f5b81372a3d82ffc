package com.quatador.mobile.platform.phoenix.core

import android.net.Uri

/**
 * Keeps existing keys in order and puts newValue in for key, or appends key at the end if absent.
 * For example, "?a=1&b=2" with b and "3" gives "?a=1&b=3". With c, it gives "?a=1&b=2&c=3". Each
 * name keeps only its first value.
 */
internal fun Uri.replaceQueryParameter(
    key: String,
    newValue: String,
): Uri {
    val keysAlreadyPresent = queryParameterNames
    val builder =
        buildUpon().clearQuery()
            .apply {
                keysAlreadyPresent.forEach {
                    appendQueryParameter(it, if (it == key) newValue else getQueryParameter(it))
                }
            }

    if (key !in keysAlreadyPresent) {
        builder.appendQueryParameter(key, newValue)
    }
    return builder.build()
}

/**
 * Null or empty values are skipped, not appended.
 */
internal fun Uri.Builder.appendQueryParameters(params: Map<String, String?>) =
    params.forEach { (key, value) ->
        value.takeUnless { it.isNullOrEmpty() }?.let { appendQueryParameter(key, it) }
    }

/**
 * Rebuilds the query without key. Other repeated names keep only their first value.
 */
internal fun Uri.removeQueryParameter(key: String): Uri {
    val keysAlreadyPresent = queryParameterNames
    val builder: Uri.Builder =
        buildUpon().clearQuery().apply {
            keysAlreadyPresent.forEach {
                if (it != key) {
                    appendQueryParameter(it, getQueryParameter(it))
                }
            }
        }

    return builder.build()
}

internal fun replaceQueryParameter(uri: Uri, key: String, newValue: String): Uri = uri.replaceQueryParameter(key, newValue)

internal fun removeQueryParameter(uri: Uri, key: String): Uri = uri.removeQueryParameter(key)

package com.quatador.mobile.client.android.abu.bus.model

/**
 * Session token the preference and loyalty servers hand out for writing requests.
 */
data class Crumb(val crumb: String? = null)

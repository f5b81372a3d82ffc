/*
 * Holds a message's title, time value, link and thumbnail link.
 */
package com.quatador.mobile.client.android.abu.bus.model

data class Message(val title: String, val time : Long, val url : String, val thumbnailUrl : String)

/*
 * A group name paired with an optional id.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

data class GroupItem(val name: String, val id: Int?)

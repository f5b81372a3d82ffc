/*
 * Holds the menu UI state: a loading flag and the immutable list of home items.
 */
package app.bus.dashboard

import kotlinx.collections.immutable.ImmutableList

data class MenuState(
    val isMenuLoading: Boolean,
    val menuItems: ImmutableList<HomeItem>
)

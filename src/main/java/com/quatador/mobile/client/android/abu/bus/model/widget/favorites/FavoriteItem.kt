/*
 * Bundles a named favorites entry with its group index, its size and its list of stop estimations.
 */
package com.quatador.mobile.client.android.abu.bus.model.widget.favorites

import app.estimation2.Estimation

data class FavoriteItem(
        val name: String,
        val groupIndex: Int,
        val favoriteSize: Int,
        val stops: List<Estimation>)

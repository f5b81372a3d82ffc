/*
 * Models each dashboard home-list row as a no-promotion placeholder, an icon-wall menu entry, or a
 * promotion.
 */
package app.bus.dashboard

import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion

sealed class HomeItem {
    object NoPromotion : HomeItem()
    data class IconWall(val item: MenuEntry) : HomeItem()
    data class Promotion(val dashboardPromotion: DashboardPromotion) : HomeItem()
}

/*
 * Builds the search screen's promotion pop-up by passing the search route and two PopUpManager
 * instances to PromotionResolver, which returns the pop-up or null.
 */
package app.search

import app.nav.ScreenRoute
import app.promotion.PromotionResolver
import promo.popup.PopUp
import promo.popup.PopUpManager

class AppPromoUseCase(
    private val showAppPromoUseCase: PromotionResolver = PromotionResolver()
) {

    /**
     * Both managers are created on the first getAppPromo call and then reused.
     */
    private val origin by lazy {
        originDefaultPromo()
    }

    private val destination by lazy {
        destinationDefaultPromo()
    }

    fun getAppPromo(): PopUp? {

        return showAppPromoUseCase.applyPromotions(
            ScreenRoute.RouteSearch,
            origin,
            destination
        )
    }

    /* DEFAULT PROMOTIONS */

    private fun originDefaultPromo(): PopUpManager =
        PopUpManager.createWithPrompt()

    private fun destinationDefaultPromo(): PopUpManager =
        PopUpManager.createTripManager()
}

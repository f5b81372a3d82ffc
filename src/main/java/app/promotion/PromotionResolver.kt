package app.promotion

import app.nav.ScreenRoute
import app.preference.dialog.AppPromoHelper
import promo.popup.PopUp
import promo.popup.PopUpManager

/**
 * Returns whichever PopUp AppPromoHelper picks for page, or null when none applies.
 */
class PromotionResolver {
    /**
     * Resolves the given promotions for [page] through [AppPromoHelper].
     */
    fun applyPromotions(
        page: ScreenRoute,
        vararg promotions: PopUpManager
    ) : PopUp? = AppPromoHelper.selectPromotion(page, *promotions)
}

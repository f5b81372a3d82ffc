/*
 * Exposes the pop-up chosen for the PassBy route by handing one shared PopUpManager to
 * PromotionResolver.applyPromotions.
 */
package app.promotion2

import app.nav.ScreenRoute
import app.promotion.PromotionResolver
import promo.popup.PopUp
import promo.popup.PopUpManager

class PassPromotionProvider(
    private val promotionUseCase: PromotionResolver = PromotionResolver()
) {
    /**
     * The manager is created only on the first read of passPromotion.
     */
    private val lazyPromotion: Lazy<PopUpManager> = lazy { defaultPromotion() }

    private val promotion: PopUpManager
        get() = lazyPromotion.value

    /**
     * This is a getter, not a stored value, so applyPromotions runs again on every access and a
     * caller reading it twice calls it twice.
     */
    val passPromotion: PopUp?
        get() = promotionUseCase.applyPromotions(ScreenRoute.PassBy, promotion)

    private fun defaultPromotion() = PopUpManager.createWithPrompt()
}

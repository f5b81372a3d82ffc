/*
 * Picks the dashboard popup to show for an intent. Announcement intents get none; otherwise the
 * first of the membership, login and podcast managers that offers a popup is returned, together
 * with its type and the manager that supplied it.
 */
package dashboard

import android.content.Intent
import app.settings.AnnouncementIntentHandler
import promo.popup.PopUp
import promo.popup.PopUpManager

class PromotionSelector(
    private val memberShipPromo: PopUpManager = PopUpManager.createTripManager(),
    private val loginPromo: PopUpManager = PopUpManager.createWithPrompt(),
    private val podcastPromo: PopUpManager = PopUpManager.createExitManager()
) {

    fun resolve(intent: Intent): CurrentPromotion? {
        if (AnnouncementIntentHandler.isAnnouncement(intent)) {
            return null
        }

        // The array order sets the priority, and later managers are not asked once one answers: if
        // membership returns a popup, login's getDashboardPopUp is never called.
        return arrayOf(
            memberShipPromo to PromotionType.Membership,
            loginPromo to PromotionType.Login,
            podcastPromo to PromotionType.Podcast
        ).firstNotNullOfOrNull { (appPromotion, type) ->
            appPromotion.getDashboardPopUp()?.let { popUp ->
                CurrentPromotion(type, popUp, appPromotion)
            }
        }
    }

    /**
     * Carries the manager that supplied the popup alongside it.
     */
    data class CurrentPromotion(
        val type: PromotionType,
        val popUp: PopUp,
        val appPromotion: PopUpManager
    )

    enum class PromotionType {
        Membership,
        Login,
        Podcast
    }
}

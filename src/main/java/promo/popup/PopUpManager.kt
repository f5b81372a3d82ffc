/*
 * Decides whether a configured pop-up should be shown on a screen, based on per-promotion,
 * per-route state kept in AppPreferences.PromotionPrefs: last-seen time, reset key and exit count.
 * getPopUpToShow only reads that state. markPageShown writes it and must be called after showing,
 * or the pop-up keeps qualifying. handleEstimationExit counts exits and records the showing itself
 * on the third one. Companion factories pair a remote-config pop-up with a gate lambda.
 */
package promo.popup

import app.config.RemoteConfig
import app.estimation.AppPreferences
import app.nav.ScreenRoute
import app.settings.AppEnvironment
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import context.ApplicationContextRegistry
import java.util.Calendar

/**
 * With a null popUp every query returns null and nothing is written. shouldShowPrompt is
 * re-evaluated on each call.
 */
class PopUpManager(
    private val popUp: PopUp?,
    private val shouldShowPrompt: () -> Boolean = { true }
) {
    // Records the time and the pop-up's current reset key for the route. Routes missing from
    // enablePages are ignored.
    fun markPageShown(page: ScreenRoute, time: Long = System.currentTimeMillis()) {
        if (popUp == null) return
        if (!popUp.enablePages.containsKey(page.route)) return

        val resetKey = popUp.resetKey
        AppPreferences.PromotionPrefs.apply {
            setLastSeen(popUp.promotionName, page.route, time)
            setResetKey(popUp.promotionName, page.route, resetKey)
        }
    }

    fun markDashboardShown(time: Long = System.currentTimeMillis()) = markPageShown(ScreenRoute.DashBoard, time)

    fun getPopUpToShow(page: ScreenRoute, time: Long = System.currentTimeMillis()): PopUp? {
        if (AppEnvironment.buildType.isExcluded()) {
            return null
        }
        if (!shouldShowPrompt()) {
            return null
        }
        if (popUp == null) return null
        if (!popUp.enablePages.containsKey(page.route)) return null

        val resetKey = AppPreferences.PromotionPrefs.getResetKey(popUp.promotionName, page.route)
        val frequency = popUp.enablePages[page.route]

        // A matching stored key means this reset key was already shown here. A different or absent
        // key shows the pop-up regardless of frequency.
        if (resetKey == popUp.resetKey) {
            if (frequency == null) return null // already seen once

            val lastSeen = AppPreferences.PromotionPrefs.getLastSeen(popUp.promotionName, page.route)
            // A missing lastSeen counts as 0. Example: frequency 3600, lastSeen 1,000,000 and time
            // 4,600,000 gives 0, so null; one millisecond later it shows.
            if (time - (lastSeen ?: 0) - (frequency * 1000) <= 0) return null
        }

        return popUp
    }

    fun getDashboardPopUp(time: Long = System.currentTimeMillis()): PopUp? = getPopUpToShow(ScreenRoute.DashBoard, time)

    fun getEstimationPopUp(time: Long = System.currentTimeMillis()): PopUp? = getPopUpToShow(ScreenRoute.Estimation, time)

    // Get exit popup after 3rd exit
    fun handleEstimationExit(time: Long = System.currentTimeMillis()): PopUp? {
        if (!shouldShowPrompt()) return null

        val page = ScreenRoute.EstimationExit
        val route = page.route
        if (popUp == null) return null
        if (!popUp.enablePages.containsKey(route)) return null

        val resetKey = AppPreferences.PromotionPrefs.getResetKey(popUp.promotionName, route)
        // After the third exit has been marked shown, exits are no longer counted for this reset
        // key.
        if (resetKey == popUp.resetKey) return null

        // If the exit count was not yet reset for the current reset key...
        if (AppPreferences.PromotionPrefs.getLastCheckResetKey(popUp.promotionName, route) != popUp.resetKey) {
            // Reset it to 0
            AppPreferences.PromotionPrefs.apply {
                // Saving the reset key checked makes the count restart only once per new reset
                // key.
                setLastCheckResetKey(popUp.promotionName, route, popUp.resetKey)
                setExitCount(popUp.promotionName, route, 0)
            }
        }

        // Incremented and persisted on every qualifying call. Calls one and two return null, and
        // call three marks the page and returns the pop-up.
        val exitCount = AppPreferences.PromotionPrefs.getExitCount(popUp.promotionName, route) + 1
        AppPreferences.PromotionPrefs.setExitCount(popUp.promotionName, route, exitCount)

        if (exitCount == 3) {
            markPageShown(page, time)
            return popUp
        }

        return null
    }

    companion object {
        /**
         * Signed out means AccountManager2 reports no login for the application context.
         */
        private fun isSignedOut(): Boolean {
            return !AccountManager2.getInstance(ApplicationContextRegistry.getApplicationContext())
                .isLoggedIn(ApplicationContextRegistry.getApplicationContext())
        }

        /**
         * The login prompt is offered only while signed out.
         */
        fun createWithPrompt(): PopUpManager {
            return PopUpManager(
                RemoteConfig.loginPrompt,
                shouldShowPrompt = ::isSignedOut
            )
        }

        /**
         * These factories keep the default gate, which always allows showing.
         */
        fun createEstimationManager() = PopUpManager(RemoteConfig.memberPlantPrompt2)

        fun createTripManager() = PopUpManager(RemoteConfig.memberPlantPrompt)

        fun createExitManager() = PopUpManager(RemoteConfig.podcastPrompt)

        private fun isBusinessHours(): Boolean {
            // Uses the device's default time zone. Hours 10 through 16 pass, so 16:59 is true and
            // 17:00 is false.
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            return 10 <= hour && hour < 17
        }

        fun createBusinessHoursManager(): PopUpManager {
            return PopUpManager(RemoteConfig.smartRating, shouldShowPrompt = ::isBusinessHours)
        }
    }
}
